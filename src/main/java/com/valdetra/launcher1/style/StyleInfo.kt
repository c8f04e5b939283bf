package com.valdetra.launcher1.style

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.MotionEvent
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.viewpager2.widget.ViewPager2
import com.valdetra.launcher1.AppViewModel
import com.valdetra.launcher1.LauncherApplication
import com.valdetra.launcher1.R
import com.valdetra.launcher1.base.FragmentPagerAdapter
import com.valdetra.launcher1.style.media.StyleContainer
import com.valdetra.launcher1.views.JIndicator
import qin.widgets.NestedHost
import syu.base.BaseFragment

class StyleInfo : BaseFragment(R.layout.auto_style_host_carinfo), NestedHost.OnTouchEventHandler {

    var mIndicator: JIndicator? = null
    var mScrollHost: NestedHost? = null
    var viewPage: ViewPager2? = null
    /**
     * Three pages in a fixed order. The pager adapter, the indicator count and the bounce logic in
     * autoPager all use this list's size.
     */
    val mFragments = mutableListOf<Fragment>(StyleCurrentTrip(), StyleHistoryTrip(), StyleContainer())
    val appModel by lazy { LauncherApplication.me.getViewModelProvider()[AppViewModel::class.java] }
    val mHandler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * Auto-paging direction: +1 moves forward and -1 moves backward. It is flipped on reaching the
     * first or last page.
     */
    var step = 1
    /**
     * Holds the latest mTripAutoPager value. autoPager checks it, so a run that is already queued
     * does nothing once paging is off.
     */
    var isAutoPage = false
    // Pages back and forth through the fragments every 5 seconds while auto paging is on
    val autoPager = object : Runnable {
        override fun run() {
            // Clears any other queued run, so at most one page turn is pending.
            mHandler.removeCallbacks(this)
            if (!isAutoPage) {
                return
            }
            val pager = viewPage ?: return
            val item = pager.currentItem
            if (item == 0) {
                step = 1
            } else if (item == mFragments.size - 1) {
                step = -1
            }
            // With 3 pages, item 2 sets step to -1 and moves to 1, and item 0 sets step to +1 and
            // moves to 1, giving 0,1,2,1,0. The index always stays in range, so the modulo never
            // changes it.
            pager.setCurrentItem((pager.currentItem + step) % mFragments.size, true)
            mHandler.postDelayed(this, 5000)
        }
    }
    val observer = Observer<Boolean> {
        isAutoPage = it
        // Every value change restarts the 5 s countdown, and false only cancels the pending turn.
        mHandler.removeCallbacks(autoPager)
        if (isAutoPage) {
            mHandler.postDelayed(autoPager, 5000)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mIndicator = view.findViewById(R.id.indicator)
        mScrollHost = view.findViewById(R.id.style_info_scroll_host)
        viewPage = view.findViewById(R.id.viewPager)
        val adapter = FragmentPagerAdapter(mFragments, requireActivity())
        viewPage?.adapter = adapter
        mIndicator?.setItemCount(adapter.itemCount)
        viewPage?.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageScrollStateChanged(state: Int) {
                mIndicator?.onPageScrollStateChanged(state)
                Log.e("Info", "--------------->>> onPageScrollStateChanged $state")
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                mIndicator?.onPageScrolled(position, positionOffset, positionOffsetPixels)
            }

            override fun onPageSelected(position: Int) {
                mIndicator?.onPageSelected(position)
            }
        })
    }

    override fun onResume() {
        // Registered here and removed in onPause, so auto paging runs only while resumed. The
        // current value is delivered again once the owner is active, which restarts the timer.
        appModel.mTripAutoPager.observe(viewLifecycleOwner, observer)
        super.onResume()
        // Touches from the scroll host reach onHandleTouchEvent only between onResume and onPause.
        mScrollHost?.mOnTouchEventHandler = this
    }

    override fun onPause() {
        mScrollHost?.mOnTouchEventHandler = null
        // Cancels a queued page turn so it cannot fire while paused.
        mHandler.removeCallbacks(autoPager)
        appModel.mTripAutoPager.removeObserver(observer)
        super.onPause()
    }

    override fun onDestroy() {
        // Detaches the adapter so the pager no longer holds it or its page fragments.
        viewPage?.adapter = null
        super.onDestroy()
    }

    // A touch pauses auto paging for 15 seconds
    override fun onHandleTouchEvent(e: MotionEvent) = false.also {
        // Always returns false. The 15 s delay replaces any pending 5 s turn, and each new touch
        // starts it again.
        mHandler.removeCallbacks(autoPager)
        if (isAutoPage) {
            mHandler.postDelayed(autoPager, 15000)
        }
    }
}
