/*
 * Hosts the expanded media page: a RadioGroup tab row with a sliding indicator, above a child
 * container that shows one of five content fragments. Tab clicks, changes to mainModel.appId and
 * the end of a Bluetooth call all lead to fixPage. fixPage maps an app id to a content fragment,
 * asks AutoManager to open that app when it differs from the current appId, and swaps the child
 * fragment. mediaType is the shared state that picks which card widget close() returns to, and its
 * setter ignores changes during a call. The checked-change listener is attached only between
 * onResume and onPause, and fixPageRunner detaches it around its own check so that check does not
 * re-enter fixPage.
 */
package com.valdetra.launcher.style.media

import android.media.AudioManager
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.core.view.children
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.transition.TransitionManager
import com.aking.featurekit.extensions.view.awaitNextLayout
import com.google.android.material.transition.MaterialElevationScale
import com.valdetra.launcher.LauncherApplication
import com.valdetra.launcher.R
import com.valdetra.launcher.style.CardFragment
import com.valdetra.launcher.style.ExpandFragment
import com.valdetra.launcher.style.StyleModel
import com.valdetra.launcher.style.media.content.BtMusicContent
import com.valdetra.launcher.style.media.content.MusicContent
import com.valdetra.launcher.style.media.content.OnlineContent
import com.valdetra.launcher.style.media.content.RadioContent
import com.valdetra.launcher.style.media.content.ThirdContent
import com.valdetra.launcher.utils.TransitionUtils
import com.valdetra.launcher.utils.replayToContent
import com.valdetra.manger.AutoManager
import com.valdetra.manger.module.bt.BluetoothModel
import com.valdetra.manger.module.main.MainModel
import kotlinx.coroutines.launch
import syu.utils.MediaManager

/**
 * mediaType :
 *
 * 1 - 收音机
 * 3 - 蓝牙音乐
 * 7 - 在线
 * 8 - MUSIC
 * 10 - 第三方
 */
class MediaExpand : ExpandFragment(R.layout.auto_style_host_media_expand) {

    companion object {
        val me = MediaExpand()
    }


    /**
     * Assigning an equal value is a no-op. During a call any new value is dropped, so code that
     * assigns mediaType and then reads it may still see the old type.
     */
    override var mediaType = 0
        set(value) {
            // while a call is active the media type is kept
            if (field != value) field = if (bluetoothModel.isCalling.value == true) {
                field
            } else value
        }
    @JvmField
    var menuIndicator: ImageView? = null
    @JvmField
    var radioGroup: RadioGroup? = null
    private var tabContainer: ViewGroup? = null
    var musicContent = MusicContent()
    var radioContent = RadioContent()
    var btMusicContent = BtMusicContent()
    private val thirdContent = ThirdContent()
    private val onlineContent = OnlineContent()
    /**
     * Comes from the application-wide provider, so its appId is the same value the rest of the
     * launcher sees as the active media app.
     */
    val mainModel by lazy {
        LauncherApplication.me.getViewModelProvider().get(MainModel::class.java)
    }
    private val bluetoothModel by lazy {
        LauncherApplication.me.getViewModelProvider().get(BluetoothModel::class.java)
    }
    private val mState by lazy {
        // Scoped to the parent fragment, so it is shared with sibling fragments;
        // requireParentFragment throws if this fragment is not nested.
        ViewModelProvider(requireParentFragment())[StyleHomeViewModel::class.java]
    }
    private val mediaFocusManager by lazy {
        MediaManager.createManager(requireContext(),"Media")
    }

    /**
     * Only logs focus changes; fixPage passes it when requesting focus.
     */
    private val mListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
        Log.i("MediaExpand", "onAudioFocusChange: $focusChange")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.e("Qin", " onViewCreated goto type  -- $mediaType")
        radioGroup = view.findViewById(R.id.tab_layout)
        menuIndicator = view.findViewById(R.id.menu_indicator)
        tabContainer = view.findViewById(R.id.tab_container)
        // Tabs stop taking clicks while a call is active so the source cannot be switched, and
        // become clickable again when the LiveData reports false.
        bluetoothModel.isCalling.observe(viewLifecycleOwner) {
            radioGroup?.findViewById<RadioButton>(R.id.style_media_music)?.isClickable = !it
            radioGroup?.findViewById<RadioButton>(R.id.style_media_radio)?.isClickable = !it
            radioGroup?.findViewById<RadioButton>(R.id.style_media_btav)?.isClickable = !it
            radioGroup?.findViewById<RadioButton>(R.id.style_media_fm)?.isClickable = !it
        }
        // The online tab is shown only when the online_enable resource is true.
        view.findViewById<View>(R.id.style_media_fm).visibility = if (resources.getBoolean(R.bool.online_enable)) View.VISIBLE else View.GONE
        view.findViewById<View>(R.id.style_media_eq)?.setOnClickListener {
            AutoManager.requestInstance().mainController.sendCmd(0x85, 0x221)
        }

