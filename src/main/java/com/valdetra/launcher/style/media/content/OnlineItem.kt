/*
 * A RecyclerView row node for one online radio station: it shows a two-digit position, loads the
 * station cover and starts the station on click. onBindViewHolder records the holder, tags the row
 * view with this node and, when data is present, registers the node as a play-state listener of
 * the online presenter. The presenter then calls onChanged, which replaces the number with an
 * animated note on the row whose path matches the current source and restores it on every other
 * row.
 */
package com.valdetra.launcher.style.media.content

import android.graphics.drawable.AnimationDrawable
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.valdetra.launcher.LauncherApplication
import com.valdetra.launcher.R
import com.valdetra.launcher.utils.RadioRes
import com.valdetra.media.entities.MediaSource
import com.valdetra.media.entities.RadioSource
import com.valdetra.media.service.MediaPresenter

import syu.recyclerview.Node
import syu.recyclerview.ViewHolder

class OnlineItem() : Node<RadioSource>(),MediaPresenter.OnPlayStateChangedListener {
    /**
     * A getter, so the presenter is read from the application on every access instead of being
     * held by the node.
     */
    private val mPresenter: MediaPresenter get() = LauncherApplication.me.onlinePresenter
    override fun getViewType(): Int = R.layout.style_online_item_layout
    private var viewHolder: ViewHolder? = null
    override fun onBindViewHolder(holder: ViewHolder) {
        // layoutPosition is zero-based, so position 0 shows "01" and position 9 shows "10"; from
        // 100 onward the text grows to three digits.
        val index = holder.layoutPosition + 1
        holder.setTextView(R.id.music_item_index, String.format("%02d", index))
        // Clearing the cover and selection keeps a recycled row from showing the previous station
        // until the async cover load and the next onChanged arrive.
        holder.setImageView(R.id.music_item_cover, null)
        holder.itemView.isSelected = false
        // Unregister first so rebinding never adds this node twice; with null data it stays
        // unregistered. The node this holder showed before is unregistered too, so it no longer
        // updates a row that now shows another station.
        mPresenter.unregisterOnPlayStateChangedListener(this)
        (holder.itemView.tag as? OnlineItem)?.takeIf { it.viewHolder === holder }
            ?.let { mPresenter.unregisterOnPlayStateChangedListener(it) }
        // The tag lets the next node bound to this holder find and unregister this one, and
        // viewHolder is the row that onChanged writes to.
        holder.itemView.tag = this
        viewHolder = holder
        val radioSource = data ?: return
        mPresenter.registerOnPlayStateChangedListener(this)
        // load the station cover into this row
        RadioRes.require().handleOnline(radioSource.path) { _, bitmap ->
            holder.setImageViewWithBimap(R.id.music_item_cover, bitmap)
        }
    }

    override fun onClick(holder: RecyclerView.ViewHolder, position: Int) {
        // Clicks on a node without data are ignored.
        val radioSource = data ?: return
        mPresenter.playPlayListWithId(8, radioSource.id!!)
    }

    /**
     * Nodes with equal data count as equal, whichever holder they are bound to.
     */
    override fun equals(other: Any?): Boolean {
        if(other is OnlineItem){
            return data == other.data
        }
        return super.equals(other)
    }

    override fun onChanged(isPlaying: Boolean, source: MediaSource?) {
        // A null source marks no row as current, and a match needs only an equal path.
        val isCurrent = source != null && source.path == data?.path
        val indexView = viewHolder?.findViewById<TextView>(R.id.music_item_index)
        if (isCurrent) {
            // The text is cleared so only the animated background shows, and the animation runs
            // only while playing.
            indexView?.setBackgroundResource(R.drawable.musical_note_anim)
            indexView?.text = ""
            if (isPlaying) {
                (indexView?.background as AnimationDrawable?)?.start()
            } else {
                (indexView?.background as AnimationDrawable?)?.stop()
            }
        } else {
            // This restores the same "%02d" index text that onBindViewHolder writes.
            val index = viewHolder?.layoutPosition ?: 0
            indexView?.text = String.format("%02d", index + 1)
            indexView?.background = null
        }
        viewHolder?.itemView?.isSelected = isCurrent
    }

}
