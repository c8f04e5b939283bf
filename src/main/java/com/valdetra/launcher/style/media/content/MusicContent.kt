/*
 * Shows the current song's title, artist, album art, favorite flag, play mode and progress, plus a
 * list of play-list audios, for one launcher style page. A MediaPresenter bound to the music
 * service pushes mode, play-state and progress events into the three onChanged overloads, but only
 * while the fragment is resumed or not hidden. The list is reloaded by updateRunner: the audios
 * are read and diffed against the adapter's current children on an IO coroutine, then swapped in
 * on the main thread. A ContentObserver on the play-list URI reschedules that reload, and the play
 * button's skin attribute picks its icon from the presenter's playing state each time it is
 * applied.
 */
package com.valdetra.launcher.style.media.content

import android.content.Intent
import android.database.ContentObserver
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import androidx.core.view.isGone
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.valdetra.launcher.LauncherApplication
import com.valdetra.launcher.MusicEntry
import com.valdetra.launcher.R
import com.valdetra.launcher.style.StyleFragment
import com.valdetra.launcher.utils.MusicRes
import com.valdetra.manger.AutoManager
import com.valdetra.media.MediaFiles
import com.valdetra.media.entities.AudioSource
import com.valdetra.media.entities.MediaSource
import com.valdetra.media.player.PlayMode
import com.valdetra.media.provider.MediaProviderUtils
import com.valdetra.media.service.MediaPresenter

import qin.skin.SkinCore
import qin.skin.SkinDelegate
import qin.skin.item.attr.base.DrawableSkinAttr
import qin.skin.lisenter.OnSkinAttrLoadedCompletedListener

import syu.recyclerview.Node
import syu.recyclerview.NodeAdapter
import syu.recyclerview.NodeDiffAdapter
import syu.recyclerview.layoutmanager.JLinearLayoutManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import kotlin.math.abs

