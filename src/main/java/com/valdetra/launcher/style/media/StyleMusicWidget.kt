/*
 * Drives a music card on the launcher home screen. onViewCreated looks up the play, title, artist
 * and icon views, registers the play button with the skin core through mSkinAttr, and binds a
 * MediaPresenter for the music service to the play, next and previous buttons. Between onResume
 * and onPause the fragment listens for play-state changes. Each onChanged call redraws the
 * play/pause icon from the presenter's state, fills in the title and artist with fallback strings,
 * and loads the cover art. The initial refresh on resume uses the song held by the
 * application-wide music presenter.
 */
package com.valdetra.launcher.style.media

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.widget.ImageView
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

class StyleMusicWidget : CardFragment(R.layout.auto_style_host_media), MediaPresenter.OnPlayStateChangedListener {
    var playView: ImageView? = null
    var titleView: TextView? = null
    var artistView: TextView? = null
    var mIcon: ImageView? = null
    var mediaPresenter: MediaPresenter? = null
    override val bindId: Int
        get() = 8
    var isTouching = false
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        playView = view.findViewById(R.id.media_play_pause)
        titleView = view.findViewById(R.id.media_title)
        artistView = view.findViewById(R.id.media_artist)
        mIcon = view.findViewById(R.id.media_icon)
        val typeName = view.findViewById<TextView?>(R.id.style_media_type_name)
        typeName?.text = getString(R.string.style_music_name)
        playView?.let {
            // mSkinAttr reads mediaPresenter each time it applies, so it shows the right play or
            // pause icon only after the presenter below exists.
            mSkinCore.addSkinAttr(it, mSkinAttr)
        }
        mIcon?.setOnClickListener {
            val intent = Intent("com.valdetra.music")
            intent.setPackage("com.valdetra.media")
            startActivity(intent)
        }
        // The fragment's view is already attached here, so requireView finds the same play, next
        // and previous buttons that the fields above hold.
        mediaPresenter = MediaPresenter(
            requireContext(),
            "com.valdetra.media.music.MusicService",
            requireView().findViewById(R.id.media_play_pause),
            requireView().findViewById(R.id.media_next),
            requireView().findViewById(R.id.media_prev)
        )
    }

    override fun onResume() {
        // The listener is registered before super.onResume and the first refresh, so any state
        // change from then on reaches onChanged.
        mediaPresenter?.registerOnPlayStateChangedListener(this)
        super.onResume()
        // The song comes from the global music presenter, but the playing flag comes from this
        // fragment's own presenter. If no song is found, the refresh is skipped and the views keep
        // their previous content.
        val mediaSource = LauncherApplication.me.musicPresenter.getPlayingSong()
        if (mediaSource != null) {
            onChanged(mediaPresenter?.isPlaying() == true, mediaSource)
        }
    }

    override fun onPause() {
        mediaPresenter?.unregisterOnPlayStateChangedListener(this)
        super.onPause()
    }

    override fun onChanged(isPlaying: Boolean, song: MediaSource?) {
        android.util.Log.e("Jordan", "onChanged <<--------------->>>" + isPlaying + "  " +
            song)
        playView?.let {
            mSkinAttr.apply(it, mSkinCore.skinDelegate)
        }
        // A null display name or MediaFiles.UNKNOWN falls back to the mode_music_title string. The
        // artist line below follows the same rule with artist_unknown.
        titleView?.text = if (song?.displayName != null && song.displayName != MediaFiles.UNKNOWN)
            song.displayName else getString(R.string.mode_music_title)
        artistView?.text = if (song?.artist != null && song.artist != MediaFiles.UNKNOWN)
            song.artist else getText(R.string.artist_unknown)
        mIcon?.let {
            // The first callback argument is ignored. Only the returned bitmap is shown on the
            // icon.
            MusicRes.require().handleMusic(song) { _, icon ->
                it.setImageBitmap(icon)
            }
        }

        // Play progress is switched on only while playing.
        mediaPresenter?.enablePlayProgress(isPlaying)
    }

    /**
     * Chooses pause resources while the presenter reports playing and play resources otherwise,
     * then lets the base class resolve the skinned drawable. The drawable overload sets the image
     * only on an ImageView.
     */
    val mSkinAttr = object : DrawableSkinAttr(defId = R.drawable.icon_style_media_play) {
        override fun apply(view: View, newDrawable: Drawable) {
            if (view is ImageView) {
                view.setImageDrawable(newDrawable)
            }
        }

        override fun apply(view: View, delegate: SkinDelegate) {
            val playing = mediaPresenter?.isPlaying() == true
            setResTitle(if (playing) "icon_style_media_pause" else "icon_style_media_play")
            setDefId(if (playing) R.drawable.icon_style_media_pause else R.drawable.icon_style_media_play)
            super.apply(view, delegate)
        }
    }

    val mSkinCore: SkinCore by lazy {
        SkinCore.skinCore()
    }

    companion object {
        val TAG = "StyleMusicWidget"
    }
}
