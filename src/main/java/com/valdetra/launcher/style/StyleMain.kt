/*
 * Hosts the launcher's media area: it shows a compact media widget or an expanded view inside the
 * media card and keeps the radio tabs in step with an integer media type taken from the main
 * model's appId. Changes to appId or Bluetooth connection post checkRunner 100 ms later, and that
 * runner derives the type, swaps the child fragment through setType and rechecks the tabs with the
 * change listener detached. StyleModel.pipWindowShowing drives a width animation of the media card
 * through mObserver, which is attached in onResume and removed in onPause. Picking a tab opens the
 * matching app id through AutoManager and swaps the page. While a Bluetooth call is active,
 * mediaType stays fixed and the tabs are not clickable.
 */
package com.valdetra.launcher.style

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.graphics.drawable.Drawable
import android.media.AudioManager
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.cardview.widget.CardView
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import com.valdetra.launcher.R
import com.valdetra.launcher.LauncherApplication
import com.valdetra.launcher.style.media.MediaExpand
import com.valdetra.launcher.style.media.StyleBtMusicWidget
import com.valdetra.launcher.style.media.StyleMediaWidget
import com.valdetra.launcher.style.media.StyleMusicWidget
import com.valdetra.launcher.style.media.StyleOnlineWidget
import com.valdetra.launcher.style.media.StyleRadioWidget
import com.valdetra.launcher.utils.changeFragment
import com.valdetra.launcher.utils.updateViewVisible
import com.valdetra.manger.AutoManager
import com.valdetra.manger.module.bt.BluetoothModel
import com.valdetra.manger.module.main.MainModel
import qin.skin.SkinCore
import qin.skin.SkinDelegate
import qin.skin.item.attr.base.DrawableSkinAttr
import syu.base.BaseFragment
import syu.base.PipWindow
import syu.utils.MediaManager

class StyleMain : BaseFragment(R.layout.auto_style_host_main_01), View.OnClickListener {
    var pipCard: CardView? = null
    private var mediaCard: CardView? = null
    private var radioGroup: RadioGroup? = null
    private var mediaExpandClosedBtn: ImageView? = null
    private var mediaCheckShowBtn: ImageView? = null

    val mainModel: MainModel by lazy { ViewModelManager.createMainModel() }
    private val bluetoothModel: BluetoothModel by lazy { ViewModelManager.createBluetoothModel() }

    private val mediaFocusManager: MediaManager? by lazy { MediaManager.createManager(requireContext(), "Media")}
    /**
     * Only logs the focus change; it is passed when audio focus is requested from the tab listener
     * while appId is 10.
     */
    private val mListener = AudioManager.OnAudioFocusChangeListener {
        Log.e("Style", " 媒体焦点权限 " + it)
    }

    /**
     * The setter drops every change while a Bluetooth call is active, so assigning 3 during a call
     * leaves the previous type in place.
     */
    var mediaType = 0
        set(value) {
            if (field != value) {

                val calling = bluetoothModel.isCalling.value == true
                if(calling){

                }else{
                    field = value
                }

            }
        }

    val mSkinCore by lazy {
        SkinCore.skinCore()
    }

    /**
     * Picks its icon from pipWindowShowing each time it is applied: the closed icon when the value
     * is false, and the expand icon when it is true or still null.
     */
    val mMediaSkinAttr = object : DrawableSkinAttr(defId = R.drawable.icon_media_closed_n) {
        override fun apply(view: View, newDrawable: Drawable) {
            if (view is ImageView) {
                view.setImageDrawable(newDrawable)
            }
        }

        override fun apply(view: View, delegate: SkinDelegate) {
            val show = StyleModel.pipWindowShowing.value == false
            resTitle = if (show) "icon_media_closed_n" else "icon_media_expand_n"
            defId = if (show) R.drawable.icon_media_closed_n else R.drawable.icon_media_expand_n
            super.apply(view, delegate)
        }
    }

    private var animatorSet: AnimatorSet? = null

