/*
 * Drives a compact media bar that shows the current track from MediaManager and sends transport
 * commands through AutoManager. onViewCreated hides the progress and time views, sets a default
 * artwork, wires three buttons, then observes three MediaManager streams. Artwork is rounded and
 * blurred on an IO coroutine, and only the view updates run on the main thread.
 */
package com.valdetra.launcher1.media

import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.valdetra.launcher.media.MediaManager
import com.valdetra.launcher1.R
import com.valdetra.manger.AutoManager
import com.valdetra.utils.BitmapUtils
import com.vanniktech.blurhash.BlurHash
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import syu.base.BaseFragment

class MediaController : BaseFragment(R.layout.media_ctrl_bar) {

    companion object {
        /**
         * One instance, created on first access to the companion and kept for the life of the
         * process.
         */
        val me = MediaController()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.play_progress_bar).visibility = View.GONE
        view.findViewById<View>(R.id.play_time).visibility = View.GONE
        view.findViewById<ImageView>(R.id.media_icon).setImageResource(R.drawable.media_def_icon)
        // Media key codes: previous, play/pause, next
        view.findViewById<View>(R.id.media_ctrl_prev).setOnClickListener {
            AutoManager.requestInstance().command(0, 0x85, 0x58)
        }
        view.findViewById<View>(R.id.media_ctrl_play_pause).setOnClickListener {
            AutoManager.requestInstance().command(0, 0x85, 0x55)
        }
        view.findViewById<View>(R.id.media_ctrl_next).setOnClickListener {
            AutoManager.requestInstance().command(0, 0x85, 0x57)
        }
        // Observers bound to viewLifecycleOwner stop when the view is destroyed and are attached
        // again on each onViewCreated. Any playState other than 3 shows the play icon.
        MediaManager.mId3.observe(viewLifecycleOwner) {
            view.findViewById<TextView>(R.id.media_title).text = it.title
            view.findViewById<TextView>(R.id.media_artist).text = it.artist
            // play state 3 means playing
            view.findViewById<ImageView>(R.id.media_ctrl_play_pause).setImageResource(if (it.playState == 3) R.drawable.music_ctr_pause else R.drawable.music_ctr_play)
        }
        MediaManager.mMediaApp.observe(viewLifecycleOwner) {
            view.findViewById<ImageView>(R.id.media_app_icon).setImageDrawable(it.appIcon)
        }
        MediaManager.mIcon.observe(viewLifecycleOwner) { icon ->
            if (icon != null) {
                viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
                    // Width and height read the same dimension, so the rounded artwork is always
                    // square.
                    val width = resources.getDimension(R.dimen.style_media_widget_icon_size)
                    val height = resources.getDimension(R.dimen.style_media_widget_icon_size)
                    val radius =
                        resources.getDimension(R.dimen.auto_style_host_card_radius)

                    val fileterIcon = BitmapUtils.filletBitmap(
                        BitmapUtils.drawable2Bitmap(icon),
                        width, height, radius
                    )

                    // Decoding uses the source drawable's intrinsic size, not the rounded size, so
                    // a 512 by 512 icon yields a 512 by 512 blurred backdrop; punch 0.5 softens
                    // its contrast.
                    val hash = BlurHash.encode(fileterIcon, 5, 5)
                    val blur = BlurHash.decode(
                        hash,
                        icon.intrinsicWidth,
                        icon.intrinsicHeight,
                        0.5F,
                        true
                    )
                    // Views may only be changed on the main thread, so the finished bitmaps are
                    // handed back to it.
                    launch(Dispatchers.Main) {
                        view.findViewById<ImageView>(R.id.media_icon).setImageBitmap(fileterIcon)
                        requireView().setBackgroundDrawable(BitmapDrawable(blur))
                    }
                }
            }
        }
    }
}
