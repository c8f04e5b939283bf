/*
 * A home-screen card fragment that shows the current music track: its title, artist, artwork, a
 * seek bar and a skinnable play/pause button. onViewCreated finds the views, installs the skin
 * attribute and the seek listener, then builds a MediaPresenter over the play, next and previous
 * buttons. onResume registers this fragment for state and progress callbacks and replays the
 * current song, and onPause unregisters both. State callbacks refresh the text, the artwork, the
 * seek bar maximum and the button icon. Progress callbacks move the seek bar unless the user is
 * dragging it, which the isTouching flag shared with the seek listener records.
 */
package com.valdetra.launcher.style.media.home

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import com.valdetra.launcher.LauncherApplication
import com.valdetra.launcher.R
import com.valdetra.launcher.style.CardFragment
import com.valdetra.launcher.utils.MusicRes
import com.valdetra.media.MediaFiles
import com.valdetra.media.entities.MediaSource
import com.valdetra.media.service.MediaPresenter

import qin.skin.SkinCore
import qin.skin.SkinDelegate
import qin.skin.item.attr.base.DrawableSkinAttr

class StyleHomeMusicWidget : CardFragment(R.layout.auto_style_home_media),
    MediaPresenter.OnPlayStateChangedListener, MediaPresenter.OnPlayProgressChangedListener {
    var mSeekBar: SeekBar? = null
    var mediaPresenter: MediaPresenter? = null
    var titleView: TextView? = null
    var artistView: TextView? = null
    var mIcon: ImageView? = null
    /**
     * True from the start to the end of a seek-bar drag; while it is set, progress callbacks leave
     * the thumb where the finger put it.
     */
    var isTouching = false
    var playView: ImageView? = null

    override fun getBindId(): Int {
        return 8
    }

    val mSkinCore: SkinCore by lazy {
        SkinCore.skinCore()
    }
    /**
     * Each time it is applied, it picks the play or pause resource title and default id from the
     * presenter's current state before delegating. Re-applying it after a state change therefore
     * swaps the icon. With no presenter, isPlaying is false, so the play icon is used.
     */
    val mSkinAttr: DrawableSkinAttr =
        object : DrawableSkinAttr(
            defId = R.drawable.icon_style_media_play
        ) {
            override fun apply(view: View, newDrawable: Drawable) {
                // Views that are not ImageViews get nothing.
                if (view is ImageView) view.setImageDrawable(newDrawable)
            }

            override fun apply(view: View, delegate: SkinDelegate) {
                val isPlaying = mediaPresenter?.isPlaying() == true
                setResTitle(if (!isPlaying) "icon_style_media_play" else "icon_style_media_pause")
                setDefId(if (!isPlaying) R.drawable.icon_style_media_play else R.drawable.icon_style_media_pause)
                super.apply(view, delegate)
            }
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        playView = view.findViewById(R.id.media_play_pause)
        titleView = view.findViewById(R.id.media_title)
        artistView = view.findViewById(R.id.media_artist)
        mSeekBar = view.findViewById(R.id.media_progress)
        mIcon = view.findViewById(R.id.media_icon)
        playView?.let {
            mSkinCore.addSkinAttr(it, mSkinAttr)
        }
        mIcon?.setOnClickListener {
            //点击打开音乐
            val musicIntent = Intent("com.valdetra.music")
            musicIntent.setPackage("com.valdetra.media")
            startActivity(musicIntent)
        }
        mSeekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Keeps only the last user-made position, because programmatic updates arrive with
            // fromUser false. A touch that never moves the thumb leaves this null, so no seek is
            // sent on release.
            var toProgress: Int? = null
            override fun onProgressChanged(
                seekBar: SeekBar, progress: Int,
                fromUser: Boolean
            ) {
                if (fromUser) {
                    toProgress = progress
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                isTouching = true
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // Seeking is deferred to release, so dragging sends one seekTo rather than one per
                // step.
                toProgress?.let { mediaPresenter?.seekTo(it) }
                toProgress = null
                isTouching = false
            }
        })
        val playImageView = requireView().findViewById<View>(R.id.media_play_pause)
        val nextImageView = requireView().findViewById<View>(R.id.media_next)
        val preImageView = requireView().findViewById<View>(R.id.media_prev)
        mediaPresenter = MediaPresenter(
            requireContext(), "com.valdetra.media.music.MusicService",
            playImageView, nextImageView, preImageView
        )
    }

    override fun onResume() {
        // Listeners are registered first, so no change is missed. If the application-wide
        // presenter has a playing song, onChanged is called directly so the card is current
        // without waiting for a callback; with no song the views keep their previous contents.
        mediaPresenter?.registerOnPlayStateChangedListener(this)
        mediaPresenter?.registerOnPlayProgressChangedListener(this)
        super.onResume()
        val song: MediaSource? =
            LauncherApplication.me.musicPresenter.playingSong
        if (song != null) {
            onChanged(mediaPresenter?.isPlaying() == true, song)
        }
    }

    override fun onPause() {
        mediaPresenter?.unregisterOnPlayStateChangedListener(this)
        mediaPresenter?.unregisterOnPlayProgressChangedListener(this)
        super.onPause()
    }

    override fun onChanged(isPlaying: Boolean, song: MediaSource?) {
        Log.e("Avery", "onChanged <<--------------->>>$isPlaying  $song")
        // Falls back to 100000 with no song; a song with duration 180000 gives max 180000, in the
        // same units as the progress callbacks.
        mSeekBar?.max = song?.duration ?: 100000
        playView?.let {
            mSkinAttr.apply(it, mSkinCore.skinDelegate)
        }
        // A null name or MediaFiles.UNKNOWN both fall back to the string resource; the artist
        // below follows the same rule.
        titleView?.text = if (song?.displayName != null && song.displayName != MediaFiles.UNKNOWN
        ) song.displayName
        else getString(R.string.mode_music_title)
        artistView?.text = if (song?.artist != null && song.artist != MediaFiles.UNKNOWN)
            song.artist
        else getText(R.string.artist_unknown)
        mIcon?.let { view ->
            MusicRes.require().handleMusic(song){ _, bitmap ->
                view.setImageBitmap(bitmap)
            }
        }
        // Progress updates run only while playing.
        mediaPresenter?.enablePlayProgress(isPlaying)
    }

    /**
     * The duration argument is ignored here; the bar's maximum is set only by the state callback.
     */
    override fun onChanged(progress: Int, duration: Int) {
        if (!isTouching) {
            mSeekBar?.setProgress(progress, false)
        }
    }
}
