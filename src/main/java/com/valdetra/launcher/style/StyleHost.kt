/*
 * Pager host with three pages: negative screen, home and apps. It opens on the home page at index
 * 1 without animation. Back returns to home. gotoApps jumps to index 2. A resource flag can make
 * swiping less sensitive by changing private RecyclerView fields through reflection. onDestroy
 * detaches the adapter and empties the page list.
 */
package com.valdetra.launcher.style

import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.valdetra.launcher.R
import com.valdetra.launcher.base.FragmentPagerAdapter
import syu.base.BaseFragment
import syu.reflex.ReflexField

/**
 * 主机
 */
class StyleHost : BaseFragment(R.layout.auto_style_host), IGoApps {
	
	private var viewPage: ViewPager2? = null
	private val defScreen: Int = 1
	private var mFragments: MutableList<Fragment> = arrayListOf()
	
	/**
	 * Added before super.onCreate, so the list exists first. The order fixes the indices: home is
	 * 1 to match defScreen, and apps is 2 to match gotoApps.
	 */
	override fun onCreate(savedInstanceState: Bundle?) {
		mFragments.add(NegativeScreen())
		mFragments.add(StyleHome())
		mFragments.add(StyleApps())
		super.onCreate(savedInstanceState)
	}
	
	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		viewPage = view.findViewById(R.id.viewPager)
		viewPage?.apply {
			adapter = FragmentPagerAdapter(mFragments, requireActivity())
			// Triples the inner RecyclerView's touch slop, for example 8 becomes 24, or 30 becomes
			// 90 if the read returns null, and sets the minimum fling velocity to 3000.
			if (resources.getBoolean(R.bool.viewpager_sensitivity_fix)) {
				val recyclerView = ReflexField<Any>(ViewPager2::class.java, "mRecyclerView")
					.getFieldValue(this@apply) as RecyclerView
				val touchSlop = ReflexField<Int>(RecyclerView::class.java, "mTouchSlop")
				touchSlop.setField(recyclerView, (touchSlop.getFieldValue(recyclerView) ?: 30) * 3)
				ReflexField<Int>(RecyclerView::class.java, "mMinFlingVelocity").setField(
					recyclerView,
					3000
				)
			}
			
		}?.setCurrentItem(defScreen, false)
	}
	
	override fun onBackPressed(): Boolean {
		viewPage?.apply {
			// Animates back to home from any other page. Back is consumed either way.
			if (currentItem != defScreen) {
				setCurrentItem(defScreen, true)
			}
		}
		
		return true
	}
	
	override fun onDestroy() {
		Log.e("Home", "->> onDestroy ${this}")
		viewPage?.adapter = null
		// Clearing the list means a later onCreate on this instance adds a fresh set of three
		// pages.
		mFragments.clear()
		super.onDestroy()
	}
	
	fun gotoDefScreen() {
		viewPage?.setCurrentItem(defScreen, false)
	}
	
	override fun gotoApps() {
		viewPage?.apply {
			// Index 2 is the StyleApps page in the order set in onCreate.
			if (currentItem != 2) {
				setCurrentItem(2, false)
			}
		}
	}
}
