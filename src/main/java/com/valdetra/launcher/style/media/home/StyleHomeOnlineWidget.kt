/*
 * Shows the online radio player as a home-screen card. A MediaPresenter is bound to the online
 * radio service and the play, next and previous buttons. It reports play-state and online-state
 * changes only between onResume and onPause. Every change re-applies a skin attribute that picks a
 * loading animation, a pause icon or a play icon from the global presenter's state. Song changes
 * fetch radio artwork and metadata through RadioRes and write them into the icon, title and artist
 * views.
 */
package com.valdetra.launcher.style.media.home

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.Drawable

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

class StyleHomeOnlineWidget : CardFragment(R.layout.auto_style_home_media) , MediaPresenter.OnPlayStateChangedListener, IPlayer.OnlineCallback{
    private var playView: ImageView?= null
    private var titleView: TextView?= null
    private var artistView: TextView?= null
    private var mSeekBar: SeekBar?= null
    var mIcon: ImageView?= null
    private var mOnline: MediaPresenter? = null
    val globalOnline
        get() = LauncherApplication.me.onlinePresenter
    val mSkinCore: SkinCore by lazy {
        SkinCore.skinCore()
    }

    /**
     * Re-applying this attribute is how the play button is refreshed, because resTitle and defId
     * are chosen again on each apply.
     */
    private val mSkinAttr = object : DrawableSkinAttr(null, R.drawable.icon_style_media_play, 1, null){
        // Starting the drawable when it is an AnimationDrawable is what makes the loading
        // animation run; other drawables are only set.
        override fun apply(view: View, newDrawable: Drawable) {
            if (view is ImageView) {
                view.setImageDrawable(newDrawable)
            }
            (newDrawable as? AnimationDrawable)?.start()
        }

        override fun apply(view: View, delegate: SkinDelegate) {
            // onlineState 1 selects the loading animation. Any other state shows pause while
            // playing and play otherwise. Both fields must be set before super.apply resolves the
            // drawable.
            if (globalOnline.onlineState == 1){
                resTitle = "online_loading_anim"
                defId = R.drawable.online_loading_anim
            }else{
                val isPlay = globalOnline.isPlaying
                resTitle = if (isPlay) "icon_style_media_pause" else "icon_style_media_play"
                defId = if (isPlay) R.drawable.icon_style_media_pause else R.drawable.icon_style_media_play
            }
            super.apply(view, delegate)
        }
    }

    override fun getBindId(): Int {
        return 7
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        playView = view.findViewById(R.id.media_play_pause)
        titleView = view.findViewById(R.id.media_title)
        artistView = view.findViewById(R.id.media_artist)
        mSeekBar = view.findViewById(R.id.media_progress)
        mIcon = view.findViewById(R.id.media_icon)
        // The elapsed and remaining time labels are hidden, and the seek bar is disabled and
        // hidden below, so this card shows no progress.
        view.findViewById<View>(R.id.media_play_time)?.visibility = View.GONE
        view.findViewById<View>(R.id.media_play_remine)?.visibility = View.GONE
        playView?.let {
            // Registering with the skin core lets skin switches re-apply the same state-dependent
            // attribute.
            mSkinCore.addSkinAttr(it, mSkinAttr)
        }
        mIcon?.setOnClickListener {
            // The explicit action plus setPackage restricts the launch to the media package.
            val intent = Intent("com.valdetra.online")
            intent.setPackage("com.valdetra.media")
            startActivity(intent)
        }
        mSeekBar?.isEnabled = false
        mSeekBar?.visibility = View.GONE
        // This is built here because requireView only works once the view exists.
        mOnline = MediaPresenter(requireContext(),
            "com.valdetra.media.online.OnlineRadioService",
            requireView().findViewById(R.id.media_play_pause),
            requireView().findViewById(R.id.media_next),
            requireView().findViewById(R.id.media_prev)
        )
    }

    override fun onResume() {
        // Listeners are added on resume and removed in onPause, so callbacks arrive only while the
        // card is resumed.
        mOnline?.registerOnPlayStateChangedListener(this)
        mOnline?.registerOnlineCallback(this)
        super.onResume()
        // The current song from the global presenter is replayed through onChanged, with the
        // playing flag taken from mOnline, so the card is filled right away.
        LauncherApplication.me.onlinePresenter.getPlayingSong()?.let {
            onChanged(mOnline?.isPlaying == true, it)
        }
        playView?.let {
            mSkinAttr.apply(it, mSkinCore.getSkinDelegate())
        }
    }

    override fun onPause() {
        mOnline?.unregisterOnPlayStateChangedListener(this)
        mOnline?.unregisterOnlineCallback(this)
        super.onPause()
    }

    override fun onChanged(isPlaying: Boolean, song: MediaSource?) {
        // The button refresh is posted 100 ms later and then run on the main dispatcher.
        mH?.postDelayed({
            CoroutineScope(Dispatchers.Main).launch {
                playView?.let { mSkinAttr.apply(it, mSkinCore.getSkinDelegate()) }
            }
        }, 100)
        mIcon?.let {iv ->
            RadioRes.require().handleOnline(song?.path) { source, bmp ->
                iv.setImageBitmap(bmp)
                titleView?.let {
                    it.text = source?.title ?: getString(R.string.mode_online_title)
                }
                artistView?.let {
                    it.text = "${source?.country?:""} ${source?.local?:""} ${source?.type?:""}"
                }
            }
        }
    }

    override fun onlineChanged(source: RadioSource?, state: Int) {
        // The source and state arguments are unused, because the skin attribute reads the state
        // again from the global presenter.
        playView?.let { iv ->
            mSkinAttr.apply(iv, mSkinCore.getSkinDelegate())
        }
    }
}
