/*
 * Drives an online-radio card that follows the music card's layout. It binds its own
 * MediaPresenter for the online radio service to the play, next and previous buttons, and it also
 * listens for online state changes through IPlayer.OnlineCallback. Unlike the music card, it takes
 * the title, artist and play/pause icon from the application-wide online presenter, reached
 * through globalOnline. The local presenter mOnline serves only as the registration target and the
 * button binding. onChanged delays its text refresh by 100 ms and reads the current song again at
 * that point, rather than using its argument.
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
import com.valdetra.launcher.utils.RadioRes
import com.valdetra.media.entities.MediaSource
import com.valdetra.media.entities.RadioSource
import com.valdetra.media.player.IPlayer
import com.valdetra.media.service.MediaPresenter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import qin.skin.SkinCore
import qin.skin.SkinDelegate
import qin.skin.item.attr.base.DrawableSkinAttr

class StyleOnlineWidget : CardFragment(R.layout.auto_style_host_media), MediaPresenter.OnPlayStateChangedListener, IPlayer.OnlineCallback {
    private var playView: ImageView? = null
    private var titleView: TextView? = null
    private var artistView: TextView? = null
    var mIcon: ImageView? = null
    /**
     * Local presenter bound to this card's buttons. Listeners are registered on it, while
     * displayed state is read from globalOnline.
     */
    private var mOnline: MediaPresenter? = null

    override val bindId: Int
        get() = 7

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        playView = view.findViewById(R.id.media_play_pause)
        titleView = view.findViewById(R.id.media_title)
        artistView = view.findViewById(R.id.media_artist)
        mIcon = view.findViewById(R.id.media_icon)
        val typeName = view.findViewById<TextView?>(R.id.style_media_type_name)
        typeName?.text = getString(R.string.mode_online_title)
        playView?.let {
            mSkinCore.addSkinAttr(it, mSkinAttr)
        }
        mIcon?.setOnClickListener {
            val intent = Intent("com.valdetra.online")
            intent.setPackage("com.valdetra.media")
            startActivity(intent)
        }
        mOnline = MediaPresenter(
            requireContext(),
            "com.valdetra.media.online.OnlineRadioService",
            requireView().findViewById(R.id.media_play_pause),
            requireView().findViewById(R.id.media_next),
            requireView().findViewById(R.id.media_prev)
        )
    }

    /**
     * Looks up the application-wide online presenter on each access, with no caching.
     */
    private val globalOnline: MediaPresenter
        get() = LauncherApplication.me.onlinePresenter


    override fun onResume() {
        mOnline?.registerOnPlayStateChangedListener(this)
        // Both registrations are undone together in onPause.
        mOnline?.registerOnlineCallback(this)
        super.onResume()
        val mediaSource = LauncherApplication.me.onlinePresenter.getPlayingSong()
        if (mediaSource != null) {
            onChanged(mOnline?.isPlaying() == true, mediaSource)
        }
        // The skin is applied here whether or not a song exists, so the icon matches the current
        // state even when onChanged was skipped.
        playView?.let {
            mSkinAttr.apply(it, mSkinCore.skinDelegate)
        }
    }

    override fun onPause() {
        mOnline?.unregisterOnPlayStateChangedListener(this)
        mOnline?.unregisterOnlineCallback(this)
        super.onPause()
    }

    override fun onChanged(isPlaying: Boolean, song: MediaSource?) {
        // The text update runs after 100 ms and reads globalOnline again at that time. A null
        // playing song sets both texts to null, which a TextView shows as empty.
        mH?.postDelayed(Runnable {
            CoroutineScope(Dispatchers.Main).launch {
                val playingSong = globalOnline.getPlayingSong()
                titleView?.text = playingSong?.displayName
                artistView?.text = playingSong?.artist
                playView?.let {
                    mSkinAttr.apply(it, mSkinCore.skinDelegate)
                }
            }
        }, 100)
        mIcon?.let {
            // The icon is keyed by the song's path, and a null song passes a null path. The
            // isAdded check stops a late callback from drawing into a detached fragment.
            RadioRes.require().handleOnline(song?.path) { _, icon ->
                if (isAdded) {
                    it.setImageBitmap(icon)
                }
            }
        }
    }

    /**
     * The source and state are ignored. Any online change only re-evaluates the play/pause icon.
     */
    override fun onlineChanged(source: RadioSource?, state: Int) {
        playView?.let {
            mSkinAttr.apply(it, mSkinCore.skinDelegate)
        }
    }

    /**
     * Unlike the music card, the icon choice reads globalOnline rather than mOnline, and it checks
     * onlineState before the playing flag.
     */
    private val mSkinAttr = object : DrawableSkinAttr(defId = R.drawable.icon_style_media_play) {
        override fun apply(view: View, newDrawable: Drawable) {
            if (view is ImageView) {
                view.setImageDrawable(newDrawable)
            }
        }

        override fun apply(view: View, delegate: SkinDelegate) {
            var playing = false
            // Online state 1 always shows the play icon
            if (globalOnline.onlineState == 1) {
                setResTitle("icon_style_media_play")
                setDefId(R.drawable.icon_style_media_play)
            } else {
                playing = globalOnline.isPlaying()
                setResTitle(if (playing) "icon_style_media_pause" else "icon_style_media_play")
                setDefId(if (playing) R.drawable.icon_style_media_pause else R.drawable.icon_style_media_play)
            }
            super.apply(view, delegate)
        }
    }

    /**
     * Created on first use, which is the addSkinAttr call in onViewCreated.
     */
    val mSkinCore: SkinCore by lazy {
        SkinCore.skinCore()
    }

    companion object {
        val TAG = "StyleOnlineWidget"
    }
}