class MusicContent : StyleFragment(R.layout.auto_style_music_content),
    MediaPresenter.OnPlayModeChangedListener,
    MediaPresenter.OnPlayStateChangedListener,
    MediaPresenter.OnPlayProgressChangedListener {
    /**
     * View references stay null until onViewCreated assigns them, so every use goes through a safe
     * call.
     */
    private var playView: ImageView? = null
    private var titleView: TextView? = null
    private var artistView: TextView? = null
    private var albumView: ImageView? = null
    private var mFavorite: CheckBox? = null
    var noDataMsg: View? = null
    private var modeView: ImageView? = null
    private var progressBar: SeekBar? = null
    var playTimeTv: TextView? = null
    var remineTimeTv: TextView? = null
    var songsRecyclerView: RecyclerView? = null
    private var job: Job? = null
    var mediaPresenter: MediaPresenter? = null
    /**
     * True while the user drags the seek bar; progress events then leave the bar alone so they
     * don't pull the thumb away from the finger.
     */
    var isTouching = false
    val mAdapter = NodeAdapter()
    /**
     * Adapter position of the song last handled by onChanged(isPlaying, song); -1 means none yet,
     * which forces a direct jump on the next scroll.
     */
    var lastPosition = -1

    private val mSkinCore by lazy { SkinCore.skinCore() }
    private val mSkinAttr = object : DrawableSkinAttr(defId = R.drawable.icon_style_media_play) {
        override fun apply(view: View, newDrawable: Drawable) {
            if (view is ImageView) {
                view.setImageDrawable(newDrawable)
            }
        }

        // Switches between the play and pause icon depending on the playback state
        override fun apply(view: View, delegate: SkinDelegate) {
            // A missing presenter counts as not playing, so the play icon is shown; name and
            // default id are set before super.apply so the base apply uses the chosen pair.
            val isPlaying = mediaPresenter?.isPlaying ?: false
            setResTitle(if (isPlaying) "icon_style_media_pause" else "icon_style_media_play")
            setDefId(if (isPlaying) R.drawable.icon_style_media_pause else R.drawable.icon_style_media_play)
            super.apply(view, delegate)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        playView = view.findViewById(R.id.music_play_pause)
        titleView = view.findViewById(R.id.style_radio_freq_title)
        artistView = view.findViewById(R.id.song_artist)
        albumView = view.findViewById(R.id.style_radio_icon)
        modeView = view.findViewById(R.id.music_loop_mode)
        progressBar = view.findViewById(R.id.play_seek_bar)
        playTimeTv = view.findViewById(R.id.media_play_time)
        remineTimeTv = view.findViewById(R.id.media_play_remine)
        mFavorite = view.findViewById(R.id.style_music_favorite)
        noDataMsg = view.findViewById(R.id.style_music_no_data_msg)

        view.findViewById<View?>(R.id.style_media_eq)?.setOnClickListener {
            AutoManager.requestInstance().mainController.sendCmd(133, 545)
        }

        // The presenter gets the service class name and the play, next and previous views; it is
        // handed to MusicEntry below and unbound in onDestroy.
        mediaPresenter = MediaPresenter(
            requireContext(),
            "com.valdetra.media.music.MusicService",
            requireView().findViewById(R.id.music_play_pause),
            requireView().findViewById(R.id.music_next),
            requireView().findViewById(R.id.music_prev)
        )
        playView?.let { view -> mSkinCore.addSkinAttr(view, mSkinAttr) }
        // Each completed skin load re-registers the fragment as mode listener; unregistering first
        // avoids stacking a second registration.
        mSkinCore.addOnSkinAttrLoadedCompletedListener(view.context,
            object : OnSkinAttrLoadedCompletedListener {
                override fun onCompleted(delegate: SkinDelegate) {
                    mediaPresenter?.unregisterOnPlayModeChangedListener(this@MusicContent)
                    mediaPresenter?.registerOnPlayModeChangedListener(this@MusicContent)
                }
            })

        modeView?.setOnClickListener { mediaPresenter?.nextPlayMode() }
        progressBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Holds only user-made progress; it stays null if the thumb was touched but not moved,
            // so releasing it then seeks nothing.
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
                // The seek is sent once on release, not on every step; dragging to 65000 sends
                // seekTo(65000) when the finger lifts.
                toProgress?.let { mediaPresenter?.seekTo(it) }
                toProgress = null
                isTouching = false
            }
        })
        albumView?.setOnClickListener {
            val intent = Intent("com.valdetra.music")
            intent.setPackage("com.valdetra.media")
            startActivity(intent)
        }

        songsRecyclerView = view.findViewById<RecyclerView>(R.id.style_radio_list)?.also {
            it.layoutManager = JLinearLayoutManager(view.context)
            it.adapter = mAdapter
            it.itemAnimator = DefaultItemAnimator().apply {
                addDuration = 250L
                removeDuration = 250L
            }
            it.tag = this
        }
        MusicEntry.setMusicPresenter(mediaPresenter)

        // Loads the list right away; the observer below only covers later changes to the play
        // list.
        updateRunner.run()
        // With notifyForDescendants false, only changes reported on this exact URI trigger a
        // reload; the observer is unregistered in onDestroy.
        requireContext().contentResolver.registerContentObserver(
            Uri.parse("content://com.valdetra.media/list/1"), false,
            handlePlayList
        )
    }

    /**
     * Mirrors onResume and onPause for show and hide transactions, so a hidden page receives no
     * player events.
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
        Log.e("Home", " === MusicContent onResume ")
        mediaPresenter?.registerOnPlayModeChangedListener(this)
        mediaPresenter?.registerOnPlayStateChangedListener(this)
        mediaPresenter?.registerOnPlayProgressChangedListener(this)

        super.onResume()
        // Removing the pending runner first keeps at most one reload queued; the 200 ms delay lets
        // repeated resumes collapse into one load.
        mh?.removeCallbacks(updateRunner)
        mh?.postDelayed(updateRunner, 200L)

        // Refreshes the views at once from the application's playing song instead of waiting for
        // the next state event.
        LauncherApplication.me.musicPresenter.playingSong?.let {
            Log.e("music", " === MusicContent onResume  $it ")
            onChanged(mediaPresenter?.isPlaying ?: false, it)
        }
    }

    override fun onPause() {
        Log.e("Home", " === MusicContent onPause ")
        super.onPause()
        mediaPresenter?.unregisterOnPlayModeChangedListener(this)
        mediaPresenter?.unregisterOnPlayStateChangedListener(this)
        mediaPresenter?.unregisterOnPlayProgressChangedListener(this)
    }

    override fun onDestroy() {
        requireContext().contentResolver.unregisterContentObserver(
            handlePlayList
        )
        // The global reference is cleared before unbinding so MusicEntry no longer hands out a
        // presenter that is about to be released.
        MusicEntry.setMusicPresenter(null)
        mediaPresenter?.unbind()
        mediaPresenter = null
        super.onDestroy()
    }

    override fun onChanged(mode: PlayMode) {
        // Each mode maps to a skin drawable name with a bundled fallback id; any mode other than
        // the three listed shows the list icon.
        val icon = when (mode) {
            PlayMode.LOOP -> getDrawable("style_media_expand_loop", R.drawable.style_media_expand_loop)
            PlayMode.SINGLE -> getDrawable("style_media_expand_single", R.drawable.style_media_expand_single)
            PlayMode.SHUFFLE -> getDrawable("style_media_expand_shuff", R.drawable.style_media_expand_shuff)
            else -> getDrawable("style_media_expand_list", R.drawable.style_media_expand_list)
        }
        modeView?.setImageDrawable(icon)
    }

    fun getDrawable(resName: String, defValue: Int): Drawable? {
        return SkinCore.skinCore().skinDelegate.getDrawable(resName, "drawable", defValue)
    }

    override fun onChanged(isPlaying: Boolean, song: MediaSource?) {
        // Clearing the listener first means that when song is null no earlier song's listener
        // stays attached to the checkbox.
        mFavorite?.setOnCheckedChangeListener(null)

        // With no song the bar gets a max of 100000 and is disabled; a song with duration 0 or
        // less also disables it, so there is nothing to seek.
        progressBar?.max = song?.duration ?: 100000
        if (song == null) {
            progressBar?.isEnabled = false
        } else {
            progressBar?.isEnabled = song.duration > 0
        }
        playView?.let { mSkinAttr.apply(it, mSkinCore.skinDelegate) }
        // A null or UNKNOWN display name falls back to the mode_music_title string.
        titleView?.text = if (song?.displayName == null || song.displayName == MediaFiles.UNKNOWN) getString(
            R.string.mode_music_title
        ) else song.displayName
        artistView?.text =
            if (song?.artist == MediaFiles.UNKNOWN) getString(R.string.artist_unknown) else song?.artist
        if (song != null)  {
            mFavorite?.setOnCheckedChangeListener { _, isChecked ->
                song.favorite = isChecked
                MediaProviderUtils.update(requireContext().contentResolver, song)
            }
        }
        MusicRes.require().handleMusic(song) { favorite, bitmap ->
            mFavorite?.isChecked = favorite
            albumView?.setImageBitmap(bitmap)
        }
        // Progress events are enabled only while playing.
        mediaPresenter?.enablePlayProgress(isPlaying)

        // A null song gives -1, which skips scrolling but still updates lastPosition.
        val position = song?.let { mAdapter.mData.positionOf(it) } ?: -1
        songsRecyclerView?.let { view ->
            val firstVisibleItemPosition = (view.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
            val lastVisibleItemPosition = (view.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
            // Scrolls only when the position changed and the row is at or above the first visible
            // row or below the last one; a first scroll or a move of more than 5 rows jumps, a
            // shorter one animates. With lastPosition 10, an off-screen row 13 scrolls smoothly,
            // row 20 jumps.
            if (lastPosition != position) {
                if (position >= 0) {
                    if (position <= firstVisibleItemPosition || position > lastVisibleItemPosition) {
                        if (lastPosition == -1 || abs(position - lastPosition) > 5) {
                            view.scrollToPosition(position)
                        } else {
                            view.smoothScrollToPosition(position)
                        }
                    }
                }
                lastPosition = position
            }
        }
    }

    override fun onChanged(progress: Int, duration: Int) {
        // Both values are in milliseconds and integer division drops the remainder: 125400 becomes
        // 125 s, printed as 02:05.
        val p = progress / 1000
        val d = duration / 1000
        if (!isTouching) {
            // The bar works in milliseconds, matching the max taken from song.duration, and moves
            // without animation.
            progressBar?.setProgress(progress, false)
        }
        playTimeTv?.text = String.format("%02d:%02d", p / 60, p % 60)
        // The second label shows the total duration, formatted the same way as the elapsed time.
        remineTimeTv?.text = String.format("%02d:%02d", d / 60, d % 60)
    }

    /**
     * Created on first access when onViewCreated registers it; each change postpones the reload,
     * so a burst of changes yields one load 1 s after the last.
     */
    private val handlePlayList by lazy {
        object : ContentObserver(getMH()) {
            override fun onChange(selfChange: Boolean) {
                getMH()?.removeCallbacks(updateRunner)
                getMH()?.postDelayed(updateRunner, 1000L)
            }
        }
    }

    val updateRunner = Runnable {
        updateList()
    }

    private fun updateList() {
        // Cancelling an older load keeps its result from landing after a newer one; a cancelled
        // coroutine stops at its next suspension point, such as the switch to Main.
        job?.cancel()
        job = null

        Log.e("Home","play list ------------>> 00")
        job = CoroutineScope(Dispatchers.IO).launch {
            val items = MediaProviderUtils.playListAudios(requireContext().contentResolver)
            // Nodes are built and the diff computed off the main thread; the diff is taken against
            // the children the adapter currently holds, with move detection on.
            val newItems = Node.createNodesWithAdapter(items, MusicItem::class.java, mAdapter)
            val result = DiffUtil.calculateDiff(
                AudioSourceDiff(
                    mAdapter.mData.children,
                    newItems
                ), true
            )

            Log.e("Home","play list ------------>> 01  ${items.size}")

            // The children are replaced in place before dispatching, so the adapter's counts
            // already match the new list when the change notifications arrive; this only happens
            // if children is a MutableList.
            withContext(Dispatchers.Main) {
                (mAdapter.mData.children as? MutableList)?.apply {
                    clear()
                    addAll(newItems)
                }

                // Exceptions from dispatching are ignored, so the new children remain in place
                // even if the notifications fail.
                try {
                    result.dispatchUpdatesTo(mAdapter)
                } catch (e: Exception) {
                }

                // The empty message is shown only when the provider returned no audios.
                noDataMsg?.isGone = items.isNotEmpty()
            }
        }
    }

    /**
     * Item identity comes from the base NodeDiffAdapter; contents are equal for two AudioSources
     * only if id, path and favorite all match, so toggling a favorite rebinds the row.
     */
    inner class AudioSourceDiff(
        mOldList: List<Node<*>>? = null,
        mNewList: List<Node<*>>? = null
    ) : NodeDiffAdapter(mOldList, mNewList) {
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val oldList = this.oldList
            val newList = this.newList
            // A position outside a list yields a null node, whose data is not an AudioSource, so
            // the comparison falls back to the base class.
            val oldNode = if ((oldList != null) && (oldItemPosition < oldList.size)) {
                oldList[oldItemPosition]
            } else {
                null
            }
            val newNode = if ((newList != null) && (newItemPosition < newList.size)) {
                newList[newItemPosition]
            } else {
                null
            }
            val oldData = oldNode?.data
            val newData = newNode?.data

            return if (oldData is AudioSource && newData is AudioSource) {
                oldData.id == newData.id
                        && oldData.path == newData.path
                        && oldData.favorite == newData.favorite
            } else super.areContentsTheSame(oldItemPosition, newItemPosition)
        }
    }
}
