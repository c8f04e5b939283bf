/*
 * Runs the online radio page: a header with play control, station title, an artist line and a
 * station icon, above a list of stations. It builds its own MediaPresenter bound to the online
 * radio service for the play, next and previous buttons, and listens to the app-wide online
 * presenter for play-state and online callbacks while resumed or shown. onChanged fills the header
 * through RadioRes and scrolls the list to the playing station. updateList loads the stations on
 * the IO dispatcher, diffs them against the shown nodes and applies the result on the main thread.
 * It runs once when the view is created and again whenever the observed content URI changes, then
 * calls onChanged so the list position matches the new data.
 */
package com.valdetra.launcher.style.media.content

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.valdetra.launcher.LauncherApplication
import com.valdetra.launcher.R
import com.valdetra.launcher.style.StyleFragment
import com.valdetra.launcher.utils.RadioRes
import com.valdetra.manger.AutoManager
import com.valdetra.media.entities.MediaSource
import com.valdetra.media.entities.RadioSource
import com.valdetra.media.player.IPlayer
import com.valdetra.media.service.MediaPresenter

import kotlin.math.abs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import qin.skin.SkinCore

import syu.recyclerview.Node
import syu.recyclerview.NodeAdapter
import syu.recyclerview.NodeDiffAdapter
import syu.recyclerview.layoutmanager.JLinearLayoutManager

