/*
 * The skin system calls apply(view, delegate). It picks the resource name and default id from the
 * presenter's state and passes on to super.apply. The choice reflects the state only at that
 * moment, so the attribute must be applied again whenever playback or loading changes.
 */
package com.valdetra.launcher.style.media.content

import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView

import com.valdetra.launcher.LauncherApplication
import com.valdetra.launcher.R

import qin.skin.SkinDelegate
import qin.skin.item.attr.base.DrawableSkinAttr

/**
 * The play key of the online radio screen: the loading animation while the stream loads (online
 * state 1), else the skin's pause icon while playing and its play icon otherwise. The state is the
 * application's online presenter's, which every online client shares.
 */
class MediaSkinAttr(content: OnlineContent, defId: Int) : DrawableSkinAttr(defId = defId) {

    override fun apply(view: View, newDrawable: Drawable) {
        // For a view that is not an ImageView, the drawable is not set, but an animation is still
        // started.
        if (view is ImageView) {
            view.setImageDrawable(newDrawable)
        }
        // The loading drawable animates from the moment it is shown.
        if (newDrawable is AnimationDrawable) {
            newDrawable.start()
        }
    }

    override fun apply(view: View, delegate: SkinDelegate) {
        val online = LauncherApplication.me.onlinePresenter
        // The loading state takes precedence over playing.
        if (online.onlineState == 1) {
            resTitle = "online_loading_anim"
            defId = R.drawable.online_loading_anim
        } else {
            val playing = online.isPlaying
            resTitle = if (playing) "icon_style_media_pause" else "icon_style_media_play"
            defId = if (playing) R.drawable.icon_style_media_pause else R.drawable.icon_style_media_play
        }
        super.apply(view, delegate)
    }
}
