/*
 * Drives the main screen's header control bar and content area from MainModel.appId, and keeps the
 * mode RadioGroup in step with it. Mode picks made by the user are sent to AutoManager as
 * openAppId requests. isSwitching is raised while an appId change is applied, and mHandler clears
 * it 100 ms later. This stops the group's programmatic check calls from being read as user picks.
 * initViews must run before the observers, because it looks up modeGroup and sizes main_card and
 * widget_main once layout is known. mSlideState shows or hides widget_main, and the pipApp
 * observer turns the mode buttons' clickability on or off.
 */
package com.valdetra.launcher1.base

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.MutableLiveData
import com.valdetra.launcher.media.MediaManager
import com.valdetra.launcher1.LauncherApplication
import com.valdetra.launcher1.R
import com.valdetra.launcher1.apps.AppMetaData
import com.valdetra.launcher1.bt.BtAvControlBar
import com.valdetra.launcher1.media.MediaController
import com.valdetra.launcher1.music.MusicBrowser
import com.valdetra.launcher1.music.MusicControlBar
import com.valdetra.launcher1.radio.RadioBrowser
import com.valdetra.launcher1.radio.RadioControlBar
import com.valdetra.manger.AutoManager
import com.valdetra.manger.module.main.MainModel
import syu.base.BaseFragment

class MainFragment : BaseFragment(R.layout.main_content_layout) {
    val TAG = "Main"
    /**
     * While true, the checked-change listener ignores events.
     */
    var isSwitching:Boolean = false
    var widgetsLayout: LinearLayout? = null
    var modeGroup: RadioGroup? = null
    /**
     * mWidth and mHeight hold the root view size and stay 0 until the first non-empty layout pass.
     */
    var mWidth= 0
    var mHeight= 0
    /**
     * Starts false, so widget_main is hidden until true is posted.
     */
    val mSlideState = MutableLiveData<Boolean>().apply { value = false }
    val mHandler = Handler(Looper.getMainLooper())
    /**
     * Fetched lazily from the application-wide ViewModelProvider, so it is the same MainModel as
     * other users of that provider get.
     */
    private val mainModel: MainModel by lazy {
        LauncherApplication.me.viewModelProvider.get(MainModel::class.java)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must come first: the listeners below use modeGroup, which initViews assigns.
        initViews()

        // For example, appId 3 puts a BtAvControlBar in the header and EmptyFragment in the
        // content area. It also hides the content area and checks mode_btav.
        mainModel.appId.observe(viewLifecycleOwner) { appId ->
            Log.e(TAG, "------  TO AppId: $appId Media: ${MediaManager.mMediaApp.value} ")
            isSwitching = true
            when (appId) {
                1 -> {
                    replayController(RadioControlBar.me)
                    replayContent(RadioBrowser.me)
                    modeGroup?.check(R.id.mode_radio)
                }

                3 -> {
                    // A new instance is made each time, so the identity check in replayController
                    // never skips it, unlike the shared me instances.
                    replayController(BtAvControlBar())
                    replayContent(EmptyFragment.me)
                    mSlideState.postValue(false)
                    modeGroup?.check(R.id.mode_btav)
                }

                10 -> {
                    replayController(MediaController.me)
                    replayContent(EmptyFragment.me)
                    mSlideState.postValue(false)
                    modeGroup?.check(R.id.mode_third)
                }

                8 -> {
                    replayController(MusicControlBar.me)
                    replayContent(MusicBrowser.me)
                    modeGroup?.check(R.id.mode_music)
                }

                else -> {
                    replayController(MusicControlBar.me)
                    replayContent(MusicBrowser.me)
                    modeGroup?.clearCheck()
                }
            }

            // RadioGroup.check calls the listener synchronously, so the flag is still set when
            // those callbacks run.
            mHandler.postDelayed({ isSwitching=false }, 100L)
        }

        modeGroup?.setOnCheckedChangeListener { group, checkedId ->
            val mode = when (checkedId) {
                R.id.mode_btav -> 3
                R.id.mode_radio -> 1
                R.id.mode_music -> 8
                R.id.mode_third -> 10
                else -> -1
            }
            // mode <= 0 covers clearCheck, which reports -1.
            if (isSwitching || mode <= 0) return@setOnCheckedChangeListener
            // The request is skipped when the picked mode is already the current appId.
            if (mainModel.appId.value != mode) AutoManager.requestInstance().openAppId(mode)
        }

        LauncherApplication.me.pipApp.observe(viewLifecycleOwner) { it: AppMetaData ->
            childFragmentManager.findFragmentById(R.id.pip_content)

            val packageManager = requireContext().packageManager
            // An activity matches only if its filter declares MAIN with both the LAUNCHER and
            // APP_MAPS categories in the given package.
            val mainIntent = Intent(Intent.ACTION_MAIN).apply {
                addCategory(Intent.CATEGORY_LAUNCHER)
                addCategory(Intent.CATEGORY_APP_MAPS)
                setPackage(it.componentName.packageName)
            }

            val resolveInfos = packageManager.queryIntentActivities(mainIntent, 0)
            // If the package has no such activity, the list is empty and all four mode buttons
            // stop taking clicks.
            val isCheckable = resolveInfos.size > 0
            Log.e(TAG, "------  TO PIP: ${resolveInfos.size}  isCheckable: $isCheckable")
            requireView().findViewById<RadioButton>(R.id.mode_music).setClickable(isCheckable)
            requireView().findViewById<RadioButton>(R.id.mode_btav).setClickable(isCheckable)
            requireView().findViewById<RadioButton>(R.id.mode_radio).setClickable(isCheckable)
            requireView().findViewById<RadioButton>(R.id.mode_third).setClickable(isCheckable)
        }
    }

