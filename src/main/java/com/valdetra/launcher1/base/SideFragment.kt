/*
 * Sizes a side panel from its first real layout and keeps the all_apps panel's visibility in step
 * with a checkbox. Once apps_card gets a nonzero size, the root's size is captured and four child
 * views are resized from it. mSlideState is the single value behind the checkbox: ticking the box
 * posts a new value, and the observer writes it back to the box and shows or hides all_apps.
 */
package com.valdetra.launcher1.base

import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.CheckBox
import androidx.lifecycle.MutableLiveData
import com.valdetra.launcher1.R
import syu.base.BaseFragment

class SideFragment : BaseFragment(R.layout.car_side_layout) {
    val TAG = "Side"
    var mWidth = 0
    var mHeight = 0

    var appsLayout: View? = null

    /**
     * Starts false, so the checkbox starts unchecked.
     */
    val mSlideState = MutableLiveData<Boolean>().apply { value = false }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()

    }

    private fun initViews() {
        appsLayout = requireView().findViewById(R.id.apps_card)
        appsLayout?.let { view ->
            view.viewTreeObserver?.addOnGlobalLayoutListener(
                object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        // The first layout passes can report a zero size, so the listener removes
                        // itself only once apps_card has a real size, and the resizing below runs
                        // once.
                        if (appsLayout!!.width > 0 && appsLayout!!.height > 0) {
                            appsLayout?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                            mWidth = requireView().width
                            mHeight = requireView().height
                            val box = requireView().findViewById<View>(R.id.all_apps_panel)
                            val panelLength =
                                resources.getDimensionPixelSize(R.dimen.music_album_size)
                            // This is the root height minus the music_album_size dimension. For
                            // example, a 720px root with a 200px dimension gives 520px for
                            // widgets_layout and all_apps, and a 60px all_apps_panel leaves 140px
                            // for each recent_apps spacer.
                            val height = mHeight - panelLength
                            updateLayout(requireView().findViewById(R.id.widgets_layout), mWidth, height)
                            updateLayout(requireView().findViewById(R.id.all_apps), mWidth,height,
                                if (mSlideState.value == true) View.VISIBLE else View.GONE
                            )
                            updateLayout(requireView().findViewById(R.id.recent_apps_space), mWidth,panelLength - box.height)
                            updateLayout(requireView().findViewById(R.id.recent_apps_space1), mWidth,panelLength - box.height)
                        }
                    }

                })
        }
        val box = requireView().findViewById<CheckBox>(R.id.all_apps_panel)
        // Setting isChecked to the value it already holds fires no change callback, so this
        // write-back posts nothing and the loop ends.
        mSlideState.observe(viewLifecycleOwner) {
            val appsPanel = requireView().findViewById<View>(R.id.all_apps)
            val recentAppsPanel = requireView().findViewById<View>(R.id.recent_apps)
            box.isChecked = it
            Log.e(TAG, "------------------observe $it - ${appsPanel.visibility}")
            if (it && appsPanel.visibility == View.GONE) {
                appsPanel.visibility = View.VISIBLE
            } else if(!it && appsPanel.visibility == View.VISIBLE){
                appsPanel.visibility = View.GONE
            }
        }
        // This is set before the listener is attached, so the initial sync posts no value.
        box.isChecked = mSlideState.value == true
        box.setOnCheckedChangeListener { _, isChecked ->
            mSlideState.postValue(isChecked)
        }
    }

    fun updateLayout(view: View?, width: Int, height: Int, visibility: Int = View.VISIBLE) {
        view?.apply {
            // The existing params object is changed in place and then passed to the parent so the
            // new size is applied; a view whose parent is not a ViewGroup keeps the changed params
            // without that call.
            layoutParams.apply {
                this.width = width
                this.height = height
            }.let {
                (parent as? ViewGroup)?.updateViewLayout(this, it)
            }
        }
    }

    override fun onResume() {
        super.onResume()

    }

    override fun onPause() {
        super.onPause()
    }

}
