/*
 * Shows the currently playing music track in a launcher card: its title, artist, artwork, a
 * play/pause button and a progress bar. onViewCreated finds the views, builds a MediaPresenter
 * that is given the play, next and previous buttons, and registers a skin attribute for the play
 * button. Between onResume and onPause the fragment listens to the presenter, so the two onChanged
 * overloads refresh the card on state changes and progress ticks. onResume also pushes the
 * application's current song at once, so the card is filled before the first callback arrives.
 */
package com.valdetra.launcher1.style.media

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.Drawable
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
import com.valdetra.media.MediaFiles
import com.valdetra.media.entities.MediaSource
import com.valdetra.media.service.MediaPresenter

import qin.skin.SkinCore
import qin.skin.SkinDelegate
import qin.skin.item.attr.base.DrawableSkinAttr

class StyleMusicWidget : CardFragment(R.layout.auto_style_host_media), MediaPresenter.OnPlayStateChangedListener,
    MediaPresenter.OnPlayProgressChangedListener {

    /**
     * Stays null until onViewCreated, so every use goes through a safe call.
     */
    var mediaPresenter: MediaPresenter? = null

    var playView: ImageView? = null
    var titleView: TextView? = null
    var artistView: TextView? = null
    var mIcon: ImageView? = null
    var mSeekBar: SeekBar? = null

    val mSkinCore by lazy {
        SkinCore.skinCore()
    }

    // Picks the play or pause skin drawable according to the current playback state
    val mSkinAttr = object : DrawableSkinAttr(resId = R.drawable.icon_style_media_play) {
        override fun apply(view: View, newDrawable: Drawable) {
            if (view is ImageView) {
                view.setImageDrawable(newDrawable)
            }
        }

        // Sets the resource title and default id from the current play state before delegating, so
        // the skin lookup returns the play icon when stopped and the pause icon when playing.
        override fun apply(view: View, delegate: SkinDelegate) {
            val play = mediaPresenter?.isPlaying() == true
            setResTitle(if (!play) "icon_style_media_play" else "icon_style_media_pause")
            setDefId(if (!play) R.drawable.icon_style_media_play else R.drawable.icon_style_media_pause)
            super.apply(view, delegate)
        }
    }

    var expand: ImageView? = null
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        playView = view.findViewById(R.id.media_play_pause)
        titleView = view.findViewById(R.id.media_title)
        artistView = view.findViewById(R.id.media_artist)
        mSeekBar = view.findViewById(R.id.media_progress)
        mIcon = view.findViewById(R.id.media_icon)
        expand = view.findViewById(R.id.media_expand)

        playView?.let {
            // Registering with the skin core lets a skin change re-run the apply method above on
            // this view.
            mSkinCore.addSkinAttr(it, mSkinAttr)
        }

        expand?.setOnClickListener {
            StyleModel.pipWindowShowing.postValue(false)
        }

        // If no activity handles the action inside the given package, the exception is caught and
        // the tap does nothing.
        mIcon?.setOnClickListener {
            try {
                startActivity(Intent("com.valdetra.music").apply {
                    setPackage("com.valdetra.media")
                })
            } catch (e: ActivityNotFoundException) {
            }
        }

        view.findViewById<ImageView>(R.id.style_media_app_icon)?.setImageResource(R.drawable.style_media_expand_music_p)
        // The bar is disabled, so it only displays progress and the user cannot seek with it.
        mSeekBar?.isEnabled = false
        mediaPresenter = MediaPresenter(
            requireContext(), "com.valdetra.media.music.MusicService",
            playView = requireView().findViewById(R.id.media_play_pause),
            nextView = requireView().findViewById(R.id.media_next),
            prevView = requireView().findViewById(R.id.media_prev)
        )

        // While a call is active, the expand button stops taking clicks.
        bluetoothModel.isCalling().observe(viewLifecycleOwner) {
            expand ?: return@observe
            expand?.isClickable = !it
        }
    }

    override fun onResume() {
        // Listeners are registered here and removed in onPause, so callbacks arrive only while the
        // fragment is resumed.
        mediaPresenter?.registerOnPlayStateChangedListener(this)
        mediaPresenter?.registerOnPlayProgressChangedListener(this)
        super.onResume()
        LauncherApplication.me.musicPresenter.playingSong?.let {
            onChanged(mediaPresenter?.isPlaying() == true, it)
        }
    }

    override fun onPause() {
        mediaPresenter?.unregisterOnPlayStateChangedListener(this)
        mediaPresenter?.unregisterOnPlayProgressChangedListener(this)
        super.onPause()
    }

    override val bindId: Int get() {
        return 8
    }

    companion object {

        val TAG = "StyleMusicWidget"
    }

    override fun onChanged(playing: Boolean, playingSong: MediaSource?) {
        Log.e("Qin", "onChanged <<--------------->>>$playing  $playingSong")
        // With no song, the max falls back to 100000; for a song with duration 180000, progress
        // 90000 shows the bar half full.
        mSeekBar?.max = playingSong?.duration ?: 100000
        // The thumb animates only if it is an AnimationDrawable, started while playing and stopped
        // otherwise.
        if (mSeekBar?.thumb is AnimationDrawable) {
            if (playing) {
                (mSeekBar?.thumb as AnimationDrawable).start()
            } else {
                (mSeekBar?.thumb as AnimationDrawable).stop()
            }
        }

        // Re-applying the skin attribute swaps the play and pause icon to match the new state.
        playView?.let { mSkinAttr.apply(it, mSkinCore.skinDelegate) }
        titleView?.text =
            if (playingSong?.displayName != null && playingSong.displayName != MediaFiles.UNKNOWN) {
                playingSong.displayName
            } else {
                getString(R.string.mode_music_title)
            }

        artistView?.text = if (playingSong?.artist != null && playingSong.artist != MediaFiles.UNKNOWN) {
            playingSong.artist
        } else {
            getText(R.string.artist_unknown)
        }

        mIcon?.let {
            MusicRes.require().handleMusic(playingSong) { _, bmp ->
                it.setImageBitmap(bmp)
            }
        }
        // The playing flag is passed on, so progress reporting is switched along with the play
        // state.
        mediaPresenter?.enablePlayProgress(playing)
    }

    override fun onChanged(progress: Int, duration: Int) {
        // The duration argument is ignored because the bar's max is set in the state callback;
        // false disables the progress animation.
        mSeekBar?.setProgress(progress, false)
    }
}
