/*
 * Shows the current song (title, artist, album art, play/pause, play mode, seek bar and time
 * labels) next to a scrolling play list. onViewCreated creates a MediaPresenter for the play, next
 * and previous buttons, publishes it in MusicEntry, loads the list and watches the play-list URI.
 * onDestroyView undoes each of those steps. The three onChanged callbacks get mode, state/song and
 * progress updates only while the listeners are registered, which is between onResume and onPause
 * and while the fragment is not hidden. updateList stores the playing song's row in lastPosition,
 * and onChanged(isPlaying, song) uses it to repaint the old and new rows.
 */
package com.valdetra.launcher1.style.media.content

import android.graphics.drawable.Drawable
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.aking.featurekit.extensions.view.addSpacingDecoration
import com.valdetra.launcher1.LauncherApplication
import com.valdetra.launcher1.MusicEntry
import com.valdetra.launcher1.R
import com.valdetra.launcher1.style.StyleFragment
import com.valdetra.launcher1.utils.MusicRes
import com.valdetra.media.MediaFiles
import com.valdetra.media.entities.AudioSource
import com.valdetra.media.entities.MediaSource
import com.valdetra.media.player.PlayMode
import com.valdetra.media.provider.MediaProviderUtils
import com.valdetra.media.service.MediaPresenter
import com.valdetra.media.service.MediaPresenter.OnPlayModeChangedListener
import com.valdetra.media.service.MediaPresenter.OnPlayProgressChangedListener
import com.valdetra.media.service.MediaPresenter.OnPlayStateChangedListener

import kotlin.math.abs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import qin.skin.SkinCore
import qin.skin.SkinDelegate
import qin.skin.item.attr.base.DrawableSkinAttr

import syu.recyclerview.Node
import syu.recyclerview.NodeAdapter
import syu.recyclerview.NodeDiffAdapter
import syu.recyclerview.layoutmanager.JLinearLayoutManager

