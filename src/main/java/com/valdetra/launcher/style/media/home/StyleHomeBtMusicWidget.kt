/*
 * A home-screen card that mirrors Bluetooth audio playback: title, artist, progress, elapsed and
 * total time, plus previous, play-pause and next buttons. onViewCreated looks up the views, wires
 * the buttons to AutoManager commands and the icon to an activity launch, and observes
 * bluetoothModel LiveData with viewLifecycleOwner, so updates stop once the view is destroyed. The
 * seek bar is display only, and its progress comes from the playTime observer. The icon bitmap
 * arrives through onUpdate from MusicRes. The card adds itself as a MusicRes handler in onResume
 * and when shown, and removes itself in onPause and when hidden.
 */
package com.valdetra.launcher.style.media.home

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import androidx.lifecycle.Observer

import com.valdetra.launcher.LauncherApplication
import com.valdetra.launcher.R
import com.valdetra.launcher.style.CardFragment
import com.valdetra.launcher.utils.MusicRes
import com.valdetra.manger.AutoManager

class StyleHomeBtMusicWidget : CardFragment(R.layout.auto_style_home_media), LauncherApplication.UpdateIcon {
    var artistView: TextView? = null
    private var playTimeView: TextView? = null
    private var totalTimeView: TextView? = null
    private var mSeekBar: SeekBar? = null
    var playView: ImageView? = null
    var titleView: TextView? = null
    var mIcon: ImageView? = null
    override fun getBindId(): Int = 3
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        playView = view.findViewById(R.id.media_play_pause)
        titleView = view.findViewById(R.id.media_title)
        artistView = view.findViewById(R.id.media_artist)
        mSeekBar = view.findViewById(R.id.media_progress)
        mIcon = view.findViewById(R.id.media_icon)
        playTimeView = view.findViewById(R.id.media_play_time)
        totalTimeView = view.findViewById(R.id.media_play_remine)
        mIcon?.setOnClickListener {
            // The intent names both an action and a package, so only an activity in that package
            // that handles the action can open.
            val intent = Intent("com.valdetra.btav")
            intent.setPackage("com.valdetra.media")
            startActivity(intent)
        }
        // Disabling the bar and removing its thumb stops the user from dragging it.
        mSeekBar?.setEnabled(false)
        mSeekBar?.setThumb(null)
        // forward media key codes (previous / play-pause / next)
        view.findViewById<View>(R.id.media_prev)
            .setOnClickListener { AutoManager.requestInstance().command(0, 133, 88) }
        playView?.setOnClickListener { AutoManager.requestInstance().command(0, 133, 85) }
        view.findViewById<View>(R.id.media_next)
            .setOnClickListener { AutoManager.requestInstance().command(0, 133, 87) }

        bluetoothModel.isMultiDevice.observe(viewLifecycleOwner, Observer<Boolean> { })

        // On a connection change, a connected device with a null or empty title shows the
        // unknown-title text. When disconnected, the disconnection text is shown whatever the
        // title is.
        bluetoothModel.isA2dpConnected.observe(viewLifecycleOwner, Observer<Boolean> { isConnected ->
            Log.e("Bt", "111 ======>>>StyleBtMusicWidget  isA2dpConnected: $isConnected")
            val text: String? = bluetoothModel.title.value
            titleView?.setText(
                if (isConnected) if (text == null || text.length == 0) getString(R.string.title_unknown) else text else getString(
                    R.string.bluetooth_disconnection
                )
            )
        })
        // This observer checks isAd2dpConnecting rather than isA2dpConnected and falls back to
        // mode_btav_title. So the text shown for an empty title depends on which of the two
        // observers fired last.
        bluetoothModel.title.observe(viewLifecycleOwner, Observer<String> { title ->
            titleView?.setText(if (bluetoothModel.isAd2dpConnecting) if (title == null) getString(R.string.mode_btav_title) else if (title.length == 0) getString(R.string.mode_btav_title) else title else getString(R.string.bluetooth_disconnection))
        })
        // A null or empty artist shows the unknown-artist text.
        bluetoothModel.artist.observe(viewLifecycleOwner, Observer<String> { artist ->
            artistView?.setText(
                if (artist == null) getString(R.string.artist_unknown) else if (artist.length == 0) getString(
                    R.string.artist_unknown
                ) else artist
            )
        })
        // The bar's max always follows the total. A total of zero or less resets both time labels
        // to "00:00", but the bar's progress is left as it was.
        bluetoothModel.totalTime.observe(viewLifecycleOwner, Observer<Int> { total ->
            mSeekBar?.setMax(total)
            if (total <= 0) {
                playTimeView?.setText("00:00")
                totalTimeView?.setText("00:00")
            }
        })
        bluetoothModel.playTime.observe(viewLifecycleOwner, Observer<Int> { playTime ->
            val max: Int? = bluetoothModel.totalTime.value
            // Nothing updates before a total arrives, and positions past the total are dropped. For
            // example, 125000 ms of 240000 ms shows "02:05" and "04:00".
            if (max != null && max >= playTime) {
                mSeekBar?.setProgress(playTime)
                // Integer division truncates to whole seconds, so 125999 ms also shows "02:05".
                // Minutes are not wrapped into hours, so 3600 s shows "60:00".
                val totalTime = max / 1000
                val currentTime = playTime / 1000
                playTimeView?.setText(String.format("%02d:%02d", currentTime / 60, currentTime % 60))
                totalTimeView?.setText(String.format("%02d:%02d", totalTime / 60, totalTime % 60))
            }

        })

    }

    /**
     * Hiding the card stops icon updates, and showing it again resumes them, matching onPause and
     * onResume.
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
     * Before onViewCreated has run, mIcon is null, so an update does nothing.
     */
    override fun onUpdate(icon: Bitmap) {
        mIcon?.setImageBitmap(icon)
    }
}
