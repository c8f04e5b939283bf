/*
 * Callbacks that let a page indicator follow a pager's scroll state, scroll offset and page
 * selection.
 */
package com.valdetra.launcher1.views

interface IIndicator {
    fun onPageScrollStateChanged(state: Int)
    fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int)
    fun onPageSelected(position: Int)
}