        // When a call ends, any pending fixPageRunner is dropped before a new one is queued 200 ms
        // later, so repeated end-of-call updates produce one run.
        bluetoothModel.isCalling.observe(viewLifecycleOwner) {
            if (!it) {
                mh?.removeCallbacks(fixPageRunner)
                mh?.postDelayed(fixPageRunner,200)
            }
        }

        // place the indicator under the checked tab each time the tab row has been laid out
        viewLifecycleOwner.lifecycleScope.launch {
            // The checked tab and the indicator both report width 0 until laid out, and the first
            // layout comes while StyleMain's width animation still holds the card narrow, so the
            // indicator is centred again after each layout of their container. Example: tab x=200,
            // width 120, indicator width 40 gives (120-40)/2+200 = 240.
            val rg = this@MediaExpand.radioGroup ?: return@launch
            val indicator = this@MediaExpand.menuIndicator ?: return@launch
            val container = this@MediaExpand.tabContainer ?: return@launch
            val id = this@MediaExpand.menuId

            // This runs before onResume attaches the checked-change listener, so it moves the
            // selection without calling fixPage; the content itself comes from the fixPage call at
            // the end of onViewCreated.
            rg.check(id)
            while (true) {
                container.awaitNextLayout()
                // With nothing checked the id is -1, findViewById returns null and the indicator
                // is left where it is.
                val view = rg.findViewById<View>(rg.checkedRadioButtonId) ?: continue
                indicator.x = (view.width - indicator.width) / 2 + view.x
            }
        }

        if (resources.getBoolean(R.bool.has_media_tab_interaction)) {
            mState.menuExpandLd.observe(viewLifecycleOwner) {
                tabContainer?.let { container ->
                    TransitionManager.beginDelayedTransition(
                        container, MaterialElevationScale(true))
                    // When the parent reports the menu expanded, the tab row fades out with an
                    // elevation scale and keeps its space, because it becomes INVISIBLE rather
                    // than GONE.
                    container.visibility = if (it!!) View.INVISIBLE else View.VISIBLE
                }
            }
        }

