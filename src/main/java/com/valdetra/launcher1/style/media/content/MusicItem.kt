/*
 * Shows one audio file in a list row and marks the row selected while that file is the presenter's
 * current source. Binding resets the row and detaches the node this holder showed before. For
 * non-null data it then registers this node as a play-state listener and fills in the title,
 * artist, cover and favorite box. onChanged compares the current source's path with this item's
 * path, so a null source or a different path clears the selection. unbindViewHolder must be called
 * when the holder is rebound or recycled so that the registration is dropped.
 */
package com.valdetra.launcher1.style.media.content

import android.graphics.Bitmap
import android.text.TextUtils
import android.widget.CheckBox

import androidx.recyclerview.widget.RecyclerView

import com.valdetra.launcher1.LauncherApplication
import com.valdetra.launcher1.MusicEntry
import com.valdetra.launcher1.R
import com.valdetra.launcher1.utils.MusicRes
import com.valdetra.media.MediaFiles
import com.valdetra.media.entities.AudioSource
import com.valdetra.media.entities.MediaSource
import com.valdetra.media.service.MediaPresenter

import syu.recyclerview.Node
import syu.recyclerview.ViewHolder

class MusicItem : Node<AudioSource>(), MediaPresenter.OnPlayStateChangedListener {

    private var viewHolder: ViewHolder? = null

    override fun getViewType(): Int {
        return R.layout.style_media_item_layout
    }

    override fun onChanged(isPlaying: Boolean, source: MediaSource?) {
        var selected = false
        // Matching is by path only, so two entries that share a path are both selected.
        source?.let { selected = it.path == data?.path }
        viewHolder?.itemView?.isSelected = selected
    }

    override fun onBindViewHolder(holder: ViewHolder) {
        val number = String.format("%02d", holder.layoutPosition + 1)
        holder.setTextView(R.id.music_item_index, number)
        holder.setImageView(R.id.music_item_cover, null)
        holder.itemView.isSelected = false
        // Removed first so that a node bound with null data stays unregistered and a rebind does
        // not leave an earlier registration behind, nor the node this holder showed before.
        (holder.itemView.tag as? MusicItem)?.unbindViewHolder(holder)
        holder.itemView.tag = this
        mPresenter.unregisterOnPlayStateChangedListener(this)
        viewHolder = holder
        data?.also { item ->
            mPresenter.registerOnPlayStateChangedListener(this)
            holder.setTextView(R.id.music_item_title, TextUtils.TruncateAt.END)
            holder.setTextView(R.id.music_item_title, item.displayName ?: "")
            // An artist equal to MediaFiles.UNKNOWN shows the localized unknown string. Any other
            // artist must be non-null.
            if (item.artist == MediaFiles.UNKNOWN) {
                holder.setTextView(R.id.music_item_artist, R.string.artist_unknown)
            } else {
                holder.setTextView(R.id.music_item_artist, item.artist!!)
            }
            MusicRes.require().handleMusic(item) {
                    _: Boolean, bitmap: Bitmap ->
                holder.setImageViewWithBimap(R.id.music_item_cover, bitmap)
            }
            val favorite = holder.findViewById<CheckBox>(R.id.music_item_favorite)
            favorite?.let { checkbox ->
                checkbox.isChecked = item.favorite
                checkbox.isClickable = false
            }
        }
    }

    override fun onClick(holder: RecyclerView.ViewHolder, position: Int) {
        // Nothing happens if MusicEntry.musicPresenter is null. The item id must be non-null.
        if (data != null) {
            (MusicEntry.musicPresenter)
                    ?.playPlayListWithId(1, data!!.id!!)
        }
    }

    private val mPresenter : MediaPresenter
        get() = LauncherApplication.me.musicPresenter

    /**
     * Unregisters while this node still drives holder, once holder is rebound or recycled.
     */
    fun unbindViewHolder(holder: RecyclerView.ViewHolder) {
        // The identity check keeps this node registered when it has since moved on to a different
        // holder that it still drives.
        if (viewHolder === holder) mPresenter.unregisterOnPlayStateChangedListener(this)
    }

}
