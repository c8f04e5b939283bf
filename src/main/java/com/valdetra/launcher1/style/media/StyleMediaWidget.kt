/*
 * Drives a media card that shows the current media app, the track title and artist, playback
 * progress and artwork, and offers buttons to switch media mode and to send previous, play/pause
 * and next commands. The launcher's MediaManager LiveData values fill in the display, each
 * observed against the view lifecycle. Transport buttons send commands through AutoManager only
 * while mainModel.appId equals bindId, and otherwise log and do nothing. Mode buttons turn a view
 * id into an app id and ask the main controller to open it. Before that, audio focus is requested
 * when the app being left is the bound media app.
 */
package com.valdetra.launcher1.style.media

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.media.AudioManager
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.valdetra.launcher.media.MediaApp
import com.valdetra.launcher1.R
import com.valdetra.launcher1.style.CardFragment
import com.valdetra.manger.AutoManager
import com.valdetra.utils.ActivityUtils
import com.valdetra.utils.BitmapUtils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import syu.utils.MediaManager

/**
 * Clicks on the four mode views come through onClick, and the transport, icon and expand views use
 * their own lambdas.
 */
class StyleMediaWidget : CardFragment(R.layout.auto_style_host_third),
    View.OnClickListener {
    /**
     * Created on first use, which needs the fragment attached because of requireContext, and may
     * be null.
     */
    private val mediaFocusManager: MediaManager? by lazy {
        MediaManager.createManager(requireContext(), "Media")
    }
    override fun onClick(v: View?) {
        val viewId = v?.id
        // Each mode view maps to a fixed app id. For example, tapping the music view gives 8, and
        // any other view gives null, so nothing happens.
        val appId: Int? = when (viewId) {
            R.id.style_media_mode_music-> 8
            R.id.style_media_mode_fm-> 7
            R.id.style_media_mode_radio-> 1
            R.id.style_media_mode_btav-> 3
            else->null
        }
        // Tapping the mode that is already current does nothing, so the app is not reopened.
        if (appId!=null && mainModel.appId.value!=appId) {
            //当前在媒体应用并且切换到非媒体应用,就要释放av
            if (mainModel.appId.value==bindId) {
                // Focus is requested for STREAM_MUSIC with AUDIOFOCUS_GAIN only when the current
                // app id is 10, before openAppId is called.
                mediaFocusManager?.requestAudioFocus(AudioManager.STREAM_MUSIC,AudioManager.AUDIOFOCUS_GAIN,mListener)
            }
            AutoManager.requestInstance().mainController.openAppId(appId)
        }
    }
    /**
     * Receives focus changes for the request made in onClick, and its body does nothing with them.
     */
    private val mListener=object :AudioManager.OnAudioFocusChangeListener{
        override fun onAudioFocusChange(focusChange: Int) {

        }
    }
    /**
     * Holds the latest value from mMediaApp so the icon click can open that app.
     */
    private  var mediaApp :MediaApp ?=null
    private var progressBar:ProgressBar?=null
    private var expand: ImageView? = null
    /**
     * Compared with mainModel.appId in onClick and in the transport buttons to tell whether the
     * media app is in front.
     */
    override val bindId: Int
        get() = 10

    companion object {
        val me = StyleMediaWidget()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        progressBar=view.findViewById(R.id.media_progress)
        // The FM view is hidden when online_enable is false, but it still gets the click listener
        // further down.
        if (!resources.getBoolean(R.bool.online_enable)) {
            view.findViewById<View>(R.id.style_media_mode_fm).visibility = View.GONE
        } else {
            view.findViewById<View>(R.id.style_media_mode_fm).visibility = View.VISIBLE
        }
        view.findViewById<View>(R.id.style_media_mode_music).setOnClickListener(this)
        view.findViewById<View>(R.id.style_media_mode_radio).setOnClickListener(this)
        view.findViewById<View>(R.id.style_media_mode_btav).setOnClickListener(this)
        view.findViewById<View>(R.id.style_media_mode_fm).setOnClickListener(this)
        view.findViewById<View>(R.id.media_prev).setOnClickListener {
            val id = mainModel.appId.value
            if (id == bindId) {
                // The three transport buttons send the same command and differ only in the last
                // argument: 0x58 for previous, 0x55 for play/pause and 0x57 for next.
                AutoManager.requestInstance().command(
                    0, 0x85, 0x58
                )
            }else{
                Log.i("StyleMediaWidget", "onViewCreated: media_prev ignore appId = $id")
            }
        }
        view.findViewById<View>(R.id.media_play_pause).setOnClickListener {
            val id = mainModel.appId.value
            if (id == bindId) {
                AutoManager.requestInstance().command(
                    0, 0x85, 0x55
                )
            }else{
                Log.i("StyleMediaWidget", "onViewCreated: media_play_pause ignore appId = $id")
            }
        }
        view.findViewById<View>(R.id.media_next).setOnClickListener {
            val id = mainModel.appId.value
            if (id == bindId) {
                AutoManager.requestInstance().command(
                    0, 0x85, 0x57
                )
            }else{
                Log.i("StyleMediaWidget", "onViewCreated: media_next ignore appId = $id")
            }
        }
        view.findViewById<ImageView>(R.id.media_icon).setOnClickListener {
            val app = mediaApp
            // The reported media app is opened only when it is set and isValid; otherwise the
            // com.valdetra.music intent goes to the com.valdetra.media package.
            if (app != null&& app.isValid) {
                ActivityUtils.startActivitySafely(
                    requireContext(), app.packageName
                )
            } else {
               val  intent = Intent("com.valdetra.music")
                intent.setPackage("com.valdetra.media")
                try {
                    // If no activity handles this intent, the exception is caught and the tap has
                    // no effect.
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                }
            }
        }
        com.valdetra.launcher.media.MediaManager.mId3.observe(viewLifecycleOwner) {
            Log.i("aking", "onViewCreated:mId3 = $it")
            // An empty title falls back to the mode_music_title string, and an empty artist falls
            // back to artist_unknown.
            view.findViewById<TextView>(R.id.media_title).text =it.title.ifEmpty {
                getString(R.string.mode_music_title)
            }
            view.findViewById<TextView>(R.id.media_artist).text = it.artist.ifEmpty {
                getText(R.string.artist_unknown)
            }
        }
        com.valdetra.launcher.media.MediaManager.mMediaApp.observe(viewLifecycleOwner) {
            Log.i("aking", "onViewCreated:mMediaApp = $it")
           mediaApp=it
            view.findViewById<TextView>(R.id.style_media_app_title)?.text=it.appTitle
            view.findViewById<ImageView>(R.id.style_media_app_icon).setImageDrawable(it.appIcon)
        }
        expand =view.findViewById<ImageView>(R.id.media_expand)
        expand?.setOnClickListener {
            // Only VISIBLE and GONE are swapped. A list that is INVISIBLE stays as it is.
            val lists =view.findViewById<View>(R.id.style_modes_list)
            if (lists.visibility==View.VISIBLE){
                lists.visibility=View.GONE
            }else if (lists.visibility==View.GONE){
                lists.visibility=View.VISIBLE
            }
        }
        com.valdetra.launcher.media.MediaManager.mPlayTime.observe(viewLifecycleOwner) {
            if (it.isValid){
                progressBar?.visibility=View.VISIBLE
                // Max is set before progress, so the new position is measured against the current
                // track's duration.
                progressBar?.max=it.duration.toInt()
                progressBar?.setProgress(it.currentTimeMs.toInt())
            }else{
                progressBar?.visibility=View.GONE
            }
        }
        com.valdetra.launcher.media.MediaManager.mIcon.observe(viewLifecycleOwner){
            if (it!=null) {
                // Converting the drawable and rounding it run on the IO dispatcher, and only the
                // final setImageBitmap goes back to Main.
                CoroutineScope(Dispatchers.IO) .launch{
                // The icon is square, with the width dimension used for both sides.
                val desiredWidth = resources.getDimension(R.dimen.style_media_widget_icon_size)
                val desiredHeight =desiredWidth
                val radius = resources.getDimension(R.dimen.auto_style_host_card_radius)
                val bitmap = BitmapUtils.filletBitmap(BitmapUtils.drawable2Bitmap(it),desiredWidth,desiredHeight,
                    radius)
                    CoroutineScope(Dispatchers.Main).launch {
                        view.findViewById<ImageView>(R.id.media_icon).setImageBitmap(bitmap)
                    }
                }

            }
            //兜底图标
            if (it == null){
                // The fallback drawable is looked up by name. If it is missing, the id is 0 and
                // the current icon stays as it is.
                val id =resources.getIdentifier("music_icon_00","drawable",requireContext().packageName)
                if (id>0){
                    val icon =resources.getDrawable(id,null)
                    val bitmap =BitmapUtils.drawable2Bitmap(icon)
                    val desiredWidth = resources.getDimension(R.dimen.style_media_widget_icon_size)
                    val desiredHeight =desiredWidth
                    val radius = resources.getDimension(R.dimen.auto_style_host_card_radius)
                    // Rounding is done on a copy made with createBitmap, not on the converted
                    // bitmap itself.
                    val bitmapResult = BitmapUtils.filletBitmap(Bitmap.createBitmap(bitmap),
                        desiredWidth,desiredHeight,
                        radius)
                    // The observer already runs on the main thread, and this posts the update to
                    // run after the current callback.
                    CoroutineScope(Dispatchers.Main).launch {
                        view.findViewById<ImageView>(R.id.media_icon).setImageBitmap(bitmapResult)
                    }
                }
            }
        }
        // While a call is active, the expand button stops taking clicks, so the modes list cannot
        // be toggled.
        bluetoothModel.isCalling.observe(viewLifecycleOwner){
            if (expand != null){
                expand?.isClickable=!it
            }
        }
    }

}
