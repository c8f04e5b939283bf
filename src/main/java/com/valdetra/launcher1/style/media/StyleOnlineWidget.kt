/*
 * Shows a card for the online radio player. It binds the play, next and previous views to a
 * MediaPresenter for the online radio service, and shows the current station's artwork, title and
 * location. It also swaps the play button's drawable between play, pause and a loading animation
 * through the skin system. Listeners are registered in onResume and removed in onPause, so updates
 * arrive only while the card is resumed. Each refresh reads playback state from the app-wide
 * presenter, not from mOnline.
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
import com.valdetra.launcher1.utils.RadioRes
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

class StyleOnlineWidget : CardFragment(R.layout.auto_style_host_media),
    MediaPresenter.OnPlayStateChangedListener, IPlayer.OnlineCallback {

    private var playView: ImageView? = null
    private var titleView: TextView? = null
    private var artistView: TextView? = null
    var mIcon: ImageView? = null
    private var expand: ImageView? = null
    /**
     * Read again on each access, so the icon always reflects the current app-wide presenter.
     */
    val globalOnline get() = LauncherApplication.me.onlinePresenter
    private var mOnline: MediaPresenter? = null
    private var mSeekBar: SeekBar? = null
    val mSkinCore by lazy { SkinCore.skinCore()}

    /**
     * Registered with the skin core, so a skin switch reapplies it and picks the drawable from the
     * current playback state.
     */
    internal val mSkinAttr = object : DrawableSkinAttr(null, R.drawable.icon_style_media_play, 1, null) {
        // Starting the drawable lets the loading animation run; plain play and pause images are
        // only set.
        override fun apply(view: View, newDrawable: Drawable) {
            (view as? ImageView)?.setImageDrawable(newDrawable)
            (newDrawable as? AnimationDrawable)?.start()
        }

        override fun apply(view: View, delegate: SkinDelegate) {
            // State 1 shows the loading animation instead of play/pause
            if (globalOnline.onlineState == 1) {
                resTitle = "online_loading_anim"
                defId = R.drawable.online_loading_anim
            } else {
                val isPlaying = globalOnline.isPlaying
                resTitle = if (!isPlaying) "icon_style_media_play" else "icon_style_media_pause"
                defId = if (!isPlaying) R.drawable.icon_style_media_play else R.drawable.icon_style_media_pause
            }
            // The parent resolves the drawable from the resTitle and defId just assigned, so they
            // must be set first. For example, with state 0 and not playing, the play icon is
            // chosen.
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
        expand = view.findViewById<ImageView>(R.id.media_expand)
        val expandIcon: ImageView? = view.findViewById(R.id.style_media_app_icon)
        expandIcon?.setImageResource(R.drawable.style_media_expand_fm_p)

        playView?.also {
            // Without this registration, a skin change would leave the button on the old skin's
            // drawable.
            mSkinCore.addSkinAttr(it,mSkinAttr )
        }

        expand?.setOnClickListener {
            // Posting false through the shared model hides the picture-in-picture window.
            StyleModel.pipWindowShowing.postValue(false)
        }

        // A tap does nothing if no activity in that package handles this action.
        mIcon?.setOnClickListener {
            val intent = Intent("com.valdetra.online")
            intent.setPackage("com.valdetra.media")
            try {
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
            }
        }
        // The seek bar is disabled and hidden, so no progress is shown on this card.
        mSeekBar?.isEnabled = false
        mSeekBar?.visibility = View.GONE

        // mOnline stays null until the view exists, so the calls in onResume and onChanged use
        // safe calls.
        mOnline = MediaPresenter(
            requireContext(),
            "com.valdetra.media.online.OnlineRadioService",
            requireView().findViewById(R.id.media_play_pause),
            requireView().findViewById(R.id.media_next),
            requireView().findViewById(R.id.media_prev)
        )

        // While a call is active, the expand button stops taking taps.
        bluetoothModel.isCalling().observe(viewLifecycleOwner) {
            expand?.isClickable = !it
        }



    }

    override fun onResume() {
        mOnline?.registerOnPlayStateChangedListener(this)
        mOnline?.registerOnlineCallback(this)
        super.onResume()

        // The song comes from the global presenter, but the playing flag comes from mOnline. If no
        // song is loaded, the texts and artwork are not refreshed here.
        val song = LauncherApplication.me.onlinePresenter.playingSong
        if (song != null) {
            this.onChanged(mOnline?.isPlaying == true, song)
        }

        // Brings the button in line with the current state after returning to the foreground.
        playView?.also {mSkinAttr.apply(it, mSkinCore.skinDelegate)  }
    }

    override fun onPause() {
        mOnline?.unregisterOnPlayStateChangedListener(this)
        mOnline?.unregisterOnlineCallback(this)
        super.onPause()
    }

    override fun onChanged(isPlaying: Boolean, song: MediaSource?) {
        Log.e("Online", "Online onChanged <<${song is RadioSource}>>$isPlaying  $song ")
        // The icon refresh runs 100 ms later on the main dispatcher. If mh is null, no refresh is
        // scheduled from this call.
        mh?.postDelayed({
            CoroutineScope(Dispatchers.Main).launch {  playView?.also { mSkinAttr.apply(it, mSkinCore.skinDelegate)} }
        }, 100)

        // The artwork and texts are filled in by the callback for the song's path. With a null
        // source, the title falls back to the default string, and the artist line joins country,
        // local and type with spaces, using blanks for missing parts.
        mIcon?.also { icon ->
            RadioRes.require().handleOnline(song?.path) { source, bmp ->
                icon.setImageBitmap(bmp)
                titleView?.also { title ->
                    title.text = source?.title ?: getString(R.string.mode_online_title)
                }
                artistView?.also { artistView ->
                    artistView.text = (source?.country ?: "") + " " + (source?.local
                        ?: "") + " " + (source?.type ?: "")
                }
            }
        }
    }

    /**
     * The state argument is not used; the skin attribute reads the state itself.
     */
    override fun onlineChanged(source: RadioSource?, state: Int) {
        playView?.also {mSkinAttr.apply(it, mSkinCore.skinDelegate)  }
    }

    override val bindId: Int
        get() = 7

    companion object{
        val TAG = StyleOnlineWidget::class.java.simpleName
    }
}
