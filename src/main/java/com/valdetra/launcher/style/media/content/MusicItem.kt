/*
 * Shows one audio source as a list row with its number, title, artist and either a cover or a
 * favorite mark, and swaps the number for an animated note while that source is the one playing.
 * onBindViewHolder remembers the holder, tags its view with this node and registers the node with
 * the app-wide music presenter, so later onChanged calls restyle the same row. onClick asks the
 * music presenter to play by the source's id.
 */
package com.valdetra.launcher.style.media.content

import android.graphics.drawable.AnimationDrawable
import android.text.TextUtils
import android.util.Log
import android.widget.CheckBox
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.valdetra.launcher.LauncherApplication
import com.valdetra.launcher.MusicEntry
import com.valdetra.launcher.R
import com.valdetra.launcher.utils.MusicRes
import com.valdetra.manger.AutoManager
import com.valdetra.media.MediaFiles
import com.valdetra.media.entities.AudioSource
import com.valdetra.media.entities.MediaSource
import com.valdetra.media.service.MediaPresenter

import syu.recyclerview.Node
import syu.recyclerview.ViewHolder

open class MusicItem : Node<AudioSource>(), MediaPresenter.OnPlayStateChangedListener {

    private val mPresenter get() = LauncherApplication.me.musicPresenter
    override fun getViewType(): Int = R.layout.style_media_item_layout

    override fun onChanged(isPlaying: Boolean, source: MediaSource?) {
        // A playing source matches this row by path only; a null source means nothing is playing,
        // so the row goes back to its number.
        val isPlayingThis = source != null && source.path == data?.path
        val indexView: TextView? = viewHolder?.findViewById(R.id.music_item_index)
        if (isPlayingThis) {
            indexView?.setBackgroundResource(R.drawable.musical_note_anim)
            indexView?.text = ""
            // The background set just above is the note animation, so the cast yields its
            // AnimationDrawable.
            val animation = indexView?.background as AnimationDrawable?
            if (isPlaying) animation?.start() else animation?.stop()
        } else {
            // The number is the 1-based row position padded to two digits; position 4 gives "05",
            // and a missing holder gives "01".
            indexView?.text = String.format("%02d", (viewHolder?.layoutPosition ?: 0) + 1)
            indexView?.background = null
        }
        viewHolder?.itemView?.isSelected = isPlayingThis
    }

    /**
     * Set only in onBindViewHolder; until then onChanged finds no views and changes nothing.
     */
    private var viewHolder: ViewHolder? = null

    override fun onBindViewHolder(holder: ViewHolder) {
        val pos = holder.layoutPosition + 1
        holder.setTextView(R.id.music_item_index, String.format("%02d", pos))
        // The cover is cleared first so a recycled row does not show the previous song's cover
        // before handleMusic answers.
        holder.setImageView(R.id.music_item_cover, null)
        holder.itemView.isSelected = false
        val presenter = mPresenter
        // Unregistering before registering keeps a rebound node registered at most once; a node
        // without data stays unregistered. The node this holder showed before is unregistered
        // too, so it no longer updates a row that now shows another song.
        presenter.unregisterOnPlayStateChangedListener(this)
        (holder.itemView.tag as? MusicItem)?.takeIf { it.viewHolder === holder }
            ?.let { presenter.unregisterOnPlayStateChangedListener(it) }
        // The tag lets the next bind of this holder find and unregister this node.
        holder.itemView.tag = this
        viewHolder = holder
        data?.let {
            mPresenter.registerOnPlayStateChangedListener(this)
            holder.setTextView(R.id.music_item_title, TextUtils.TruncateAt.END)
            holder.setTextView(R.id.music_item_title, it.displayName ?: "")
            // An artist equal to the MediaFiles.UNKNOWN marker shows the localized text; any other
            // artist must be non-null or the !! throws.
            if (it.artist == MediaFiles.UNKNOWN) {
                holder.setTextView(R.id.music_item_artist, R.string.artist_unknown)
            } else {
                holder.setTextView(R.id.music_item_artist, it.artist!!)
            }

            // Favorite rows show the checkbox and leave the cover cleared; other rows hide the
            // checkbox and get the icon as cover.
            MusicRes.require().handleMusic(it) { favorite, icon ->
                //设置专辑图标
                if (favorite) {
                    holder.setVisible(R.id.style_music_favorite, true)
                    holder.findViewById<CheckBox>(R.id.style_music_favorite)?.buttonDrawable =
                        AutoManager.requestInstance().getMainContext()
                            .getDrawable(R.drawable.auto_music_mode_favorite_btn_selector)
                } else {
                    holder.setVisible(R.id.style_music_favorite, false)
                    holder.setImageViewWithBimap(R.id.music_item_cover, icon)
                }
            }

            val btn = holder.itemView.findViewById<CheckBox>(R.id.style_music_favorite)
            if (btn!=null) {
                Log.e("musicitem", "song.artist   artist:" + it.artist+"  favorite:"+it.favorite)
                btn.isChecked = it.favorite
                // The checkbox only mirrors the favorite flag and is not clickable itself.
                btn.isClickable = false
            }
        }
    }

    override fun onClick(holder: RecyclerView.ViewHolder, position: Int) {
        data?.let {
            // The id must be non-null or the !! throws.
            MusicEntry.getMusicPresenter()?.playPlayListWithId(
                1, it.id!!)
        }
    }
}