    /**
     * Returns early when widget_header already holds this exact instance, so a repeated appId with
     * a shared me fragment adds no transaction. commitAllowingStateLoss lets the replace run even
     * after state has been saved.
     */
    private fun replayController(fragment: Fragment) {
        val content = childFragmentManager.findFragmentById(R.id.widget_header)
        if (content == fragment) return
        childFragmentManager.beginTransaction()
                .replace(R.id.widget_header, fragment)
                .setReorderingAllowed(true)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commitAllowingStateLoss()
    }

    /**
     * Works the same as replayController, but for the widget_main container.
     */
    private fun replayContent(fragment: Fragment) {
        val content = childFragmentManager.findFragmentById(R.id.widget_main)
        if (content == fragment) return
        childFragmentManager.beginTransaction()
                .replace(R.id.widget_main, fragment)
                .setReorderingAllowed(true)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commitAllowingStateLoss()
    }

    private fun initViews() {
        widgetsLayout = requireView().findViewById(R.id.widget_layout)
        modeGroup = requireView().findViewById(R.id.widget_modes)

        // Waits for the first pass that gives widgetsLayout a non-zero size, then removes itself
        // so the sizing runs only once.
        widgetsLayout?.viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (widgetsLayout!!.width > 0 && widgetsLayout!!.height > 0) {
                    widgetsLayout?.viewTreeObserver?.removeOnGlobalLayoutListener(this)

                    mWidth = requireView().width
                    mHeight = requireView().height
                    val headerH = requireView().findViewById<View>(R.id.widget_header).height
                    // For example, a root height of 720 with a header of 200 gives 520 to
                    // main_card and widget_main, both at full root width.
                    val otherH = mHeight - headerH

                    updateLayout(requireView().findViewById(R.id.main_card), mWidth, otherH)
                    updateLayout(requireView().findViewById(R.id.widget_main), mWidth, otherH, if (mSlideState.value == true) View.VISIBLE else View.GONE)
                }
            }
        })

        // Visibility changes only when it differs from the posted value, so repeated values cause
        // no extra work.
        mSlideState.observe(viewLifecycleOwner) {
            val container = requireView().findViewById<View>(R.id.widget_main)
            Log.e(TAG, "------------------observe $it - ${container.visibility}")
            if (it && container.visibility == View.GONE) {
                container.visibility = View.VISIBLE
            } else if (!it && container.visibility == View.VISIBLE) {
                container.visibility = View.GONE
            }
        }

    }

    /**
     * Does nothing for a null view. Otherwise it writes the size into the view's existing
     * layoutParams.
     */
    fun updateLayout(view: View?, width: Int, height:Int, visibility:Int = View.VISIBLE) {
        if (view == null) return
        val layoutParams = view.layoutParams
        layoutParams.width = width
        layoutParams.height = height
        (view.parent as? ViewGroup)?.updateViewLayout(view, layoutParams)
    }
}