        // observe delivers the current appId at once, so fixPageRunner runs on the first resume as
        // well as on each later change.
        viewLifecycleOwner.lifecycleScope.launchWhenResumed {
            mainModel.appId.observe(viewLifecycleOwner) {
                Log.i("MediaExpand", "observe appId $it")
                fixPageRunner.run()
            }
        }
        // An unset appId becomes 0, which shows musicContent without calling openAppId, because
        // fixPage only opens ids above 0.
        fixPage(mainModel.appId.value ?: 0)
    }

    override fun onResume() {
        Log.e("Qin", " onResume goto type  -- ${mediaType}")
        super.onResume()
        radioGroup?.setOnCheckedChangeListener(mOnCheckedChangeListener)
    }

    /**
     * Id 10 falls through to the music tab here. fixPageRunner instead maps 10 to -1 and clears
     * the selection.
     */
    private inline val menuId: Int
        get() = when (mainModel.appId.value ?: 0) {
            8, 0 -> R.id.style_media_music
            3 -> R.id.style_media_btav
            1 -> R.id.style_media_radio
            7 -> R.id.style_media_fm
            else -> R.id.style_media_music
        }

    override fun onPause() {
        // Without this, programmatic checks made while the fragment is paused would run fixPage
        // and open apps.
        radioGroup?.setOnCheckedChangeListener(null)
        super.onPause()
    }
    override fun close() {
        cardFragment()?.let {
            TransitionUtils.startFragmentWithAnimator(this, it, R.anim.fade_enter, R.anim.fade_exit)
        }
    }

    /**
     * checkMediaType runs first so the card matches the current app. Each widget is created once
     * per type and kept in mCards under mediaType.
     */
    override fun cardFragment(): CardFragment? {
        checkMediaType()
        if (super.cardFragment() == null) {
            when (mediaType) {
                1 -> mCards.put(mediaType, StyleRadioWidget())
                3 -> mCards.put(mediaType, StyleBtMusicWidget())
                10 -> mCards.put(mediaType, StyleMediaWidget())
                7 -> mCards.put(mediaType, StyleOnlineWidget())
                8 -> mCards.put(mediaType, StyleMusicWidget())
            }
        }
        return super.cardFragment()
    }

    /**
     * Outside a call the type is appId, or 8 when it is null. Any id not in the list becomes 8, so
     * appId 5 resolves to 8. If the type is unchanged and equals 10, pipWindowShowing is posted
     * true instead.
     */
    private fun checkMediaType(): Int {
        val type = if (bluetoothModel.isCalling.value == true) {
            mediaType
        } else {
            mainModel.appId.value ?: 8
        }

        val list = intArrayOf(1, 3, 10, 7, 8)

        val resolvedType = if (list.contains(type)) type else 8

        Log.e("Home", " goto type " + resolvedType + "  -- " + mediaType)
        if (resolvedType != mediaType) {
            mediaType = resolvedType
        } else if (mediaType == 10) {
            StyleModel.pipWindowShowing.postValue(true)
        }
        return resolvedType
    }

    /**
     * Brings the tab row in line with appId. It acts only when the checked tab differs, and
     * detaches the listener so check() does not call fixPage with the id mapping of the listener.
     */
    private val fixPageRunner = Runnable {
        val value = mainModel.appId.value ?: 0
        val menuId = when (value) {
            1 -> R.id.style_media_radio; 3 -> R.id.style_media_btav
            10 -> -1; 7 -> R.id.style_media_fm; else -> R.id.style_media_music
        }

        val rg = radioGroup
        if (rg != null && rg.checkedRadioButtonId != menuId) {
            rg.setOnCheckedChangeListener(null)
            rg.check(menuId)

            // check(-1) clears the selection, so for id 10 there is no tab to point at and the
            // indicator is hidden.
            if (menuId == -1) {
                menuIndicator?.visibility = View.GONE
            } else {
                menuIndicator?.visibility = View.VISIBLE
                menuIndicator?.let {
                    val view = rg.findViewById<View>(menuId)
                    val x = (view.width - it.width) / 2 + view.x
                    it.animate().x(x).setDuration(300).setInterpolator(FastOutSlowInInterpolator())
                        .start()
                }
            }

            // The listener is detached at this point, so the content must be switched here before
            // the listener is attached again.
            fixPage(mainModel.appId.value ?: 0)
            rg.setOnCheckedChangeListener(mOnCheckedChangeListener)
        }
    }

    /**
     * Handles tab clicks while resumed. Example: clicking the radio tab slides the indicator and
     * calls fixPage(1).
     */
    val mOnCheckedChangeListener = RadioGroup.OnCheckedChangeListener { group: RadioGroup, checkedId: Int ->
        Log.e("Home", "------- $checkedId")
        // All tabs are locked for 550 ms, longer than the 300 ms indicator animation, so quick
        // taps cannot stack switches. They are unlocked only if isCalling is false at that time.
        for (button in group.children) button.isClickable = false
        mh?.postDelayed({
            if (bluetoothModel.isCalling.value == false)
                for (button in group.children) button.isClickable = true
        }, 550)

        menuIndicator?.let {
            val view = group.findViewById<View>(checkedId)
            val x = view.x + (view.width - it.width) / 2
            Log.i("aking","onCheckedChanged: ${view.x}    $x")
            it.animate().x(x).setDuration(300)
                .setInterpolator(LinearOutSlowInInterpolator()).start()
        }
        // An unmapped id gives 0, which shows musicContent and opens no app.
        fixPage(when (checkedId) {
            R.id.style_media_btav -> 3
            R.id.style_media_music -> 8
            R.id.style_media_radio -> 1
            R.id.style_media_fm -> 7
            else -> 0
        })
    }

    /**
     * Example: appId 3 while mainModel.appId is 8 calls openAppId(3), sets mediaType to 3 unless a
     * call blocks it, and fades from the current content to btMusicContent. Ids with no mapping
     * show thirdContent.
     */
    fun fixPage(appId: Int) {
        val targetFragment = when (appId) {
            3 -> btMusicContent
            0, 8 -> musicContent
            1 -> radioContent
            7 -> onlineContent
            10 -> thirdContent
            else -> thirdContent
        }

        if (appId > 0 && mainModel.appId.value != appId) {
            Log.i("MediaExpand", " fixPage openAppId: $appId")
            // Audio focus is requested only when leaving id 10, which has no tab of its own.
            if(mainModel.appId.value == 10){
                mediaFocusManager?.requestAudioFocus(AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN, mListener)
            }

            AutoManager.requestInstance().openAppId(appId)
            if (appId != mediaType) mediaType = appId
        }

        if (targetFragment != null) {
            val currentFragment = childFragmentManager.findFragmentById(R.id.media_content)
            Log.e("Home", " mOnCheckedChangeListener from: $currentFragment  --- to : $targetFragment")
            if (currentFragment != targetFragment) {
                // An empty container gets the fragment placed directly, while an existing one is
                // swapped with fade animations.
                if (currentFragment == null)
                    replayToContent(R.id.media_content, targetFragment)
                else
                    TransitionUtils.startFragmentWithAnimator(currentFragment, targetFragment, R.anim.fade_enter, R.anim.fast_exit)
            }
        }
    }
}
