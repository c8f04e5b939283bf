/*
 * Fills a larger media widget with track title, artist, source app name and icon, plus rounded
 * artwork over a blurred backdrop, all fed by MediaManager streams. Three buttons send transport
 * commands through AutoManager. Artwork processing runs on an IO coroutine scoped to the view
 * lifecycle, and the results are posted back to the main thread.
 */
package com.valdetra.launcher1.media

import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.valdetra.launcher.media.MediaManager
import com.valdetra.launcher1.R
import com.valdetra.manger.AutoManager
import com.valdetra.utils.BitmapUtils
import com.vanniktech.blurhash.BlurHash
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MediaWidget : Fragment(R.layout.media_controller) {
    companion object {
        /**
         * A single shared instance, created when the companion is first used.
         */
        val me = MediaWidget()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Media key codes: previous, play/pause, next
        view.findViewById<View>(R.id.media_prev).setOnClickListener {
            AutoManager.requestInstance().command(0, 0x85, 0x58)
        }
        view.findViewById<View>(R.id.media_play_pause).setOnClickListener {
            AutoManager.requestInstance().command(0, 0x85, 0x55)
        }
        view.findViewById<View>(R.id.media_next).setOnClickListener {
            AutoManager.requestInstance().command(0, 0x85, 0x57)
        }
        // No play state is read here, so the play/pause button keeps whatever image the layout
        // gives it.
        MediaManager.mId3.observe(viewLifecycleOwner) {
            view.findViewById<TextView>(R.id.media_title).text = it.title
            view.findViewById<TextView>(R.id.media_artist).text = it.artist
        }
        // Each emission replaces the app name and icon together.
        MediaManager.mMediaApp.observe(viewLifecycleOwner) {
            view.findViewById<TextView>(R.id.app_title).text = it.appTitle
            view.findViewById<ImageView>(R.id.app_icon).setImageDrawable(it.appIcon)
        }
        MediaManager.mIcon.observe(viewLifecycleOwner) { icon ->
            if (icon != null) {
                viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
                    // A dimension of 120 pixels gives a 120 by 120 rounded bitmap.
                    val width = resources.getDimension(R.dimen.style_media_widget_icon_size)
                    val height = resources.getDimension(R.dimen.style_media_widget_icon_size)
                    val radius =
                        resources.getDimension(R.dimen.auto_style_host_card_radius)

                    val fileterIcon = BitmapUtils.filletBitmap(
                        BitmapUtils.drawable2Bitmap(icon),
                        width, height, radius
                    )

                    // 5 by 5 components keep only coarse colour regions, so the decoded backdrop
                    // is a smooth blur.
                    val hash = BlurHash.encode(fileterIcon, 5, 5)
                    val blur = BlurHash.decode(
                        hash,
                        icon.intrinsicWidth,
                        icon.intrinsicHeight,
                        0.5F,
                        true
                    )

                    launch(Dispatchers.Main) {
                        view.findViewById<ImageView>(R.id.media_icon).setImageBitmap(fileterIcon)
                        // The blur fills the whole fragment root, behind the rounded artwork.
                        requireView().setBackgroundDrawable(BitmapDrawable(blur))
                    }
                }
            }
        }
    }
}