class OnlineContent :
    StyleFragment(R.layout.auto_style_online_content), MediaPresenter.OnPlayStateChangedListener,
    IPlayer.OnlineCallback {

    companion object {
        const val TAG = "Online"
    }

    var songsRecyclerView: RecyclerView? = null
    var mAdapter: NodeAdapter = NodeAdapter()
    /**
     * Index of the station last seen playing, or -1 when none was; onChanged uses it to choose a
     * smooth scroll or a jump.
     */
    var lastPosition: Int = -1

    var noDataMsg: View? = null

    private val globalOnline get() = LauncherApplication.me.onlinePresenter

    /**
     * Created in onViewCreated and unbound in onDestroy; its isPlaying is the playing flag handed
     * to onChanged.
     */
    private var mOnline: MediaPresenter? = null

    private val mSkinCore: SkinCore by lazy { SkinCore.skinCore() }

    var playView: ImageView? = null
    private var titleView: TextView? = null
    private var artistView: TextView? = null
    private var albumView: ImageView? = null

    val mSkinAttr = MediaSkinAttr(this, R.drawable.icon_style_media_play)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        playView = view.findViewById(R.id.music_play_pause)
        titleView = view.findViewById(R.id.style_radio_freq_title)
        artistView = view.findViewById(R.id.song_artist)
        albumView = view.findViewById(R.id.style_radio_icon)
        noDataMsg = view.findViewById(R.id.style_music_no_data_msg)

        view.findViewById<View>(R.id.style_media_eq)?.setOnClickListener{
            AutoManager.requestInstance().mainController.sendCmd(133,0x221)
        }

        // The three views are the play/pause, next and previous buttons of this layout.
        mOnline = MediaPresenter(
            requireContext(), "com.valdetra.media.online.OnlineRadioService",
            requireView().findViewById(R.id.music_play_pause),
            requireView().findViewById(R.id.music_next),
            requireView().findViewById(R.id.music_prev),
        )

        //换肤
        playView?.let { mSkinCore.addSkinAttr(it, mSkinAttr) }

        // The station icon opens the media package's online screen through an implicit action
        // limited to that package.
        albumView?.setOnClickListener {
            val intent = Intent("com.valdetra.online")
            intent.setPackage("com.valdetra.media")
            startActivity(intent)
        }

        songsRecyclerView =
            view.findViewById(R.id.style_radio_list)
        songsRecyclerView?.apply {
            layoutManager = JLinearLayoutManager(view.context)
            adapter = mAdapter
            val animator = DefaultItemAnimator()
            animator.addDuration = 250
            animator.removeDuration = 250
            itemAnimator = animator
            // The tag lets code that holds only the RecyclerView reach this fragment.
            tag = this@OnlineContent
        }

        // Runs the load directly; updateRunner only launches the coroutine and returns.
        updateRunner.run()

        // With notifyForDescendants false, only changes to this exact URI reach the observer,
        // which is created lazily here.
        requireContext().getContentResolver()
            .registerContentObserver(Uri.parse("content://com.valdetra.media/list/8"), false, handlePlayList)
    }

    /**
     * Hiding and showing a fragment does not call onPause or onResume, so the listeners are
     * toggled here as well.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            globalOnline.unregisterOnPlayStateChangedListener(this)
            globalOnline.unregisterOnlineCallback(this)
        } else {
            globalOnline.registerOnPlayStateChangedListener(this)
            globalOnline.registerOnlineCallback(this)
        }
    }

    override fun onResume() {
        globalOnline.registerOnPlayStateChangedListener(this)
        globalOnline.registerOnlineCallback(this)
        super.onResume()
        // The header is refreshed at once, since play-state changes made while paused were not
        // received.
        val song = globalOnline.playingSong
        if (song != null) {
            Log.e(TAG, " MusicContent onResume  $song ")
            onChanged(mOnline?.isPlaying ?: false, song)
        }
        playView?.let { mSkinAttr.apply(it, mSkinCore.skinDelegate) }
    }

    override fun onPause() {
        super.onPause()
        globalOnline.unregisterOnPlayStateChangedListener(this)
        globalOnline.unregisterOnlineCallback(this)
    }

    private val handlePlayList by lazy { PlayListObserver(this, getMH()) }

    val updateRunner = Runnable {
        Log.e(TAG, " ---------------->> updateRunner")
        updateList()
    }

    /**
     * A list load still running goes with the view, and a later one finds no list; onViewCreated
     * loads the list again.
     */
    override fun onDestroyView() {
        job?.cancel()
        songsRecyclerView = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        requireContext().getContentResolver().unregisterContentObserver(handlePlayList)
        mOnline?.unbind()
        super.onDestroy()
    }

    override fun onChanged(isPlaying: Boolean, song: MediaSource?) {
        Log.e(TAG, " >>>>>>>  00 mSkinAttr  onChanged")
        // The skin is applied 100 ms later on the main thread; when getMH() gives null it is not
        // reapplied here.
        getMH()?.postDelayed({
            CoroutineScope(Dispatchers.Main).launch {
                playView?.let { mSkinAttr.apply(it, mSkinCore.skinDelegate) }
            }
        }, 100)

        // A missing title falls back to the online mode name; the artist line joins country, local
        // and type with single spaces, so missing parts leave doubled spaces.
        RadioRes.require().handleOnline(song?.path, callback = { source, bmp ->
            albumView?.setImageBitmap(bmp)
            titleView?.text = source?.title ?: getString(R.string.mode_online_title)
            val country = source?.country ?: ""
            val local = source?.local ?: ""
            val type = source?.type ?: ""
            artistView?.text = country + " " + local + " " + type
        })
        // -1 when there is no song or it is not in the list.
        val position = song?.let {
            //position
            mAdapter.mData.positionOf(it)
        } ?: -1

        val recyclerView = songsRecyclerView
        if (recyclerView != null) {
            val firstVisibleIndex =
                (recyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
            val lastVisibleIndex =
                (recyclerView.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()

            if (lastPosition != position) {
                // The first visible row counts as off screen: with rows 3 to 8 visible, position 3
                // or 9 scrolls and 5 does not. A move of at most 5 from the last position scrolls
                // smoothly (4 to 9); a longer one, or the first one, jumps (4 to 20).
                if ((position) >= 0 && ((position) <= firstVisibleIndex || (position) > lastVisibleIndex))
                    if (lastPosition != -1 && abs((position) - lastPosition) <= 5) {
                        recyclerView.smoothScrollToPosition(position)
                    } else {
                        recyclerView.scrollToPosition(position)
                    }
                // Updated even when no scroll was needed, so the next distance is measured from
                // here.
                lastPosition = position
            }
        }

    }


    private var job: Job? = null
    private fun updateList() {
        // Cancelling the earlier load means only the latest list is applied.
        job?.cancel()
        job = null
        Log.e(TAG, "online play list ------------>> 00")
        job = CoroutineScope(Dispatchers.IO).launch {
            RadioRes.require().getOnlineList()?.let { list ->
                Log.e(TAG, "online play list ------------>> 01 size : ${list.size}")
                val nodes =
                    Node.createNodesWithAdapter(list, OnlineItem::class.java, this@OnlineContent.mAdapter)
                // The diff runs off the main thread against the nodes shown now, with move
                // detection on.
                val result = DiffUtil.calculateDiff(NodeDiffAdapter(mAdapter.mData.children, nodes), true)
                Log.e(TAG, "play list ------------>> 01  ${list.size}")
                withContext(Dispatchers.Main) {
                    // The view was destroyed during the load, so there is no list to update.
                    if (songsRecyclerView == null) {
                        return@withContext
                    }
                    // Children are replaced before the updates are dispatched so the adapter
                    // already reports the new data when notified.
                    mAdapter.mData.children = nodes
                    //by diff
                    result.dispatchUpdatesTo(mAdapter)
                    onChanged(mOnline?.isPlaying ?: false, globalOnline.playingSong)
                }
            }
        }
    }

    override fun onlineChanged(source: RadioSource?, state: Int) {
        Log.e(TAG, ">>>>>>>>>>>>>>>> #######  010101 " +
                "  onlineChanged source: $source  state: $state ")
        // Any online state change re-applies the play button's skin.
        playView?.let { mSkinAttr.apply(it, mSkinCore.skinDelegate) }

    }

}
