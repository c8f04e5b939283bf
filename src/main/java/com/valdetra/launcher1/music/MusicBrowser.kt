/*
 * Shows the music library as a list with three tabs (play list, all audio, favorites) and marks
 * the row that is playing. A tab click posts its index to the shared MusicEntry.musicListIndex;
 * the observer then runs updateList, which cancels any earlier load, queries the content resolver
 * on an IO coroutine and swaps the adapter contents on the main thread. onViewCreated creates the
 * MediaPresenter that onResume, onPause and onDestroyView use, so it must run first. Once the
 * service is connected, the play-state listener is registered after a short delay, and onChanged
 * refreshes the old and new playing rows.
 */
package com.valdetra.launcher1.music

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.RadioGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView
import com.valdetra.launcher1.LauncherApplication
import com.valdetra.launcher1.MusicEntry
import com.valdetra.launcher1.R
import com.valdetra.launcher1.music.items.AudioItem
import com.valdetra.launcher1.music.items.FavoriteItem
import com.valdetra.launcher1.music.items.PlayListItem
import com.valdetra.manger.module.main.MainModel
import com.valdetra.media.entities.MediaSource
import com.valdetra.media.provider.MediaProviderUtils
import com.valdetra.media.service.MediaPresenter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import syu.base.BaseApp
import syu.recyclerview.Node
import syu.recyclerview.NodeAdapter
import syu.recyclerview.layoutmanager.JLinearLayoutManager

class MusicBrowser : Fragment(R.layout.music_browser), MediaPresenter.OnPlayStateChangedListener,
    MediaPresenter.OnConnectionStateChangeListener {
    companion object {
        /**
         * Built on first access and reused after that.
         */
        val me: MusicBrowser by lazy { MusicBrowser() }
    }

    private val mainModel by lazy { (LauncherApplication.me as BaseApp).viewModelProvider[MainModel::class.java] }
    private var songsRecyclerView: RecyclerView? = null
    var mAdapter = NodeAdapter()
    private var labelsGroup: RadioGroup? = null
    /**
     * The list load in progress; it is cancelled before a new one starts, so only the latest tab
     * choice fills the adapter.
     */
    private var job: Job? = null
    /**
     * Set in onViewCreated; the lifecycle methods below read it and depend on that having run.
     */
    lateinit var mediaPresenter: MediaPresenter

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        songsRecyclerView = view.findViewById<RecyclerView>(R.id.songs_list)?.apply {
            layoutManager = JLinearLayoutManager(view.context)
            adapter = mAdapter
            itemAnimator = DefaultItemAnimator()
            tag = this@MusicBrowser
        }
        labelsGroup = view.findViewById<RadioGroup>(R.id.list_group)?.apply {
            // Favorites maps to 3, all to 2, and any other checked id to 1 (play list); postValue
            // delivers it to the observer later on the main thread.
            setOnCheckedChangeListener { _, checkedId ->
                MusicEntry.musicListIndex.postValue(
                    when (checkedId) {
                        R.id.list_favorites -> 3
                        R.id.list_all -> 2
                        else -> 1
                    },
                )
            }
        }
        mediaPresenter = MediaPresenter(requireContext(), "com.valdetra.media.music.MusicService")
        mediaPresenter.registerOnConnectionStateChangeListener(this)
        MusicEntry.musicPresenter = mediaPresenter
        // The observer is tied to the view lifecycle, and LiveData hands it any value already set,
        // so a recreated view reloads the last chosen tab.
        MusicEntry.musicListIndex.observe(viewLifecycleOwner) {
            updateList(it)
        }
    }

    override fun onResume() {
        super.onResume()
        // Registers here only when already bound; otherwise onConnectionStateChanged posts the
        // same runnable once the service connects.
        if (mediaPresenter.isBound) {
            mHandler.postDelayed(register, 350)
        }
    }

    private val mHandler by lazy { Handler(Looper.getMainLooper()) }
    /**
     * One shared runnable, so the removeCallbacks call in onPause cancels a pending registration
     * from either source.
     */
    private val register = Runnable { mediaPresenter.registerOnPlayStateChangedListener(this) }
    override fun onChanged(isPlaying: Boolean, source: MediaSource?) {
        // A null source gives -1. For example, if lastPosition is 2 and the source sits at 5, rows
        // 2 and 5 are rebound and lastPosition becomes 5; the same position again changes nothing.
        val position = source?.let { mAdapter.mData.positionOf(it) } ?: -1
        if (lastPosition != position) {
            if (lastPosition >= 0) {
                mAdapter.notifyItemChanged(lastPosition)
            }
            if (position >= 0) {
                mAdapter.notifyItemChanged(position)
            }
            lastPosition = position
        }
    }

    override fun onPause() {
        // Drops any pending delayed registration first, so it cannot register the listener again
        // after the pause.
        mHandler.removeCallbacks(register)
        mediaPresenter.unregisterOnPlayStateChangedListener(this)
        super.onPause()
    }

    override fun onDestroyView() {
        MusicEntry.musicPresenter = null
        mediaPresenter.unregisterOnConnectionStateChangeListener(this)
        mediaPresenter.unbind()
        super.onDestroyView()
    }

    override fun onConnectionStateChanged(connected: Boolean) {
        Log.e("music", "----------------------->>>> onConnectionStateChanged = $connected")
        if (connected) {
            // On connect, reloads the current tab and then registers for play-state changes 200 ms
            // later.
            MusicEntry.musicListIndex.value?.let { updateList(it) }
            mHandler.postDelayed(register, 200)
        }
    }

    /**
     * Each call clears the adapter at once and refills it when the query ends; an index other than
     * 1, 2 or 3 leaves the list empty.
     */
    fun updateList(labelIndex: Int) {
        job?.cancel()
        job = null
        mAdapter.clear()
        lastPosition = 0
        when (labelIndex) {
            1 -> {// play list
                Log.e("music", "play list ------------>> 00")
                job = CoroutineScope(Dispatchers.IO).launch {
                    val list = MediaProviderUtils.playListAudios(requireContext().contentResolver)
                    Log.e("music", "play list ------------>> 01  ${list.size}")
                    withContext(Dispatchers.Main) {
                        mAdapter.replace(Node.createNodesWithAdapter(list, PlayListItem::class.java, mAdapter))
                    }
                }
            }

            2 -> {// all list
                job = CoroutineScope(Dispatchers.IO).launch {
                    val list = MediaProviderUtils.allAudios(requireContext().contentResolver)
                    // The full list is also kept in MusicEntry for other code to reach.
                    MusicEntry.allAudios = list as MutableList<MediaSource>
                    Log.e("music", "all list ------------>> 01  ${list.size}")
                    withContext(Dispatchers.Main) {
                        mAdapter.replace(Node.createNodesWithAdapter(list, AudioItem::class.java, mAdapter))
                    }
                }
            }

            3 -> {// favorite list
                job = CoroutineScope(Dispatchers.IO).launch {
                    val list = MediaProviderUtils.favoriteAudios(requireContext().contentResolver)
                    MusicEntry.favorites = list as MutableList<MediaSource>
                    Log.e("music", "favorites list ------------>> 01  ${list.size}")
                    withContext(Dispatchers.Main) {
                        mAdapter.replace(Node.createNodesWithAdapter(list, FavoriteItem::class.java, mAdapter))
                    }
                }
            }
        }
    }

    /**
     * Row last refreshed as playing; negative when no row is marked.
     */
    var lastPosition = 0
}
