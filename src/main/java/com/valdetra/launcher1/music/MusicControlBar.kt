/*
 * Shows a compact music control bar that binds a MediaPresenter to a music service and redraws
 * itself when the presenter reports play mode, play state and progress. onViewCreated finds the
 * views, creates the presenter and registers this fragment as its listener. onDestroyView undoes
 * these steps. The panel checkbox is kept in step with the parent MainFragment's mSlideState. The
 * isTouching flag is shared between the seek bar listener and the progress callback so that
 * incoming progress does not move the thumb while the user drags it.
 */
package com.valdetra.launcher1.music

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import com.valdetra.launcher1.R
import com.valdetra.launcher1.base.MainFragment
import com.valdetra.launcher1.utils.MusicRes
import com.valdetra.media.MediaFiles
import com.valdetra.media.entities.MediaSource
import com.valdetra.media.player.PlayMode
import com.valdetra.media.service.MediaPresenter
import com.valdetra.utils.ActivityUtils

import java.util.Locale

import syu.base.BaseFragment

class MusicControlBar :
    BaseFragment(R.layout.music_ctrl_bar),
    MediaPresenter.OnPlayModeChangedListener,
    MediaPresenter.OnPlayStateChangedListener,
    MediaPresenter.OnPlayProgressChangedListener {

    var mediaPresenter: MediaPresenter? = null
    var playView: ImageView? = null
    var albumView: ImageView? = null
    var modeView: ImageView? = null
    var panelOpenView: CheckBox? = null
    var progressBar: SeekBar? = null
    var remainTimeView: TextView? = null
    var titleView: TextView? = null
    var artistView: TextView? = null
    /**
     * True while the user drags the seek bar, so onChanged(progress, duration) leaves the thumb
     * where the user put it.
     */
    var isTouching: Boolean = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        playView = view.findViewById(R.id.music_ctr_play)
        titleView = view.findViewById(R.id.music_ctr_title)
        artistView = view.findViewById(R.id.music_ctr_artist)
        albumView = view.findViewById(R.id.music_ctr_album)
        modeView = view.findViewById(R.id.music_ctr_mode)
        panelOpenView = view.findViewById(R.id.music_ctr_panel)
        progressBar = view.findViewById(R.id.music_ctr_seekbar)
        remainTimeView = view.findViewById(R.id.music_remain_time)

        val parent = parentFragment
        // Only a MainFragment parent supplies mSlideState; with any other parent, toggling the
        // panel updates nothing.
        val fatherFragment = if (parent is MainFragment) parent else null
        // Keep the panel toggle and the parent's slide state in sync both ways
        panelOpenView?.setOnCheckedChangeListener { _, isChecked ->
            fatherFragment?.mSlideState?.postValue(isChecked)
        }
        // Setting isChecked to its current value fires no change listener, so the two-way sync
        // settles after one round.
        fatherFragment?.mSlideState?.observe(viewLifecycleOwner) { isChecked -> panelOpenView?.isChecked = isChecked }

        // The presenter receives the play, next and prev views itself; only the mode view, seek
        // bar and album view get handlers here.
        mediaPresenter = MediaPresenter(
            requireContext(),
            "com.valdetra.media.music.MusicService",
            requireView().findViewById(R.id.music_ctr_play),
            requireView().findViewById(R.id.music_ctr_next),
            requireView().findViewById(R.id.music_ctr_prev)
        )
        modeView?.setOnClickListener { mediaPresenter?.nextPlayMode() }
        progressBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Holds the last position the user dragged to; null means the thumb was touched but
            // not moved, so no seek is sent.
            private var toProgress: Int? = null
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    toProgress = progress
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                isTouching = true
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                toProgress?.let { progress ->
                    mediaPresenter?.seekTo(progress)
                }
                // Reset so the next drag starts without a stale target.
                toProgress = null
                isTouching = false
            }
        })
        albumView?.setOnClickListener {
            (Intent("com.valdetra.music").setPackage("com.valdetra.media")).run {
                ActivityUtils.startActivitySafely(requireContext(), this)
            }
        }
        mediaPresenter?.registerOnPlayModeChangedListener(this)
        mediaPresenter?.registerOnPlayStateChangedListener(this)
        mediaPresenter?.registerOnPlayProgressChangedListener(this)
    }

    override fun onDestroyView() {
        // Listeners are removed before unbinding, and the reference is then cleared so later calls
        // through ?. do nothing.
        mediaPresenter?.unregisterOnPlayModeChangedListener(this)
        mediaPresenter?.unregisterOnPlayStateChangedListener(this)
        mediaPresenter?.unregisterOnPlayProgressChangedListener(this)
        mediaPresenter?.unbind()
        mediaPresenter = null
        super.onDestroyView()
    }

    override fun onChanged(mode: PlayMode) {
        modeView?.setImageResource(
            when (mode) {
                PlayMode.LOOP -> R.drawable.music_ctr_mode_loop
                PlayMode.SINGLE -> R.drawable.music_ctr_mode_single
                PlayMode.SHUFFLE -> R.drawable.music_ctr_mode_shuff
                else -> R.drawable.music_ctr_mode_list
            }
        )
    }

    override fun onChanged(isPlaying: Boolean, song: MediaSource?) {
        // Progress values are in milliseconds; with no song the maximum falls back to 100000 ms.
        progressBar?.max = song?.duration ?: 100_000
        playView?.setImageResource(if (!isPlaying) R.drawable.music_ctr_play else R.drawable.music_ctr_pause)
        titleView?.text = song?.displayName ?: ""
        // The UNKNOWN marker is replaced by the localized string, and a null song leaves the text
        // null.
        artistView?.text = if (song?.artist == MediaFiles.UNKNOWN) getString(R.string.artist_unknown) else song?.artist
        MusicRes.require().handleMusic(song) { _, bitmap ->
            albumView?.setImageBitmap(bitmap)
        }
        // Progress callbacks are enabled only while playing, so a paused bar stops updating.
        mediaPresenter?.enablePlayProgress(isPlaying)
    }

    override fun onChanged(progress: Int, duration: Int) {
        if (!isTouching) {
            progressBar?.setProgress(progress, false)
        }
        // Remaining time in seconds
        val remaining = (duration - progress) / 1000
        remainTimeView?.text = String.format(Locale.US, "-%02d:%02d", remaining / 60, remaining % 60)
    }

    companion object {
        val TAG = "Music"

        /**
         * A single instance is created lazily on first access and then reused.
         */
        val me: MusicControlBar by lazy { MusicControlBar() }
    }

}
