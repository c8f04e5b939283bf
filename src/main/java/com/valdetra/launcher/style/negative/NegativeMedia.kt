/*
 * Binds a media widget fragment to the shared MediaManager live data, with one observer per source
 * tied to the view lifecycle: track title and artist, the source app, playback time and artwork.
 * The transport buttons send key codes through AutoManager. Tapping the artwork launches the
 * package of the last reported media app. Artwork is scaled and rounded to a fixed square before
 * it is shown, and a named drawable is used when no artwork is reported.
 */
package com.valdetra.launcher.style.negative

import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.valdetra.launcher.media.MediaManager
import com.valdetra.launcher.media.MediaApp
import com.valdetra.launcher.R
import com.valdetra.manger.AutoManager
import com.valdetra.utils.ActivityUtils
import com.valdetra.utils.BitmapUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import syu.base.BaseFragment

class NegativeMedia : BaseFragment(R.layout.style_negative_media) {

    private var mTitle: TextView? = null
    private var mArtist: TextView? = null
    private var progressBar: ProgressBar? = null

    /**
     * Set by the mMediaApp observer and null until its first emission, so tapping the artwork
     * before then does nothing.
     */
    private var mediaApp: MediaApp? = null

    companion object {
        /**
         * A single instance is created with the class and shared by every caller that reads me.
         */
        val me = NegativeMedia()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        progressBar = view.findViewById(R.id.media_progress)
        mTitle = view.findViewById(R.id.media_title)
        mArtist = view.findViewById(R.id.media_artist)

        // 88, 85, 87: media previous, play/pause and next key codes
        view.findViewById<View>(R.id.media_prev).setOnClickListener {
            AutoManager.requestInstance().command(0, 133, 88)
        }
        view.findViewById<View>(R.id.media_play_pause).setOnClickListener {
            AutoManager.requestInstance().command(0, 133, 85)
        }
        view.findViewById<View>(R.id.media_next).setOnClickListener {
            AutoManager.requestInstance().command(0, 133, 87)
        }

        view.findViewById<ImageView>(R.id.media_icon).setOnClickListener {
            mediaApp?.let { app ->
                ActivityUtils.startActivitySafely(requireContext(), app.packageName)
            }
        }

        MediaManager.mId3.observe(viewLifecycleOwner) {
            mTitle?.text = it.title
            mArtist?.text = it.artist
        }

        MediaManager.mMediaApp.observe(viewLifecycleOwner) {
            mediaApp = it
            // This icon is made visible here and nothing in this fragment hides it again.
            view.findViewById<ImageView>(R.id.style_media_app_icon).apply {
                visibility = View.VISIBLE
                setImageDrawable(it.appIcon)
            }
        }

        MediaManager.mPlayTime.observe(viewLifecycleOwner) { time ->
            if (time.isValid) {
                // Progress is counted in milliseconds, with the duration as max and the current
                // position as progress, both narrowed to Int.
                progressBar?.let {
                    it.visibility = View.VISIBLE
                    it.max = time.duration.toInt()
                    it.progress = time.currentTimeMs.toInt()
                }

                // Integer division gives whole seconds, so 125400 ms becomes 125 s and shows as
                // 02:05. Minutes are not wrapped at 60, so 3725 s shows as 62:05.
                val current = time.currentTimeMs.toInt() / 1000
                val total = time.duration.toInt() / 1000

                (requireView().findViewById<View>(R.id.media_play_time) as? TextView)?.let {
                    it.visibility = View.VISIBLE
                    it.text = "%02d:%02d".format(current / 60, current % 60)
                }
                (requireView().findViewById<View>(R.id.media_play_remine) as? TextView)?.let {
                    it.visibility = View.VISIBLE
                    it.text = "%02d:%02d".format(total / 60, total % 60)
                }
            } else {
                // When the time is not valid, the progress bar and both time labels are hidden
                // together.
                progressBar?.visibility = View.GONE
                (requireView().findViewById<View>(R.id.media_play_time) as? TextView)?.let {
                    it.visibility = View.GONE
                }
                (requireView().findViewById<View>(R.id.media_play_remine) as? TextView)?.let {
                    it.visibility = View.GONE
                }
            }
        }

        MediaManager.mIcon.observe(viewLifecycleOwner) { drawable ->
            drawable?.let {
                // Conversion and rounding run on the IO dispatcher, and only setting the bitmap is
                // posted back to the main thread.
                CoroutineScope(Dispatchers.IO).launch {
                    val size = resources.getDimension(R.dimen.style_media_widget_icon_size)
                    val round = resources.getDimension(R.dimen.auto_style_host_card_radius)

                    val bitmap = BitmapUtils.drawable2Bitmap(drawable)
                    // The output is a size by size bitmap with corners of radius round, both read
                    // from dimension resources.
                    val output = BitmapUtils.filletBitmap(bitmap, size, size, round)

                    CoroutineScope(Dispatchers.Main).launch {
                        view.findViewById<ImageView>(R.id.media_icon).setImageBitmap(output)
                    }
                }
            }
            if (drawable == null) {
                // getIdentifier returns 0 when this package has no drawable of that name, and in
                // that case the previous artwork stays in place.
                val resource = resources.getIdentifier(
                    "music_icon_00", "drawable", requireContext().packageName
                )
                if (resource > 0) {
                    // Unlike the branch above, this fallback converts on the calling thread and
                    // posts only the final setImageBitmap to Main.
                    val drawable = resources.getDrawable(resource, null)
                    val bitmap = BitmapUtils.drawable2Bitmap(drawable)
                    val size = resources.getDimension(R.dimen.style_media_widget_icon_size)
                    val round = resources.getDimension(R.dimen.auto_style_host_card_radius)
                    val bitmap2 = Bitmap.createBitmap(bitmap)
                    val output = BitmapUtils.filletBitmap(bitmap2, size, size, round)
                    CoroutineScope(Dispatchers.Main).launch {
                        view.findViewById<ImageView>(R.id.media_icon).setImageBitmap(output)
                    }

                }
            }
        }
    }
}
