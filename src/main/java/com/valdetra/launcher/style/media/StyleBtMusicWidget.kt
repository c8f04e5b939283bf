/*
 * Shows Bluetooth audio playback in a launcher card by binding title, artist, icon and transport
 * buttons in onViewCreated and mirroring bluetoothModel LiveData into the text views. The
 * transport buttons send commands through AutoManager, and tapping the icon opens the Bluetooth
 * audio activity. New icon bitmaps arrive through onUpdate only while the fragment is registered
 * with MusicRes, which happens on resume or unhide and is undone on pause or hide.
 */
package com.valdetra.launcher.style.media

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.valdetra.launcher.LauncherApplication
import com.valdetra.launcher.R
import com.valdetra.launcher.style.CardFragment
import com.valdetra.launcher.utils.MusicRes
import com.valdetra.manger.AutoManager

class StyleBtMusicWidget: CardFragment(R.layout.auto_style_host_media),
    LauncherApplication.UpdateIcon {
    /**
     * Views stay null until onViewCreated assigns them, so every later update goes through safe
     * calls.
     */
    var playView: ImageView? = null
    var mIcon: ImageView? = null
    var titleView: TextView? = null
    var artistView: TextView? = null

    override val bindId: Int get() {
        return 3
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        playView = view.findViewById(R.id.media_play_pause)
        titleView = view.findViewById(R.id.media_title)
        artistView = view.findViewById(R.id.media_artist)
        mIcon = view.findViewById(R.id.media_icon)
        view.findViewById<TextView>(R.id.style_media_type_name)?.let {
            it.text = getString(R.string.style_btav_name)
        }
        // Setting the package limits the com.valdetra.btav intent to com.valdetra.media, so no other app can
        // resolve it.
        mIcon?.setOnClickListener {
            Intent("com.valdetra.btav").let {
                it.setPackage("com.valdetra.media")
                startActivity(it)
            }
        }

        view.findViewById<View>(R.id.media_prev)?.setOnClickListener {
            // The three transport buttons send the same first two arguments and differ only in the
            // third value.
            AutoManager.requestInstance().command(
                0,
                133,
                88
            )
        }
        playView?.setOnClickListener {
            AutoManager.requestInstance().command(
                0,
                133,
                85
            )
        }
        view.findViewById<View>(R.id.media_next)?.setOnClickListener {
            AutoManager.requestInstance().command(
                0,
                133,
                87
            )
        }
        bluetoothModel.isMultiDevice.observe(viewLifecycleOwner) {
        }
        // When A2DP is disconnected the title shows the disconnection text; otherwise it shows the
        // current title, or title_unknown when that is null or empty.
        bluetoothModel.isA2dpConnected.observe(viewLifecycleOwner) {
            Log.e("Bt", "111 ======>>>StyleBtMusicWidget  isA2dpConnected: $it")
            val title = bluetoothModel.title.value ?: ""
            titleView?.text = if (!it) {
                getString(R.string.bluetooth_disconnection)
            } else {
                title.ifEmpty {
                    getString(R.string.title_unknown)
                }
            }
        }

        bluetoothModel.title.observe(viewLifecycleOwner) {
            // An empty title falls back to mode_btav_title here rather than title_unknown, so the
            // text shown depends on which of the two observers fired last.
            titleView?.text = if (!bluetoothModel.isAd2dpConnecting()) {
                getString(R.string.bluetooth_disconnection)
            } else {
                it.orEmpty().ifEmpty {
                    getString(R.string.mode_btav_title)
                }
            }
        }
        bluetoothModel.artist.observe(viewLifecycleOwner) {
            // Artist text ignores the connection state and falls back to artist_unknown when null
            // or empty.
            artistView?.text = it.orEmpty().ifEmpty {
                getString(R.string.artist_unknown)
            }
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Registration follows visibility, so a hidden card stops receiving icon updates.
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
     * Does nothing if the view has not been created yet.
     */
    override fun onUpdate(icon: Bitmap) {
        mIcon?.setImageBitmap(icon)
    }

}
