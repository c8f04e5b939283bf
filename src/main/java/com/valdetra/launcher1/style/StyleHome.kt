/*
 * Runs a launcher home screen. onViewCreated binds the views, wires click handlers and starts
 * observers on shared LiveData: StyleModel's pip window and overlay flags, which together choose
 * the pip button's skin, and the sound model's volume and mute values, which feed one runnable
 * that redraws the volume text and bar. A trip listener added in onResume and removed in onPause
 * writes speed and compass text. appModel.menuPosition selects which function card is visible and
 * which menu entry is highlighted. An expanded menu closes itself after 3000 ms through a
 * main-thread handler that re-clicks the expand button.
 */
package com.valdetra.launcher1.style

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.core.view.children
import androidx.lifecycle.ViewModelProvider
import androidx.transition.AutoTransition
import androidx.transition.TransitionManager

import com.aking.featurekit.extensions.moveToResumedState
import com.aking.featurekit.extensions.moveToStartedState
import com.aking.featurekit.extensions.view.expendTouchArea
import com.valdetra.launcher1.AppViewModel
import com.valdetra.launcher1.LauncherApplication
import com.valdetra.launcher1.MainActivity
import com.valdetra.launcher1.R
import com.valdetra.launcher1.apps.LauncherUtils
import com.valdetra.launcher1.style.media.StyleHomeViewModel
import com.valdetra.launcher1.utils.PipState
import com.valdetra.manger.AutoManager
import com.valdetra.manger.TripManager
import com.valdetra.manger.module.sound.SoundModel
import com.valdetra.utils.Utils

import qin.skin.SkinCore
import qin.skin.item.attr.base.DrawableSkinAttr

import syu.base.BaseFragment

class StyleHome : BaseFragment(R.layout.auto_style_host_home) {
    /**
     * These view references stay null until onViewCreated binds them, so every use goes through a
     * safe call.
     */
    private var pipAppsBtn: ImageView? = null
    private var tvVolume: TextView? = null
    private var volumeSeek: SeekBar? = null
    private var menuContainer: ViewGroup? = null
    private var menuCar: ImageView? = null
    private var menuMedia: ImageView? = null
    private var menuExpand: ImageView? = null
    private var menuList: LinearLayout? = null
    private var adasLayout:View?=null
    private var mediaLayout:View?=null
    private var tvSpeed:TextView?=null
    private var tvCompass:TextView?=null
    private var tvCompassDes:TextView?=null
    /**
     * Scoped to this fragment and created on first use. Here it only receives the menu's expanded
     * state.
     */
    private val mState: StyleHomeViewModel by lazy {
        ViewModelProvider(this)[StyleHomeViewModel::class.java]
    }
    /**
     * Bound to the main looper so the delayed closeMenu runs on the UI thread and can touch views.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Taken from the application object, so menuPosition outlives this fragment's views and is
     * read back when they are rebuilt.
     */
    val appModel: AppViewModel = LauncherApplication.me.appModel
    val mSkinCore: SkinCore by lazy {
        SkinCore.skinCore()
    }
    /**
     * A single attribute object is reused for every pip icon. setAttr swaps its key and drawable,
     * and apply only changes the image on ImageView instances.
     */
    val mSkinAttr: DrawableSkinAttr = object : DrawableSkinAttr("icon_style_pip_apps", R.drawable.icon_style_pip_apps) {
        override fun apply(view: View, newDrawable: Drawable) {
            if (view is ImageView)
                view.setImageDrawable(newDrawable)
        }
    }
    /**
     * Comes from the application's ViewModel provider, not from this fragment's provider.
     */
    val soundModel: SoundModel by lazy {
            LauncherApplication.me.getViewModelProvider()[SoundModel::class.java]
    }


    /**
     * Loaded lazily because resources can only be read once the fragment is attached.
     */
    private val mBearingName by lazy {  resources.getStringArray(R.array.direction) }

    override fun onResume() {
        super.onResume()
        LauncherApplication.me.mTripManager.addOnTripListener(mListener)
    }

    override fun onPause() {
        LauncherApplication.me.mTripManager.removeOnTripListener(mListener)
        super.onPause()
    }

