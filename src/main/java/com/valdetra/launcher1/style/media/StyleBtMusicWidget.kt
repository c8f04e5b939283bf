/*
 * Shows a card for Bluetooth audio playback with title, artist, progress and an app icon, driven
 * by LiveData from bluetoothModel. The prev, play/pause and next buttons call AutoManager.command
 * with fixed arguments, and tapping the icon tries to open a media activity. The icon bitmap is
 * pushed in through MusicRes only while this fragment is registered there. Registration is added
 * in onResume and removed in onPause, and it also follows hide and show; onUpdate applies each
 * pushed bitmap.
 */
package com.valdetra.launcher1.style.media

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import com.valdetra.launcher1.LauncherApplication
import com.valdetra.launcher1.R
import com.valdetra.launcher1.style.CardFragment
import com.valdetra.launcher1.style.StyleModel
import com.valdetra.launcher1.utils.MusicRes
import com.valdetra.manger.AutoManager

class StyleBtMusicWidget : CardFragment(R.layout.auto_style_host_media),
    LauncherApplication.UpdateIcon {
    var playView: ImageView? = null

    var mIcon: ImageView? = null
    var titleView: TextView? = null
    var artistView: TextView? = null
    private var mSeekBar: SeekBar? = null
    private var expand: ImageView? = null
    override val bindId: Int get() = 3

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        playView = view.findViewById(R.id.media_play_pause)
        titleView = view.findViewById(R.id.media_title)
        artistView = view.findViewById(R.id.media_artist)
        mSeekBar = view.findViewById(R.id.media_progress)
        mIcon = view.findViewById(R.id.media_icon)
        expand = view.findViewById(R.id.media_expand)
        view.findViewById<ImageView>(R.id.style_media_app_icon)?.setImageResource(R.drawable.style_media_expand_btav_p)
        // postValue delivers false to pipWindowShowing on the main thread later, not at once.
        expand?.setOnClickListener {
            StyleModel.pipWindowShowing.postValue(false)
        }
        // The intent is limited to one package; if no activity there handles the action, the
        // exception is swallowed and the tap does nothing.
        mIcon?.setOnClickListener {
            val intent = Intent("com.valdetra.btav")
            intent.setPackage("com.valdetra.media")
            try {
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
            }
        }
        // The bar only displays playTime against totalTime; it takes no drag input.
        mSeekBar?.isEnabled = false
        // All three transport buttons send the same first two arguments and differ only in the
        // last.
        view.findViewById<View>(R.id.media_prev).setOnClickListener {
            AutoManager.requestInstance().command(0, 133, 88)
        }
        playView?.setOnClickListener {
            AutoManager.requestInstance().command(0, 133, 85)
        }
        view.findViewById<View>(R.id.media_next).setOnClickListener {
            AutoManager.requestInstance().command(0, 133, 87)
        }
        bluetoothModel.isMultiDevice.observe(viewLifecycleOwner) {

        }
        // A connection change redraws the title from the latest title value: disconnected shows
        // the disconnection text, and a connected null or empty title shows title_unknown.
        bluetoothModel.isA2dpConnected.observe(viewLifecycleOwner) {
            Log.e("Bt", "111 ======>>>StyleBtMusicWidget " + " isA2dpConnected: $it")
            val title = bluetoothModel.title.value
            titleView?.also { textView ->
                textView.text = if (!it) {
                    getString(R.string.bluetooth_disconnection)
                } else {
                    if (title.isNullOrEmpty()) {
                        getString(R.string.title_unknown)
                    } else {
                        title
                    }
                }
            }

        }


        // This path checks isAd2dpConnecting() and falls back to mode_btav_title for an empty
        // title, so the placeholder shown depends on which of the two observers fired last.
        bluetoothModel.title.observe(viewLifecycleOwner) {
            titleView?.also { textView ->

                textView.text = if (!bluetoothModel.isAd2dpConnecting()) {
                    getString(R.string.bluetooth_disconnection)
                } else {
                    if (it.isNullOrEmpty()) {
                        getString(R.string.mode_btav_title)
                    } else {
                        it
                    }
                }

            }
        }

        bluetoothModel.artist.observe(viewLifecycleOwner) {
            artistView?.text = if (it.isNullOrEmpty()) {
                getString(R.string.artist_unknown)
            } else {
                it
            }
        }

        bluetoothModel.totalTime.observe(viewLifecycleOwner) {
            mSeekBar?.max = it
        }
        // A missing totalTime counts as 0, so only playTime 0 passes then; with total 200,
        // playTime 150 is shown and 250 is skipped, keeping the previous progress.
        bluetoothModel.playTime.observe(viewLifecycleOwner) {
            if ((bluetoothModel.totalTime.value ?: 0) >= it) {
                mSeekBar?.progress = it
            }
        }

        // setOnClickListener above already made expand clickable; this observer runs later, so it
        // can turn clicks off during a call.
        bluetoothModel.isCalling.observe(viewLifecycleOwner) {
            expand?.isClickable = !it
        }
    }


    /**
     * Hiding with show/hide does not pause the fragment, so icon updates are removed here while
     * hidden and added back when shown.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            MusicRes.require().removeUpdateBtAvIconHandler(this)
        } else {
            MusicRes.require().addUpdateBtAvIconHandler(this)
        }
    }

    override fun onResume() {
        MusicRes.require().addUpdateBtAvIconHandler(this)
        super.onResume()
    }

    override fun onPause() {
        MusicRes.require().removeUpdateBtAvIconHandler(this)
        super.onPause()
    }

    /**
     * MusicRes calls this only while the fragment is registered; a view that is not found leaves
     * mIcon null and the bitmap is dropped.
     */
    override fun onUpdate(icon: Bitmap) {
        mIcon?.setImageBitmap(icon)
    }


}
