/*
 * A ViewPager2 adapter that serves pages from a fixed list of fragments given up front.
 * getFragment looks pages up by index without throwing.
 */
package com.valdetra.launcher.base

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

class FragmentPagerAdapter(private val mFragments: List<Fragment>, fragmentActivity: FragmentActivity) : FragmentStateAdapter(fragmentActivity) {


    override fun getItemCount(): Int {
        return mFragments.size
    }

    override fun createFragment(position: Int): Fragment {
        return mFragments[position]
    }

    /**
     * Returns null for any index outside 0 until size, such as -1 or size itself.
     */
    fun getFragment(index: Int): Fragment? {
        return if (index < 0 || index >= mFragments.size) null else mFragments[index]
    }
}