    private val mListener =object : TripManager.SimpleTripListener(){
        override fun onSpeedChanged(speed: Int) {
            tvSpeed?.text=speed.toString()
        }

        override fun onBearingChanged(bearing: Int) {
            // Folds bearings by one turn: -10 becomes 350 and 370 becomes 10.
            val angle = when {
                bearing >= 360 -> bearing - 360
                bearing < 0 -> bearing + 360
                else -> bearing
            }

            // Map the angle onto one of the eight 45° compass sectors
            val direction = ((angle + 22.5) / 45f).toInt()
            tvCompass?.text = bearing.toString()
            // Example: an angle of 350 gives (350+22.5)/45 = 8.27, which truncates to 8, and the
            // modulo keeps the index inside the array. An angle of 10 gives 0.72, which truncates
            // to 0.
            tvCompassDes?.text = mBearingName[direction%mBearingName.size]
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.i("launcher_dev", "onViewCreated: ")

        // Without a sidebar, the top padding comes from a system property, with 60 used if the
        // property is unset.
        if (!resources.getBoolean(R.bool.host_has_sidebar)) {
            view.setPadding(
                view.paddingLeft,
                Utils.getPropForInt("sys.lsec.status_bar_height", 60),
                view.paddingRight,
                view.paddingBottom
            )
        }

        pipAppsBtn = view.findViewById(R.id.pip_apps_button)
        tvVolume = view.findViewById(R.id.tv_volume)
        volumeSeek = view.findViewById(R.id.progress_volume)
        menuContainer = view.findViewById(R.id.menu_container)
        menuCar = view.findViewById(R.id.iv_menu_car)
        menuMedia = view.findViewById(R.id.iv_menu_music)
        menuExpand = view.findViewById(R.id.iv_menu_expand)
        menuList = view.findViewById(R.id.menu_list)
        adasLayout=view.findViewById(R.id.adas_bg_layout)
        mediaLayout=view.findViewById(R.id.media_layout)
        tvSpeed=view.findViewById(R.id.tv_speed)
        tvCompass=view.findViewById(R.id.tv_compass)
        tvCompassDes=view.findViewById(R.id.tv_compass_des)
        // Runs right after binding so the visible card matches the stored menuPosition.
        setupFunCard()

        pipAppsBtn?.apply {
            expendTouchArea(
                this@StyleHome.resources.getDimensionPixelSize(R.dimen.size_expand_touch)
            )
        }
        // The first click only opens the pip window. Once it shows, later clicks toggle the
        // overlay. postValue is asynchronous, so the values read here can lag behind a click that
        // was just posted.
        pipAppsBtn?.setOnClickListener {
            // Only an explicit false opens the window. A null value falls through to the overlay
            // toggle.
            if (StyleModel.pipWindowShowing.value == false){
                StyleModel.pipWindowShowing.postValue(true)
                return@setOnClickListener
            }
            // A null overlay value counts as not showing, so it toggles to true.
            StyleModel.pipOverlayShowing.postValue(
                !(StyleModel.pipOverlayShowing.value == true)
            )
        }

        // A tap on the background closes an open overlay by running the button's own click path.
        view.setOnClickListener {
            if (StyleModel.pipOverlayShowing.value == true){
                pipAppsBtn?.callOnClick()
            }
        }

        // it!! throws if null is posted. While the window shows, the icon follows the overlay
        // state. Otherwise it shows the media icon.
        StyleModel.pipWindowShowing.observe(viewLifecycleOwner){
            if (it!!){
                if (StyleModel.pipOverlayShowing.value == true) {
                    mSkinAttr.setAttr("icon_style_pip_apps_expanded", R.drawable.icon_style_pip_apps_expanded)
                } else {
                    mSkinAttr.setAttr("icon_style_pip_apps", R.drawable.icon_style_pip_apps)
                }
                pipAppsBtn?.apply {
                    mSkinAttr.apply(this,mSkinCore.skinDelegate)
                }
            }else {
                mSkinAttr.setAttr("icon_style_pip_media", R.drawable.icon_style_pip_media)
                pipAppsBtn?.apply {
                    mSkinAttr.apply(this,mSkinCore.skinDelegate)
                }
            }

        }
        // Overlay changes reskin the button only while the window is showing. Otherwise the window
        // observer's media icon stays.
        StyleModel.pipOverlayShowing.observe(viewLifecycleOwner){
            if (StyleModel.pipWindowShowing.value == true){
                if (it!!) {
                    mSkinAttr.setAttr("icon_style_pip_apps_expanded", R.drawable.icon_style_pip_apps_expanded)
                } else {
                    mSkinAttr.setAttr("icon_style_pip_apps", R.drawable.icon_style_pip_apps)
                }
                pipAppsBtn?.apply {
                    mSkinAttr.apply(this,mSkinCore.skinDelegate)
                }
            }
        }
        view.setOnLongClickListener {
            (requireActivity() as? MainActivity)?.startWallpaperActivity()
            true
        }
        // Registering the attribute with SkinCore lets a skin change reapply the button's current
        // drawable.
        pipAppsBtn?.apply {
            mSkinCore.addSkinAttr(this,mSkinAttr)
        }
        view.findViewById<View>(R.id.iv_all_app)?.setOnClickListener {
            (parentFragment as? IGoApps)?.gotoApps()
        }
        view.findViewById<View>(R.id.iv_bt)?.setOnClickListener {
            LauncherUtils.launchApp(requireContext(), "com.valdetra.bt")
        }
        view.findViewById<View>(R.id.iv_navi)?.setOnClickListener {
            AutoManager.requestInstance().mainController.navi()
        }
        view.findViewById<View>(R.id.iv_media)?.setOnClickListener {
            // The numeric ids are passed unchanged to launch.
            launch(589)
        }
        view.findViewById<View>(R.id.iv_setting)?.setOnClickListener {
            launch(557)
        }
        view.findViewById<View>(R.id.iv_volume)?.setOnClickListener {
            AutoManager.requestInstance().soundController?.volBarUi(true)
        }
        // Opening the list highlights the entry for the stored position and schedules an automatic
        // close. Closing it cancels any pending close. The transition animates the visibility flip
        // below.
        menuExpand?.setOnClickListener {
            val container = menuContainer ?: return@setOnClickListener
            val list = menuList ?: return@setOnClickListener
            TransitionManager.beginDelayedTransition(container, AutoTransition())
            if (list.visibility == View.VISIBLE) {
                handler.removeCallbacks(closeMenu)
            }else{
                val curMenu = list.getChildAt(appModel.menuPosition)
                selectMenu(curMenu)
                postCloseAction()
            }

            // The branch above read the state before this flip, so it acted on the old visibility.
            list.visibility = if (list.visibility == View.VISIBLE) View.GONE else View.VISIBLE
            mState.setMenuExpand(list.visibility == View.VISIBLE)
        }
        // Each menu entry stores its position, swaps the card and closes the list at once.
        // closeMenu clicks the expand button, which also cancels the timer.
        menuCar?.setOnClickListener {
            appModel.menuPosition = 0
            selectMenu(it)
            setupFunCard()
            closeMenu.run()
        }
        menuMedia?.setOnClickListener {
            appModel.menuPosition = 1
            selectMenu(it)
            setupFunCard()
            closeMenu.run()
        }

        // Both the volume and mute observers run the same runnable, so a change to either one
        // redraws from both values.
        soundModel.mCurrentVol.observe(viewLifecycleOwner){
            fixVolume.run()
        }

        soundModel.isMute.observe(viewLifecycleOwner){
            fixVolume.run()
        }
        // Only user drags reach the sound controller, so the setProgress call in fixVolume does
        // not send the volume back.
        volumeSeek?.setOnSeekBarChangeListener(object :  SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    AutoManager.requestInstance().soundController?.volume(progress)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }

        })
        // it!! throws on null. An active pip moves this fragment to resumed, and an inactive one
        // moves it back to started.
        PipState.activePipState.observe(viewLifecycleOwner){
            if (it!!){
                moveToResumedState()
            }else{
                moveToStartedState()
            }
        }
    }

    /**
     * Positions other than 0 and 1 leave both cards as they are.
     */
    private fun setupFunCard(){
        when(appModel.menuPosition){
            0->{
                adasLayout?.visibility=View.VISIBLE
                mediaLayout?.visibility=View.GONE
            }
            1->{
                adasLayout?.visibility=View.GONE
                mediaLayout?.visibility=View.VISIBLE
            }
        }
    }
    /**
     * Mute shows 0 without changing the stored volume, and a missing volume also shows 0. The bar
     * change is animated.
     */
    private val fixVolume = Runnable {
        val volume = soundModel.mCurrentVol.value ?: 0

        val ensureVolume = if (soundModel.isMute.value == true) {
            0
        } else{
            volume
        }
        tvVolume?.text = ensureVolume.toString()
        volumeSeek?.setProgress(ensureVolume,true)
    }

    /**
     * This collapses the list only when it is visible. If it runs while the list is hidden, the
     * same click opens the list.
     */
    private val closeMenu = Runnable {
        menuExpand?.callOnClick()
    }

    /**
     * Removing before posting means repeated opens leave one pending close, 3000 ms after the
     * latest one.
     */
    private fun postCloseAction() {
        handler.removeCallbacks(closeMenu)
        handler.postDelayed(closeMenu, 3000)
    }

    /**
     * Clears every entry first so exactly one child of the menu list is marked selected.
     */
    private fun selectMenu(view: View) {
        menuList?.children?.forEach {
            it.isSelected = false
        }
        view.isSelected = true
    }

    /**
     * Sends the id as the third argument of a command with the fixed leading values 0 and 133.
     */
    private fun launch(id: Int) {
        AutoManager.requestInstance().command(0, 133, id)
    }

}
