/*
 * Shows the current music track with title, artist, cover, play/pause icon, a progress bar and two
 * time labels. onViewCreated finds the views and builds a MediaPresenter for the music service and
 * its play, next and previous buttons. onResume registers this fragment for play-state and
 * progress callbacks, and onPause removes it. State callbacks refresh the texts, icon, cover and
 * bar range, and progress callbacks move the bar and rewrite the time labels.
 */
package com.valdetra.launcher.style.negative

import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import com.valdetra.launcher.R
import com.valdetra.launcher.utils.MusicRes
import com.valdetra.media.MediaFiles
import com.valdetra.media.entities.MediaSource
import com.valdetra.media.service.MediaPresenter

import syu.base.BaseFragment

class NegativeMusic : BaseFragment(R.layout.style_negative_media),
    MediaPresenter.OnPlayStateChangedListener,
    MediaPresenter.OnPlayProgressChangedListener {

    private var mediaPresenter: MediaPresenter? = null

    private var mSeekBar: SeekBar? = null
    var playView: ImageView? = null
    var titleView: TextView? = null
    var artistView: TextView? = null
    var mIcon: ImageView? = null
    private var playTimeTv: TextView? = null
    private var remineTimeTv: TextView? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        playView = view.findViewById(R.id.media_play_pause)
        titleView = view.findViewById(R.id.media_title)
        artistView = view.findViewById(R.id.media_artist)
        mSeekBar = view.findViewById(R.id.media_progress)
        mIcon = view.findViewById(R.id.media_icon)
        playTimeTv = view.findViewById(R.id.media_play_time)
        remineTimeTv = view.findViewById(R.id.media_play_remine)

        mIcon?.setOnClickListener {
            val intent = Intent("com.valdetra.music")
            intent.`package` = "com.valdetra.media"
            startActivity(intent)
        }

        // The bar is display-only, so its position comes only from progress callbacks and never
        // from dragging.
        mSeekBar?.isEnabled = false

        // requireView() is the view passed in here, so the presenter gets the same play/pause
        // ImageView held in playView.
        mediaPresenter = MediaPresenter(
            requireContext(), "com.valdetra.media.music.MusicService",
            requireView().findViewById(R.id.media_play_pause),
            requireView().findViewById(R.id.media_next),
            requireView().findViewById(R.id.media_prev),
        )
    }

    override fun onResume() {
        mediaPresenter?.registerOnPlayStateChangedListener(this)
        mediaPresenter?.registerOnPlayProgressChangedListener(this)
        super.onResume()
    }

    override fun onPause() {
        mediaPresenter?.unregisterOnPlayStateChangedListener(this)
        mediaPresenter?.unregisterOnPlayProgressChangedListener(this)
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onChanged(isPlaying: Boolean, song: MediaSource?) {
        Log.e("Qin", "onChanged ---------------${isPlaying}  $song")
        // Without a song the range falls back to 100_000, in the same units as the progress passed
        // to onChanged(progress, duration).
        mSeekBar?.max = song?.duration ?: 100_000

        mSeekBar?.thumb?.let {
            if (it is AnimationDrawable) {
                // Only an animated thumb is started or stopped, and any other drawable is left as
                // it is.
                if (isPlaying)it.start() else it.stop()
            }
        }


        playView?.setImageResource(if (!isPlaying) R.drawable.icon_style_media_play else R.drawable.icon_style_media_pause)

        // A null name, or one equal to MediaFiles.UNKNOWN, shows the mode_music_title string
        // instead, and the artist below follows the same rule.
        titleView?.text = song?.displayName?.takeIf { it != MediaFiles.UNKNOWN }
            ?: getString(R.string.mode_music_title)

        artistView?.text = song?.artist?.takeIf { it != MediaFiles.UNKNOWN }
            ?: getText(R.string.artist_unknown)

        // The first callback argument is ignored, and only the bitmap goes into mIcon.
        MusicRes.require().handleMusic(song) { _, bmp ->
            mIcon?.setImageBitmap(bmp)
        }

        // Passes the play state to the presenter again on every state change.
        mediaPresenter?.enablePlayProgress(isPlaying)
    }

    override fun onChanged(progress: Int, duration: Int) {
        mSeekBar?.setProgress(progress, false)

        // Integer division drops the remainder, so progress 125_500 gives 125 seconds, shown as
        // "02:05". Minutes are not split into hours, so 6000 seconds shows "100:00".
        val playSeconds = progress / 1000
        val totalSeconds = duration / 1000
        playTimeTv?.text = String.format("%02d:%02d", playSeconds / 60, playSeconds % 60)
        // remineTimeTv shows the total duration in the same format.
        remineTimeTv?.text = String.format("%02d:%02d", totalSeconds / 60, totalSeconds % 60)
    }

    companion object {
        const val TAG = "NegativeMusic"
    }
}
