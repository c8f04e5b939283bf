/*
 * Shows the current online radio station with a title, a line built from country, local and type,
 * a cover image and a skinned play/pause button. mSkinAttr picks a loading animation, a play
 * drawable or a pause drawable from the application-wide presenter in globalOnline, not from
 * mOnline. mOnline is built in onViewCreated, and this fragment joins its state and online
 * callbacks in onResume and leaves them in onPause. Each callback, and onResume itself, reapplies
 * the icon.
 */
package com.valdetra.launcher.style.negative

import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.valdetra.launcher.LauncherApplication
import com.valdetra.launcher.R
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

import syu.base.BaseFragment

class NegativeOnline : BaseFragment(R.layout.style_negative_online),
    MediaPresenter.OnPlayStateChangedListener,
    IPlayer.OnlineCallback {

    var onlineState = 0

    private var mOnline: MediaPresenter? = null

    var playView: ImageView? = null
    var titleView: TextView? = null
    var artistView: TextView? = null
    var mIcon: ImageView? = null

    val mSkinCore by lazy { SkinCore.skinCore() }

    // Switches the play button between loading animation, play and pause icons
    private val mSkinAttr = object : DrawableSkinAttr(
        defId = R.drawable.icon_style_media_play
    ) {
        // Sets the drawable and starts it when it is an animation, so the loading animation runs
        // as soon as it is shown.
        override fun apply(view: View, newDrawable: Drawable) {
            if (view is ImageView) {
                view.setImageDrawable(newDrawable)
            }
            if (newDrawable is AnimationDrawable) {
                newDrawable.start()
            }
        }

        override fun apply(view: View, skinDelegate: SkinDelegate) {
            // Sets resTitle and defId on this one shared attribute before the base class applies
            // it, so the choice is made again on each call. State 1 wins over play state: while it
            // holds, the loading animation shows even if isPlaying is true.
            if (globalOnline.onlineState == 1) {
                resTitle = "online_loading_anim"
                defId = R.drawable.online_loading_anim
            } else {
                val playing = globalOnline.isPlaying
                Log.e("Online", "NegativeOnline apply <<  $playing ")
                resTitle =
                    if (!playing) "icon_style_media_play" else "icon_style_media_pause"
                defId =
                    if (!playing) R.drawable.icon_style_media_play else R.drawable.icon_style_media_pause
            }
            super.apply(view, skinDelegate)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        playView = view.findViewById(R.id.media_play_pause)
        titleView = view.findViewById(R.id.media_title)
        artistView = view.findViewById(R.id.media_artist)
        mIcon = view.findViewById(R.id.media_icon)

        mIcon?.setOnClickListener {
            val intent = Intent("com.valdetra.online")
            intent.`package` = "com.valdetra.media"
            startActivity(intent)
        }
        // Hands the play view and mSkinAttr to the skin core.
        playView?.let { mSkinCore.addSkinAttr(it, mSkinAttr) }

        mOnline = MediaPresenter(
            requireContext(), "com.valdetra.media.online.OnlineRadioService",
            requireView().findViewById(R.id.media_play_pause),
            requireView().findViewById(R.id.media_next),
            requireView().findViewById(R.id.media_prev),
        )
    }

    /**
     * Read on every access, so mSkinAttr always sees the application's current online presenter.
     */
    internal val globalOnline: MediaPresenter
        get() = LauncherApplication.me.onlinePresenter

    override fun onResume() {
        mOnline?.registerOnPlayStateChangedListener(this)
        mOnline?.registerOnlineCallback(this)
        super.onResume()
        // Runs after super.onResume and reapplies the icon, so it matches the current state
        // without waiting for a callback.
        playView?.let { mSkinAttr.apply(it, mSkinCore.skinDelegate) }
    }

    override fun onPause() {
        mOnline?.unregisterOnPlayStateChangedListener(this)
        mOnline?.unregisterOnlineCallback(this)
        super.onPause()
    }

    override fun onChanged(isPlaying: Boolean, song: MediaSource?) {
        Log.e("Online", "NegativeOnline onChanged <<${song is RadioSource}>>${isPlaying}  $song ")
        // The icon refresh waits 100 ms and then runs on the main dispatcher. If getMH() returns
        // null, no refresh is scheduled.
        getMH()?.postDelayed({
            CoroutineScope(Dispatchers.Main).launch {
                playView?.let { mSkinAttr.apply(it, mSkinCore.skinDelegate) }
            }
        }, 100)


        // The song path, which may be null, is passed to handleOnline. A null source in the
        // callback shows the mode_online_title string.
        RadioRes.require().handleOnline(song?.path) { source, bitmap ->
            titleView?.text = source?.title ?: getString(R.string.mode_online_title)

            val country = source?.country ?: ""
            val local = source?.local ?: ""
            val type = source?.type ?: ""
            // Missing parts become empty strings but the spaces stay. So country "A", no local and
            // type "B" give "A  B" with two spaces, and all three missing give just two spaces.
            artistView?.text = "$country $local $type"


            mIcon?.setImageBitmap(bitmap)
        }

    }

    /**
     * Both arguments are ignored, and the icon is rebuilt from the state of globalOnline.
     */
    override fun onlineChanged(source: RadioSource?, state: Int) {
        playView?.let { mSkinAttr.apply(it, mSkinCore.skinDelegate) }
    }


    companion object {
        const val TAG = "NegativeMusic"
    }
}
