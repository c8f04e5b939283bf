/*
 * A card fragment that shows what is playing: title, artist, source app and a rounded cover icon,
 * with play/pause and next buttons that send commands through AutoManager. Track info, source app
 * and icon arrive from three shared observables observed with the view's lifecycle, so updates
 * stop when the view is destroyed. The latest source app is cached in mediaApp so the icon click
 * can launch it. A dropdown popup lets the user switch between four source apps; a choice requests
 * music audio focus and then asks the main controller to open that app.
 */
package com.valdetra.launcher.style.media

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.ColorDrawable
import android.media.AudioManager
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView

import androidx.lifecycle.lifecycleScope

import com.valdetra.launcher.R
import com.valdetra.launcher.media.MediaApp
import com.valdetra.launcher.media.MediaManager.Companion.mIcon
import com.valdetra.launcher.media.MediaManager.Companion.mId3
import com.valdetra.launcher.media.MediaManager.Companion.mMediaApp
import com.valdetra.launcher.style.CardFragment
import com.valdetra.manger.AutoManager
import com.valdetra.utils.ActivityUtils
import com.valdetra.utils.BitmapUtils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import syu.utils.MediaManager

class StyleMediaWidget : CardFragment(
    R.layout.auto_style_host_third
), View.OnClickListener {

    private var mediaPopupWindow: PopupWindow? = null
    private var mediaCheckShowBtn: ImageView? = null
    private var btnCheckMusic: View? = null
    private var btnCheckRadio: View? = null
    private var btnCheckBtav: View? = null
    private var btnCheckOnline: View? = null

    /**
     * Null until mMediaApp first emits; until then the icon click falls back to the fixed intent.
     */
    private var mediaApp: MediaApp? = null

    /**
     * The icon conversion still running; the next icon cancels it, so it never overwrites a newer
     * one.
     */
    private var iconJob: Job? = null

    /**
     * Built on first access, which only happens from onClick, so requireContext() runs while the
     * fragment is attached.
     */
    private val mediaFocusManager: MediaManager? by lazy {
        MediaManager.createManager(
            requireContext(),
            "Media"
        )
    }

    /**
     * Focus changes are received but ignored.
     */
    private val mListener = AudioManager.OnAudioFocusChangeListener { _ -> }

    override val bindId: Int = 10

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The placeholder stays until an update carries a non-empty artist, because empty values
        // are skipped below.
        view.findViewById<TextView>(R.id.media_artist)?.text =
            getString(R.string.artist_unknown)

        view.findViewById<View>(R.id.media_play_pause).setOnClickListener {
            AutoManager.requestInstance().command(0, 0x85, 85)
        }
        view.findViewById<View>(R.id.media_next).setOnClickListener {
            AutoManager.requestInstance().command(0, 0x85, 87)
        }

        mediaCheckShowBtn = view.findViewById(R.id.media_check_show_btn)

        // Inflated with no parent, so the popup's own width and height below decide its size.
        val popupMusicView = layoutInflater.inflate(R.layout.media_check_popup_view, null)
        mediaPopupWindow =
            PopupWindow(popupMusicView).also { popupWindow ->
                popupWindow.width = ViewGroup.LayoutParams.WRAP_CONTENT
                popupWindow.height = ViewGroup.LayoutParams.WRAP_CONTENT
                // A focusable popup takes touch and key input, so the back key dismisses it.
                popupWindow.isFocusable = true
                popupWindow.isOutsideTouchable
                popupWindow.setBackgroundDrawable(ColorDrawable(0))
                popupWindow.setOnDismissListener {
                    mediaPopupWindow?.dismiss()
                }
                btnCheckMusic = popupMusicView?.findViewById(R.id.btn_check_music)
                btnCheckRadio = popupMusicView?.findViewById(R.id.btn_check_radio)
                btnCheckBtav = popupMusicView?.findViewById(R.id.btn_check_btav)
                btnCheckOnline = popupMusicView?.findViewById(R.id.btn_check_online)
            }

        // The four choices share onClick, which tells them apart by view id.
        btnCheckMusic?.setOnClickListener(this)
        btnCheckRadio?.setOnClickListener(this)
        btnCheckBtav?.setOnClickListener(this)
        btnCheckOnline?.setOnClickListener(this)

        mediaCheckShowBtn?.setOnClickListener {
            // The offsets are pixels relative to the anchor's bottom-left corner, so the popup
            // opens 80 px to the left of the button.
            mediaPopupWindow?.showAsDropDown(mediaCheckShowBtn, -80, 0)
        }

        view.findViewById<ImageView>(R.id.media_icon).setOnClickListener {
            // A valid cached app is launched by package name. Otherwise an explicit intent is
            // built from a fixed action and a fixed package.
            if (mediaApp?.isValid() == true) {
                ActivityUtils.startActivitySafely(requireContext(), mediaApp!!.packageName)
            } else {
                val intent = Intent("com.valdetra.music")
                intent.setPackage("com.valdetra.media")
                ActivityUtils.startActivitySafely(requireContext(), intent)
            }
        }

        // Empty fields keep the previous text, so a track with a title but no artist shows the new
        // title next to the last artist.
        mId3.observe(viewLifecycleOwner) {
            if (it.title.isNotEmpty()) {
                view.findViewById<TextView>(R.id.media_title)?.text = it.title
            }
            if (it.artist.isNotEmpty()) {
                view.findViewById<TextView>(R.id.media_artist)?.text = it.artist
            }
        }

        // Every emission also reveals the title and icon views, which may start out hidden in the
        // layout.
        mMediaApp.observe(viewLifecycleOwner) {
            mediaApp = it
            view.findViewById<TextView>(R.id.style_media_app_title)?.also { v ->
                v.visibility = View.VISIBLE
                v.text = it.appTitle
            }
            view.findViewById<ImageView>(R.id.style_media_app_icon)?.also { v ->
                v.visibility = View.VISIBLE
                v.setImageDrawable(it.appIcon)
            }
        }
        // The running conversion is cancelled for every new value, null included, so a slow
        // earlier icon cannot replace the default set for a null one.
        mIcon.observe(viewLifecycleOwner) { drawable ->
            iconJob?.cancel()
            if (drawable != null) {
                // The sizes are read here, while the fragment is attached. Converting and rounding
                // the bitmap runs on the IO dispatcher in the view's scope, and the result is set
                // on Main because the ImageView may only be touched there.
                val iconSize =
                    resources.getDimension(R.dimen.style_media_widget_icon_size)
                val iconRadius =
                    resources.getDimension(R.dimen.auto_style_host_card_radius)
                iconJob = viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
                    val radiusBitmap = BitmapUtils.filletBitmap(
                        BitmapUtils.drawable2Bitmap(drawable),
                        iconSize,
                        iconSize,
                        iconRadius
                    )
                    withContext(Dispatchers.Main) {
                        view.findViewById<ImageView>(R.id.media_icon)
                            .setImageBitmap(radiusBitmap)
                    }
                }
            }

            // 无图标时使用默认图标
            if (drawable == null) {
                // getIdentifier returns 0 when no such drawable exists, so the check below skips
                // the default icon instead of failing.
                val imgId = resources.getIdentifier(
                    "music_icon_00",
                    "drawable",
                    requireContext().packageName
                )
                if (imgId > 0) {
                    // This branch decodes and rounds on the observer's main thread, unlike the IO
                    // path above.
                    var rBitmap =
                        BitmapUtils.drawable2Bitmap(resources.getDrawable(imgId, null))
                    val iconSize =
                        resources.getDimension(R.dimen.style_media_widget_icon_size)
                    val iconRadius =
                        resources.getDimension(R.dimen.auto_style_host_card_radius)
                    rBitmap = Bitmap.createBitmap(rBitmap)
                    rBitmap = BitmapUtils.filletBitmap(
                        rBitmap,
                        iconSize, iconSize, iconRadius
                    )
                    CoroutineScope(Dispatchers.Main).launch {
                        view.findViewById<ImageView>(R.id.media_icon)
                            .setImageBitmap(rBitmap)
                    }
                }
            }
        }
    }

    override fun onClick(v: View?) {
        // An unrecognised view maps to 0, which the check below treats as no choice.
        val appId = when (v?.id) {
            R.id.btn_check_music -> {
                8 // AppMusic
            }

            R.id.btn_check_radio -> {
                1 // AppRadio
            }

            R.id.btn_check_btav -> {
                3 // AppBtAv
            }

            R.id.btn_check_online -> {
                7 // AppOnline
            }

            else -> {
                0
            }
        }
        if (appId > 0) {
            // 当前已是该应用时不重复打开
            if (appId != mainModel.appId.value) {
                // Focus is requested before openAppId, so the new source starts with music focus
                // held.
                mediaFocusManager?.requestAudioFocus(
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN,
                    mListener
                )
                AutoManager.requestInstance().mainController.openAppId(appId)
            }
            // The popup closes after any of the four choices, whether or not an app was opened.
            mediaPopupWindow?.dismiss()
        }

    }
}
