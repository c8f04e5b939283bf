/*
 * A three-page horizontal pager. The fragments are built once when Host is created, and
 * PagerAdapter returns those same instances for each position rather than making new ones. When
 * the view is created, the pager is attached and moved to the middle page.
 */
package com.valdetra.launcher1.base

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.valdetra.launcher1.R
import com.valdetra.launcher1.apps.ApplicationsCenter
import syu.base.BaseFragment

/**
 * 主Fragment，主要用于可左右滑动
 */
class Host : BaseFragment(R.layout.auto_host) {
    val mFragments: MutableList<Fragment> = mutableListOf(
            Fragment(R.layout.one_negative_screen), //左侧常驻信息曝光
            Fragment(R.layout.car_launcher_01), //主界面
            ApplicationsCenter() //应用中心
    )

    var viewPage:ViewPager2? = null
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewPage = view.findViewById(R.id.viewpage)
        viewPage?.adapter = PagerAdapter(mFragments, requireActivity())

        // Page 1 is the main screen, so the left page can be reached by swiping right. false jumps
        // there without a scroll animation.
        viewPage?.setCurrentItem(1, false)
    }



    class PagerAdapter(val mFragments:List<Fragment>, fragmentActivity: FragmentActivity) : FragmentStateAdapter(fragmentActivity) {

        override fun getItemCount(): Int {
            return mFragments.size
        }

        override fun createFragment(position: Int): Fragment {
            return mFragments[position]
        }
    }

}
