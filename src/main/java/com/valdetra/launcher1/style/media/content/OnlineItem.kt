/*
 * Shows one online radio source in a list row and follows the online presenter's play state,
 * selecting the row whose path is playing. Binding detaches the holder's previous node and
 * registers this node only for non-null data. RadioRes then looks up the source by path and fills
 * in the title, the details line and the cover. equals treats two items with equal data as equal.
 */
package com.valdetra.launcher1.style.media.content

import android.graphics.Bitmap

import androidx.recyclerview.widget.RecyclerView

import com.valdetra.launcher1.LauncherApplication
import com.valdetra.launcher1.R
import com.valdetra.launcher1.utils.RadioRes
import com.valdetra.media.entities.MediaSource
import com.valdetra.media.entities.RadioSource
import com.valdetra.media.service.MediaPresenter

import syu.recyclerview.Node
import syu.recyclerview.ViewHolder

class OnlineItem : Node<RadioSource>(), MediaPresenter.OnPlayStateChangedListener {
    private var viewHolder : ViewHolder? = null

    override fun getViewType(): Int {
        return R.layout.style_online_item_layout
    }

    override fun onChanged(isPlaying: Boolean, source: MediaSource?) {
        var isSelected = false
        source?.let { isSelected = (it.path == data?.path) }
        viewHolder?.itemView?.isSelected = isSelected
    }

    override fun onBindViewHolder(holder: ViewHolder) {
        val number = String.format("%02d", holder.layoutPosition + 1)
        holder.setTextView(R.id.music_item_index, number)
        // The cover is cleared so that a reused holder does not keep the previous image until the
        // callback supplies a new one.
        holder.setImageView(R.id.music_item_cover, null)
        holder.itemView.isSelected = false
        // Removed before the data check so that a row bound with null data stops receiving
        // play-state changes; the node this holder showed before stops too.
        (holder.itemView.tag as? OnlineItem)?.unbindViewHolder(holder)
        holder.itemView.tag = this
        mPresenter.unregisterOnPlayStateChangedListener(this)
        viewHolder = holder
        data?.let { item ->
            mPresenter.registerOnPlayStateChangedListener(this)
            RadioRes.require().handleOnline(item.path) { source: RadioSource?, bitmap: Bitmap ->
                holder.setTextView(R.id.music_item_title, source?.title ?: holder.itemView.resources.getString(R.string.mode_online_title))
                val country = source?.country ?: ""
                val local = source?.local ?: ""
                val type = source?.type ?: ""
                // Missing parts become empty strings but keep their spaces. For example, country
                // "FR", no local and type "News" give "FR  News".
                holder.setTextView(R.id.music_item_artist, "$country $local $type")
                holder.setImageViewWithBimap(R.id.music_item_cover, bitmap)
            }
        }
    }

    override fun onClick(holder: RecyclerView.ViewHolder, position: Int) {
        // The item id must be non-null.
        data?.let { mPresenter.playPlayListWithId(8, it.id!!) }
    }

    override fun equals(other: Any?): Boolean {
        other?.let {
            if (it is OnlineItem) {
                return data == it.data
            }
        }
        // Any other object falls back to the inherited comparison.
        return super.equals(other)
    }

    private val mPresenter : MediaPresenter
        get() = LauncherApplication.me.onlinePresenter

    /**
     * Unregisters while this node still drives holder, once holder is rebound or recycled.
     */
    fun unbindViewHolder(holder: RecyclerView.ViewHolder) {
        if (viewHolder === holder) mPresenter.unregisterOnPlayStateChangedListener(this)
    }
}