    // Re-syncs the radio group with the current app state
    internal val checkRunner = object : Runnable {
        override fun run() {
            fixFragment()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        pipCard = view.findViewById(R.id.pip_app_card)
        mediaCard = view.findViewById(R.id.media_card)
        radioGroup = view.findViewById(R.id.tab_layout)
        mediaExpandClosedBtn = view.findViewById(R.id.media_expand_closed)
        mediaCheckShowBtn = view.findViewById(R.id.media_check_show_btn)
        mediaCheckShowBtn?.setOnClickListener(this)
        // Registering the attribute lets skin changes restyle the button, and each click posts the
        // opposite of the current flag, so a null flag becomes true.
        mediaExpandClosedBtn?.let {
            mSkinCore.addSkinAttr(it, mMediaSkinAttr)
            it.setOnClickListener {
                StyleModel.pipWindowShowing.postValue(StyleModel.pipWindowShowing.value == false)
            }
        }
        // appId 10 hides the expand/close button. Removing checkRunner before posting it again
        // with a 100 ms delay keeps only the latest pending re-sync when several changes arrive
        // close together.
        viewLifecycleOwner.lifecycleScope.launchWhenResumed {
            mainModel.appId.observe(viewLifecycleOwner) {
                val isAMap = it != null && it == 10
                mediaExpandClosedBtn?.let { updateViewVisible(it, !isAMap) }
                mh?.removeCallbacks(checkRunner)
                mh?.postDelayed(checkRunner, 100)
            }
            bluetoothModel.isConnected.observe(viewLifecycleOwner) {
                mh?.removeCallbacks(checkRunner)
                mh?.postDelayed(checkRunner, 100)
            }
        }
        // Builds the first page from the type derived at creation, before any observer has fired.
        checkMediaType()
        setType(mediaType)

        // Locks all four media tabs during a call, which matches the mediaType setter refusing
        // changes while a call is active.
        bluetoothModel.isCalling.observe(viewLifecycleOwner){
            radioGroup?.findViewById<RadioButton>(R.id.style_media_music)?.isClickable = !it
            radioGroup?.findViewById<RadioButton>(R.id.style_media_radio)?.isClickable = !it
            radioGroup?.findViewById<RadioButton>(R.id.style_media_btav)?.isClickable = !it
            radioGroup?.findViewById<RadioButton>(R.id.style_media_fm)?.isClickable = !it
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
    }


    override fun onResume() {
        super.onResume()
        checkRadioCheck()
        // Observing again in each onResume pairs with removeObservers in onPause. The last field
        // of mObserver survives in between, so an unchanged value does not replay the animation.
        StyleModel.pipWindowShowing.observe(viewLifecycleOwner, mObserver)
    }

    internal fun fixFragment() {
        // During a call the tabs and page are left exactly as they are.
        val calling = bluetoothModel.isCalling.value == true
        if(calling){
            return
        }
        // Order matters: checkRadioCheck checks a tab from the normalized mediaType, then
        // updateRadioCheckState overrides it from the raw appId. For appId 5 the music tab is
        // checked first, then cleared, because 5 has no tab.
        checkRadioCheck()
        updateRadioCheckState()
    }



    fun checkRadioCheck(){
        //获取应用当前状态。
        checkMediaType()
        setType(mediaType)

        // The listener is detached while the tab is checked from code, so that check does not open
        // an app and hide the tabs as a user tap would.
        radioGroup?.setOnCheckedChangeListener(null)
        //获取媒体开启的状态
        radioGroup?.apply {
            // Types 0 and 8 both map to the music tab. Type 10 and any other value clear the
            // selection.
            val checkId = when (mediaType) {
                0 -> R.id.style_media_music
                1 -> R.id.style_media_radio
                3 -> R.id.style_media_btav
                7 -> R.id.style_media_fm
                8 -> R.id.style_media_music
                else -> {
                    clearCheck()
                    0
                }
            }
            check(checkId)
        }
        radioGroup?.setOnCheckedChangeListener(mOnCheckedChangeListener)
    }

    fun updateRadioCheckState(){
        //获取应用当前状态。
        val appType = if(bluetoothModel.isCalling.value == true){
            mediaType
        }else{
            mainModel.appId.value ?: 8
        }

        radioGroup?.setOnCheckedChangeListener(null)
        //获取媒体开启的状态
        radioGroup?.apply {
            val checkId = when (appType) {
                1 -> R.id.style_media_radio
                3 -> R.id.style_media_btav
                7 -> R.id.style_media_fm
                8 -> R.id.style_media_music
                else -> {
                    clearCheck()
                    0
                }
            }
            check(checkId)
        }
        radioGroup?.setOnCheckedChangeListener(mOnCheckedChangeListener)
    }

    private val mObserver = object : Observer<Boolean> {
        // Starts at true, so a first emitted true is treated as no change and does not animate.
        var last = true
        override fun onChanged(show: Boolean) {
            if (show != last) {
                // true shrinks the card back to widget width, and false widens it to widget plus
                // pip width. Once a shrink finishes, the pip card is shown again. The calls
                // reported with change set to false record any PipWindow child fragment on the
                // launcher model.
                animateMediaCard(if (show) View.GONE else View.VISIBLE) { visibility, change ->
                    if (change) {
                        if (visibility == View.VISIBLE) {
                            pipCard?.visibility = View.VISIBLE
                        }
                    } else {
                        for (fragment in childFragmentManager.fragments) {
                            if (fragment is PipWindow) {
                                LauncherApplication.me.mLauncherModel.pipWindow = fragment
                            }
                        }
                    }
                }
            }
            last = show
        }

    }

    override fun onPause() {
        // Removes every observer this view lifecycle holds on the flag, not only mObserver.
        StyleModel.pipWindowShowing.removeObservers(viewLifecycleOwner)
        super.onPause()
    }

    private fun animateMediaCard(visibility: Int, callback: (Int, Boolean) -> Unit) {
        if(mediaCard == null){
            return
        }
        // A running animation is cancelled first, so two animators do not both write the card's
        // layout width.
        animatorSet?.cancel()
        animatorSet = null
        animatorSet = AnimatorSet()
        val mediaWidth = resources.getDimension(R.dimen.auto_style_host_widget_width)
        // The wide width spans the widget, the minimum gap and the pip area; with 400, 20 and 600
        // px the card would grow from 400 to 1020.
        val pipWidth =
            resources.getDimension(R.dimen.auto_style_host_space_min) + mediaWidth + resources.getDimension(
                R.dimen.auto_style_host_pip_width
            )
        val start: Float
        val endValue: Float
        if (visibility == View.VISIBLE) {
            endValue = pipWidth
            start = mediaWidth
        } else {
            start = pipWidth
            endValue = mediaWidth
        }

        // When the card already has the target width, nothing animates and only the change-false
        // callback runs.
        if(mediaCard!!.width == endValue.toInt()){
            callback.invoke(pipCard!!.visibility, false)
            return
        }

        val animator = ValueAnimator.ofFloat(start, endValue)
        // Each frame writes the animated width into the card's layout params and re-lays it out
        // through its parent.
        animator.addUpdateListener {
            val layoutParams = mediaCard!!.layoutParams
            layoutParams.width = (it.animatedValue as Float).toInt()
            (mediaCard?.parent as? ViewGroup)?.updateViewLayout(mediaCard!!, layoutParams)
        }
        animatorSet?.play(animator)
        animatorSet?.addListener(object : Animator.AnimatorListener {
            // Cancelling an Android animator also calls onAnimationEnd, so this flag keeps a
            // cancelled run from reporting a finished change.
            var isCancel: Boolean = false
            override fun onAnimationStart(animation: Animator) {
                // This local value is the opposite of the target. Widening hides the show button,
                // the pip card and the tabs at the start, and shrinking shows the show button.
                val visibility = if (visibility == View.VISIBLE) View.GONE else View.VISIBLE
                mediaCheckShowBtn?.visibility = visibility
                if (visibility == View.GONE) {
                    pipCard?.visibility = visibility
                    radioGroup?.visibility = visibility
                }
                callback.invoke(pipCard!!.visibility, false)
                // Swaps the child page to match the current flag as the animation begins.
                setType(mediaType)
            }

            override fun onAnimationEnd(animation: Animator) {
                if (isCancel) return
                if (visibility == View.VISIBLE) {
                    callback.invoke(View.GONE, true)
                } else {
                    callback.invoke(View.VISIBLE, true)
                }
                mediaExpandClosedBtn?.let {
                    // Reapplies the skin attribute so the button's icon follows the new flag
                    // value.
                    mMediaSkinAttr.apply(it, mSkinCore.skinDelegate)
                }
            }

            override fun onAnimationCancel(animation: Animator) {
                isCancel = true
            }

            override fun onAnimationRepeat(animation: Animator) {
            }

        })
        animatorSet?.interpolator = FastOutSlowInInterpolator()
        animatorSet?.duration = 600L
        animatorSet?.start()
    }

    /**
     * Each widget is a single instance that setType and fixPage reuse on every switch.
     */
    private val mediaWidget = StyleMediaWidget()
    private val musicWidget = StyleMusicWidget()
    private val radioWidget = StyleRadioWidget()
    private val btavWidget = StyleBtMusicWidget()
    private val onlineWidget = StyleOnlineWidget()
    private val expandFragment = MediaExpand()
    internal fun setType(type: Int){
        Log.e("Home", " setType goto type " + type + " -- last: " + mediaType)
       // The compact widget for the type is used while the flag is true; otherwise the expanded
       // page is shown. Types 0, 8 and unknown values fall back to the music widget.
       val element =  if (StyleModel.pipWindowShowing.value == true) {
            when (type) {
                1 -> radioWidget
                3 -> btavWidget
                7 -> onlineWidget
                10 -> mediaWidget
                else -> musicWidget
            }
        } else {
            expandFragment
        }
        val last = currentShowFragment(childFragmentManager, R.id.media_widget)
        changeFragment(childFragmentManager, R.id.media_widget, last, element)
    }



    private fun checkMediaType():Int {
        val calling = bluetoothModel.isCalling.value == true
        //获取应用当前状态。
        var mediaType = if(calling){
            mediaType
        }else{
            mainModel.appId.value ?: 8
        }
        // Normalizes to one of 1, 3, 7, 8 or 10, so appId 5 becomes 8.
        val newType = when (mediaType) {
            1 -> 1
            3 -> 3
            10 -> 10
            7 -> 7
            else -> 8
        }
        if (newType != this.mediaType) {
            this.mediaType = newType
        }
        // Type 10 forces the compact layout. The value is posted, so the flag changes after this
        // call returns.
        if(this.mediaType == 10){
            StyleModel.pipWindowShowing.postValue(true)
        }
        return newType
    }

    /**
     * 修复页面
     */
    fun fixPage(appId : Int) {
        Log.e("Home", " fixPage from: " + appId)
        // Uses the same selection as setType, keyed on the given id, and is called with the tab's
        // target id, which may be 0 and then gives the music widget.
        val element =  if (StyleModel.pipWindowShowing.value == true) {
            when (appId) {
                1 -> radioWidget
                3 -> btavWidget
                7 -> onlineWidget
                10 -> mediaWidget
                else -> musicWidget
            }
        } else {
            expandFragment
        }
        val last = currentShowFragment(childFragmentManager, R.id.media_widget)
        changeFragment(childFragmentManager, R.id.media_widget, last, element)
    }

    override fun onClick(v: View?) {
        if (v == null) return
        if (v.id == R.id.media_check_show_btn) {
            // Hiding the tabs brings the expand/close button back, except for type 10, which keeps
            // it hidden as the appId observer does.
            if(radioGroup != null && radioGroup?.visibility == View.GONE){
                radioGroup?.let { updateViewVisible(it, true) }
                mediaExpandClosedBtn?.let { updateViewVisible(it, false) }
            }else{
                radioGroup?.let { updateViewVisible(it, false) }
                mediaExpandClosedBtn?.apply {
                    if (mediaType != 10) {
                        updateViewVisible(this, true)
                    }
                }
            }
        }
    }

    val mOnCheckedChangeListener = RadioGroup.OnCheckedChangeListener { group, checkId ->
        Log.e("Home", "onCheckedChanged " + checkId + "  appId:"+mainModel.appId.value.toString())

        // Music maps to 8, not 0. An unknown id gives 0, which the non-10 branch never opens.
        val toId = when (checkId) {
            R.id.style_media_music -> 8
            R.id.style_media_radio -> 1
            R.id.style_media_btav -> 3
            R.id.style_media_fm -> 7
            else -> 0
        }

        val appId = mainModel.appId.value
        // While app 10 is active, a different tab first requests music focus and then opens the
        // target through the main controller. mediaType and the page are not changed here.
        if(appId != null && appId == 10){
            if(appId != toId){
                mediaFocusManager?.requestAudioFocus(AudioManager.STREAM_MUSIC,AudioManager.AUDIOFOCUS_GAIN,mListener)
                AutoManager.requestInstance().mainController.openAppId(toId)
            }
        }else{
            // The app is opened only when it differs from the current appId. The page is rebuilt
            // for the tab in any case.
            if (toId > 0 && (appId == null || appId != toId)) {
                AutoManager.requestInstance().openAppId(toId)
                if(toId != mediaType){
                    mediaType = toId
                }
            }
            fixPage(toId)
        }

        // The tabs are hidden after every selection, whichever branch ran.
        radioGroup?.apply {
            visibility = View.GONE
        }
    }

}