class MusicContent : StyleFragment(R.layout.auto_style_music_content),
    OnPlayModeChangedListener,
    OnPlayStateChangedListener,
    OnPlayProgressChangedListener {

    private var playView: ImageView? = null
    private var titleView: TextView? = null
    private var artistView: TextView? = null
    private var albumView: ImageView? = null
    private var modeView: ImageView? = null
    private var progressBar: SeekBar? = null
    private var playTimeView: TextView? = null
    private var totalTimeView: TextView? = null
    private var currentTotalView: TextView? = null
    private var mFavorite: CheckBox? = null

    /**
     * True while the user drags the seek bar, so progress callbacks do not move the thumb under
     * the finger.
     */
    var isTouching = false
    var mediaPresenter: MediaPresenter? = null

    var songsRecyclerView: RecyclerView? = null
    var noDataMsg:View ?=null

    var mAdapter = NodeAdapter()
    /**
     * Adapter row of the song last shown as playing, or -1 when none; onChanged repaints this row
     * when the song changes.
     */
    var lastPosition = -1

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        playView = view.findViewById(R.id.music_play_pause)
        titleView = view.findViewById(R.id.style_radio_freq_title)
        artistView = view.findViewById(R.id.song_artist)
        albumView = view.findViewById(R.id.style_radio_icon)
        modeView = view.findViewById(R.id.music_loop_mode)
        progressBar = view.findViewById(R.id.play_seek_bar)
        playTimeView = view.findViewById(R.id.play_time)
        totalTimeView = view.findViewById(R.id.totle_time)
        currentTotalView = view.findViewById(R.id.time_current_total)
        mFavorite = view.findViewById(R.id.style_music_favorite)
        noDataMsg = view.findViewById(R.id.style_music_no_data_msg)


        // Created for each view and released by unbind in onDestroyView.
        mediaPresenter =
            MediaPresenter(requireContext(), "com.valdetra.media.music.MusicService",
                requireView().findViewById(R.id.music_play_pause),
                requireView().findViewById(R.id.music_next),
                requireView().findViewById(R.id.music_prev))
        // Lets the skin core apply mSkinAttr to the play button, so its icon follows both the skin
        // and the play state.
        playView?.let { mSkinCore.addSkinAttr(it, mSkinAttr) }

        modeView?.setOnClickListener {
            mediaPresenter?.nextPlayMode()
        }

        progressBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

            // Set only by user moves; null after a drag with no change, so releasing does not
            // seek.
            var toProgress: Int? = null

            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    toProgress = progress
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                isTouching = true
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // Seeks once, on release, to the last position dragged to, not on every move.
                toProgress?.let { progress ->
                    mediaPresenter?.seekTo(progress)
                }
                toProgress = null
                isTouching = false
            }
        })

        albumView?.setOnClickListener {
            try {
                startActivity(Intent("com.valdetra.music").apply {
                    setPackage("com.valdetra.media")
                })
            } catch (e: ActivityNotFoundException) {
            }
        }

        songsRecyclerView = view.findViewById<RecyclerView>(R.id.style_radio_list)?.apply {
            layoutManager = JLinearLayoutManager(context)
            adapter = mAdapter
            itemAnimator =
                DefaultItemAnimator().apply {
                    addDuration = 250L
                    removeDuration = 250L
                }
            tag = this@MusicContent
            // A recycled row whose tag is a MusicItem is unbound from its holder; the adapter =
            // null step in onDestroyView relies on this.
            addRecyclerListener { (it.itemView.tag as? MusicItem)?.unbindViewHolder(it) }
            addSpacingDecoration(
                top=resources.getDimensionPixelSize(R.dimen.size_media_decoration_top),
                bottom=resources.getDimensionPixelSize(R.dimen.size_media_decoration_bottom),
                includeEdge=true
            )
        }
        MusicEntry.musicPresenter = mediaPresenter
        // The first load runs at once, without the 300 ms delay the observer adds.
        updateRunner.run()

        // notifyForDescendants is false, so only changes to this exact URI are reported; this also
        // first creates the lazy observer.
        requireContext().contentResolver.registerContentObserver(Uri.parse( "content://com.valdetra.media/list/1"),false,handlePlayList)

    }

    /**
     * Mirrors onResume/onPause, so a hidden fragment receives no presenter updates.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            mediaPresenter?.unregisterOnPlayModeChangedListener(this)
            mediaPresenter?.unregisterOnPlayStateChangedListener(this)
            mediaPresenter?.unregisterOnPlayProgressChangedListener(this)
        } else {
            mediaPresenter?.registerOnPlayModeChangedListener(this)
            mediaPresenter?.registerOnPlayStateChangedListener(this)
            mediaPresenter?.registerOnPlayProgressChangedListener(this)
        }
    }

    override fun onResume() {
        Log.e("Home"," === MusicContent onResume ")
        mediaPresenter?.registerOnPlayModeChangedListener(this)
        mediaPresenter?.registerOnPlayStateChangedListener(this)
        mediaPresenter?.registerOnPlayProgressChangedListener(this)
        super.onResume()
        // Updates missed while paused are made up here: the list is reloaded and the current song
        // is applied again.
        updateRunner.run()
        LauncherApplication.me.musicPresenter.playingSong?.let {
            Log.e("music"," === MusicContent onResume  $it ")
            onChanged(mediaPresenter?.isPlaying() ?: false, it)
        }
    }


    override fun onPause() {
        Log.e("Home"," === MusicContent onPause ")
        super.onPause()
        mediaPresenter?.unregisterOnPlayModeChangedListener(this)
        mediaPresenter?.unregisterOnPlayStateChangedListener(this)
        mediaPresenter?.unregisterOnPlayProgressChangedListener(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops list reloads before the adapter and presenter are released.
        requireContext().contentResolver.unregisterContentObserver(handlePlayList)
        job?.cancel()
        // Recycles every row, so no song node stays registered with the presenter.
        songsRecyclerView?.adapter = null
        MusicEntry.musicPresenter = null
        mediaPresenter?.unbind()
        mediaPresenter = null
    }

    /**
     * Any mode other than the three named falls back to the list icon.
     */
    override fun onChanged(mode: PlayMode) {
        val modeRes = when (mode) {
            PlayMode.LOOP -> R.drawable.style_media_expand_loop
            PlayMode.SINGLE -> R.drawable.style_media_expand_single
            PlayMode.SHUFFLE -> R.drawable.style_media_expand_shuff
            else -> R.drawable.style_media_expand_list
        }
        modeView?.setImageResource(modeRes)
    }

    override fun onChanged(isPlaying: Boolean, song: MediaSource?) {
        // Removes the previous song's listener; a new one is set only when song is non-null.
        mFavorite?.setOnCheckedChangeListener(null)
        // With no song the bar's max falls back to 100000.
        progressBar?.max = song?.duration ?: 100000
        // Re-runs mSkinAttr to switch between the play and pause icons; skinDelegate must be
        // non-null here.
        playView?.let { mSkinAttr.apply(it, mSkinCore.skinDelegate!!) }
        // Falls back to the default title when the name is null or MediaFiles.UNKNOWN; the artist
        // replaces only UNKNOWN, so a null artist leaves the text empty.
        titleView?.text = if (song?.displayName != null && song.displayName != MediaFiles.UNKNOWN) {
            song.displayName
        } else {
            getString(R.string.mode_music_title)
        }
        artistView?.text =
            if (song?.artist == MediaFiles.UNKNOWN) getString(R.string.artist_unknown) else song?.artist
        song?.let {
            // Toggling writes the new favorite state of this song to the media provider.
            mFavorite?.setOnCheckedChangeListener { _, isChecked ->
                song.favorite = isChecked
                MediaProviderUtils.update(requireContext().contentResolver, song)
            }
        }


        MusicRes.require().handleMusic(song) { favorite, bmp ->
            mFavorite?.isChecked= favorite
            albumView?.setImageBitmap(bmp)
        }
        // Progress updates run only while playing.
        mediaPresenter?.enablePlayProgress(isPlaying)
        // -1 when there is no song or it is not in the list.
        val position = song?.let { mAdapter.mData.positionOf(it) } ?: -1

        songsRecyclerView?.apply {
            val firstItemVisible = (layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
            val lastItemVisible = (layoutManager as LinearLayoutManager).findLastVisibleItemPosition()

            // Example: lastPosition 3, position 7, visible rows 0..5: row 3 is repainted, 7 is
            // past 5 and only 4 rows away, so the list scrolls smoothly; row 7 is repainted and
            // lastPosition becomes 7. A jump of more than 5 rows, or lastPosition -1, scrolls at
            // once.
            if (lastPosition != position) {
                if (lastPosition >= 0) {
                    mAdapter.notifyItemChanged(lastPosition)
                }
                if (position >= 0 && (position <= firstItemVisible || position > lastItemVisible)) {
                    if (lastPosition != -1 && abs(position - lastPosition) <= 5) {
                        smoothScrollToPosition(position)
                    } else {
                        scrollToPosition(position)
                    }
                }
                if (position >= 0) {
                    mAdapter.notifyItemChanged(position)
                }
                lastPosition = position
            }
        }
    }

    override fun onChanged(progress: Int, duration: Int) {
        if (!isTouching) {
            progressBar?.setProgress(progress, false)
        }
        // Values are in milliseconds: progress 125000 gives 125 s, shown as 02:05.
        val currentS = progress / 1000
        val totalS = duration / 1000
        playTimeView?.text =
            String.format("%02d:%02d", currentS / 60, currentS % 60)
        totalTimeView?.text =
            String.format("%02d:%02d", totalS / 60, totalS % 60)
        currentTotalView?.text = String.format(
            "%02d:%02d/%02d:%02d",
            currentS / 60,
            currentS % 60,
            totalS / 60,
            totalS % 60
        )
    }

    /**
     * Posted with a delay by the play-list observer, and also run directly on create and resume.
     */
    val updateRunner = Runnable { updateList() }
    private var job: Job? = null
    private fun updateList() {
        // Cancels a load that is still running, so only the newest list is applied.
        job?.cancel()
        job=null
        Log.e("Home","play list ------------>> 00")
        // This scope is not tied to the lifecycle; only the cancel in onDestroyView stops it.
        job = CoroutineScope(Dispatchers.IO).launch {
            val sources = MediaProviderUtils.playListAudios(requireContext().contentResolver)
            val items = Node.createNodesWithAdapter(sources, MusicItem::class.java, mAdapter)
            // The diff runs on the IO thread, against the adapter's current children, with move
            // detection on.
            val callback = AudioSourceDiff(mAdapter.mData.children, items)
            val diffResult = DiffUtil.calculateDiff(callback, true)
            Log.e("Home","play list ------------>> 01  "+sources.size)
            withContext(Dispatchers.Main) {
                noDataMsg?.visibility= if (sources.size>0)View.GONE else View.VISIBLE
                diffResult.dispatchUpdatesTo(mAdapter)
                // The diff result has already sent the change events, so the new nodes are swapped
                // in without another notification.
                mAdapter.replaceWithoutNotify(items)
                val position = LauncherApplication.me.musicPresenter.playingSong?.let {
                    mAdapter.mData.positionOf(it)
                }?:-1
                if (position>=0){
                    songsRecyclerView?.scrollToPosition(position)
                }
                // Reset against the reloaded list, so the next song change compares rows in the
                // new order.
                lastPosition=position
            }
        }
    }


    private val mSkinCore by lazy {
        SkinCore.skinCore()
    }
    /**
     * Resolves the play/pause icon from the current play state each time it is applied.
     */
    private val mSkinAttr = object : DrawableSkinAttr(defId = R.drawable.icon_style_media_play) {

        override fun apply(view: View, newDrawable: Drawable) {
            if (view is ImageView) {
                view.setImageDrawable(newDrawable)
            }
        }

        override fun apply(view: View, delegate: SkinDelegate) {
            val isPlaying = mediaPresenter?.isPlaying() ?: false
            // Chooses the resource name and default id before super resolves the drawable for the
            // current skin.
            resTitle = if (!isPlaying) "icon_style_media_play" else "icon_style_media_pause"
            defId = if (!isPlaying) R.drawable.icon_style_media_play else R.drawable.icon_style_media_pause
            super.apply(view, delegate)
        }
    }

    /**
     * Lazy, so it is created with mh when onViewCreated first registers it.
     */
    private val handlePlayList by lazy { HandlePlayListObserver(this,mh)}

    // Audio items count as unchanged when id, path and favorite state match
    inner class AudioSourceDiff(mOldList: List<Node<*>>? = null, mNewList: List<Node<*>>? = null) :
        NodeDiffAdapter(mOldList, mNewList) {

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            // A missing list or an out-of-range position gives null data, and the comparison falls
            // back to super.
            val oldNode = oldList?.takeIf { oldItemPosition < it.size }?.get(oldItemPosition)
            val newNode = newList?.takeIf { newItemPosition < it.size }?.get(newItemPosition)
            val oldData = oldNode?.data
            val newData = newNode?.data
            if (oldData is AudioSource && newData is AudioSource) {
                return oldData.id == newData.id &&
                    oldData.path == newData.path &&
                    oldData.favorite == newData.favorite
            }
            return super.areContentsTheSame(oldItemPosition, newItemPosition)
        }
    }

}
