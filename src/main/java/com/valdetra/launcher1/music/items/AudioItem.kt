/*
 * Renders one track row in a recycler list and starts playback on click. Binding resets the cover,
 * shows the favorite flag, highlights the row whose path matches the presenter's playing song,
 * fills title and artist, then loads the cover asynchronously. Subclasses override only the click.
 */
package com.valdetra.launcher1.music.items

import android.text.TextUtils
import android.widget.CheckBox

import androidx.recyclerview.widget.RecyclerView

import com.valdetra.launcher1.LauncherApplication
import com.valdetra.launcher1.MusicEntry
import com.valdetra.launcher1.R
import com.valdetra.launcher1.utils.MusicRes
import com.valdetra.media.MediaFiles
import com.valdetra.media.entities.AudioSource

import syu.recyclerview.Node
import syu.recyclerview.ViewHolder

open class AudioItem : Node<AudioSource>() {
    override fun getViewType(): Int {
        return R.layout.music_track_layout
    }

    override fun onBindViewHolder(holder: ViewHolder) {
        // Cleared first so a recycled row never shows the previous track's cover while the new one
        // loads.
        holder.setImageView(R.id.music_item_cover, null)
        val favoriteView = holder.findViewById<CheckBox>(R.id.music_item_favorite)
        if (favoriteView != null) {
            favoriteView.isChecked = data?.favorite ?: false
            // Display only; taps go to the row's click.
            favoriteView.isClickable = false
        }
        val song = data
        if (song != null) {
            // Path equality decides the highlight, so two entries with the same file both light
            // up.
            holder.itemView.isSelected =
                LauncherApplication.me.musicPresenter.playingSong?.let { it.path == song.path } ?: false
            // The selected row scrolls its title as a marquee; other titles are cut with an
            // ellipsis at the end.
            holder.setTextView(
                R.id.music_item_title,
                if (holder.itemView.isSelected) TextUtils.TruncateAt.MARQUEE else TextUtils.TruncateAt.END
            )
            holder.setTextView(R.id.music_item_title, song.displayName ?: "")
            if (song.artist == MediaFiles.UNKNOWN) {
                holder.setTextView(R.id.music_item_artist, R.string.artist_unknown)
            } else {
                holder.setTextView(R.id.music_item_artist, song.artist!!)
            }
            // The callback sets the bitmap whenever loading finishes.
            MusicRes.require().handleMusic(song) { _, bmp ->
                holder.setImageViewWithBimap(R.id.music_item_cover, bmp)
            }
        }
    }

    override fun onClick(holder: RecyclerView.ViewHolder, position: Int) {
        // The id is narrowed to Int and passed with list code 2; nothing happens without an id.
        data?.id?.let {
            MusicEntry.musicPresenter?.playPlayListWithId(2, it.toInt())
        }
    }
}
