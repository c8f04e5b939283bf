/*
 * Shows online radio playback: a play/pause button whose icon follows the playback state, the
 * current station's title, details and art, a favorite checkbox, and a list of stations. A content
 * observer schedules updateList, which builds nodes and a diff on the IO dispatcher and applies
 * them on Main. Playback events from the application-wide presenter go to onChanged and
 * onlineChanged, which refresh the header and icon and move the list highlight. Those listeners
 * are attached in onResume and when the fragment is shown, and detached in onPause and when it is
 * hidden; the observer lives from onViewCreated to onDestroy.
 */
package com.valdetra.launcher1.style.media.content

import android.content.ActivityNotFoundException
import android.content.Intent
import android.database.ContentObserver
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.aking.featurekit.extensions.view.addSpacingDecoration
import com.valdetra.launcher1.LauncherApplication
import com.valdetra.launcher1.R
import com.valdetra.launcher1.style.StyleFragment
import com.valdetra.launcher1.utils.RadioRes
import com.valdetra.media.entities.MediaSource
import com.valdetra.media.entities.RadioSource
import com.valdetra.media.player.IPlayer
import com.valdetra.media.provider.MediaProviderUtils
import com.valdetra.media.service.MediaPresenter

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

import kotlin.math.abs

class OnlineContent : StyleFragment(R.layout.auto_style_online_content), MediaPresenter.OnPlayStateChangedListener,
    IPlayer.OnlineCallback {

    companion object {
        const val TAG = "Online"
    }

    var playView: ImageView? = null
        private set
    private var titleView: TextView? = null
    private var albumView: ImageView? = null
    private var artistView: TextView? = null
    val mSkinCore by lazy { SkinCore.skinCore() }
    /**
     * Chooses the icon on every apply: onlineState 1 selects the loading animation, otherwise
     * isPlaying picks pause or play. It reads globalOnline, not mOnline, so the icon follows the
     * shared presenter.
     */
    val mSkinAttr: DrawableSkinAttr = object : DrawableSkinAttr(defId = R.drawable.icon_style_media_play) {
        override fun apply(view: View, delegate: SkinDelegate) {
            // State 1: online stream is loading
            if (globalOnline.onlineState == 1) {
                resTitle = "online_loading_anim"
                defId = R.drawable.online_loading_anim
            } else {
                val playing = globalOnline.isPlaying
                resTitle =
                    if (!playing)  "icon_style_media_play" else "icon_style_media_pause"
                defId =
                    if (!playing) R.drawable.icon_style_media_play else R.drawable.icon_style_media_pause
            }
            super.apply(view, delegate)// 刷新图标
        }

        // Animation drawables are started here because setting one on the view does not run it, so
        // without this the loading icon would stay on its first frame.
        override fun apply(view: View, newDrawable: Drawable) {
            if (view is ImageView) {
                view.setImageDrawable(newDrawable)
            }
            Log.e(TAG, " >>>>>>>  00 mSkinAttr apply : ${newDrawable as? AnimationDrawable} ")
            (newDrawable as? AnimationDrawable)?.start()

        }
    }
    private var mFavorite: CheckBox? = null
    private var mOnline: MediaPresenter? = null
    var noDataMsg: View? = null
    var songsRecyclerView: RecyclerView? = null
    var mAdapter = NodeAdapter()
    /**
     * Adapter position of the highlighted station, or -1 for none; onChanged compares against it
     * and notifies both the old row and the new row.
     */
    var lastPosition: Int = -1
    private var job: Job? = null
    /**
     * Created lazily, on its first use at registration in onViewCreated. Each change removes the
     * pending updateRunner before posting it again 300 ms later, so a burst of changes leads to
     * one reload.
     */
    private val handlePlayList: ContentObserver by lazy {
        object : ContentObserver(MH) {
            override fun onChange(selfChange: Boolean) {
                super.onChange(selfChange)
                Log.e(TAG, " ---------------->> online handlePlayList")
                MH?.removeCallbacks(updateRunner)
                MH?.postDelayed(updateRunner, 300)
            }
        }
    }

    val updateRunner = Runnable {
        Log.e(TAG, " ---------------->> updateRunner")
        updateList()
    }

    /**
     * Read through LauncherApplication on every access; this is the presenter that listeners
     * register with. mOnline is a separate instance built per view for the transport buttons.
     */
    val globalOnline: MediaPresenter
        get() = LauncherApplication.me.onlinePresenter

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        playView = view.findViewById(R.id.music_play_pause)
        titleView = view.findViewById(R.id.style_radio_freq_title)
        artistView = view.findViewById(R.id.song_artist)
        albumView = view.findViewById(R.id.style_radio_icon)
        mFavorite = view.findViewById<CheckBox>(R.id.style_music_favorite)
        noDataMsg = view.findViewById(R.id.style_music_no_data_msg)
        // Binds the play, next and prev views to the service named by this string; onDestroy
        // unbinds it.
        mOnline = MediaPresenter(
            requireContext(),
            "com.valdetra.media.online.OnlineRadioService",
            requireView().findViewById(R.id.music_play_pause),
            requireView().findViewById(R.id.music_next),
            requireView().findViewById(R.id.music_prev),
        )
        // Registering with SkinCore lets skin changes run mSkinAttr.apply again on the play
        // button.
        playView?.let { mSkinCore.addSkinAttr(it, mSkinAttr) }
        albumView?.setOnClickListener {
            try {
                // The intent is limited to one package; when no activity handles it the exception
                // is caught and the tap does nothing.
                startActivity(Intent("com.valdetra.online").apply { setPackage("com.valdetra.media") })
            } catch (e: ActivityNotFoundException) {
            }
        }

        songsRecyclerView = view.findViewById(R.id.style_radio_list)
        songsRecyclerView?.apply {
            layoutManager = JLinearLayoutManager(view.context)
            adapter = mAdapter
            itemAnimator = DefaultItemAnimator().apply {
                addDuration = 250
                removeDuration = 250
            }
            tag = this@OnlineContent
            addSpacingDecoration(verticalSpacing = 6, verticalEdge = 6, includeEdge = true)
            // Rows whose itemView tag is an OnlineItem are unbound as they are recycled, so the
            // node lets go of its holder.
            addRecyclerListener { (it.itemView.tag as? OnlineItem)?.unbindViewHolder(it) }
        }
        // Runs the first load at once instead of waiting for the observer; updateList itself
        // returns right away and loads in a coroutine.
        updateRunner.run()
        // notifyForDescendants is false, so only changes reported for exactly this URI trigger a
        // reload.
        requireContext().contentResolver.registerContentObserver(
            Uri.parse("content://com.valdetra.media/list/8"),
            false,
            handlePlayList
        )
    }

    /**
     * Showing or hiding a fragment does not call onPause or onResume, so the presenter listeners
     * are switched here as well.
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

    /**
     * Listeners are attached before the current song is replayed, so the header and highlight
     * catch up on any change made while paused.
     */
    override fun onResume() {
        globalOnline.registerOnPlayStateChangedListener(this)
        globalOnline.registerOnlineCallback(this)
        super.onResume()
        globalOnline.playingSong?.apply {
            Log.e(TAG, " MusicContent onResume  $this ")
            onChanged(mOnline?.isPlaying() == true, this)
        }
        playView?.let { mSkinAttr.apply(it, mSkinCore.skinDelegate) }
    }

    override fun onPause() {
        super.onPause()
        globalOnline.unregisterOnPlayStateChangedListener(this)
        globalOnline.unregisterOnlineCallback(this)
    }

    override fun onDestroyView() {
        // Recycles every row, so no station node stays registered with the shared presenter.
        songsRecyclerView?.adapter = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        requireContext().contentResolver.unregisterContentObserver(handlePlayList)
        mOnline?.unbind()
        super.onDestroy()
    }

    /**
     * The favorite listener is removed first, so a song change never leaves the previous song's
     * write-back attached. For a null song no listener is attached again.
     */
    override fun onChanged(isPlaying: Boolean, song: MediaSource?) {
        Log.e(TAG, " >>>>>>>  00 mSkinAttr  onChanged")
        mFavorite?.setOnCheckedChangeListener(null)
        // The icon refresh is delayed by 100 ms and then run on Main.
        MH?.postDelayed({
            CoroutineScope(Dispatchers.Main).launch {
                playView?.let { mSkinAttr.apply(it, mSkinCore.skinDelegate) }
            }
        }, 100)
        if (song != null) {
            mFavorite?.setOnCheckedChangeListener { _, isChecked ->
                song.favorite = isChecked
                MediaProviderUtils.update(requireContext().contentResolver, song)
            }
        }
        RadioRes.require().handleOnline(song?.path) { radioSource, bmp ->
            mFavorite?.isChecked = radioSource?.favorite ?: false
            albumView?.setImageBitmap(bmp)
            titleView?.text = radioSource?.title
                ?: getString(R.string.mode_online_title)
            // Joins country, local and type with single spaces, and missing parts become empty:
            // null, "AM", "news" gives " AM news".
            artistView?.text = "${radioSource?.country ?: ""} ${radioSource?.local ?: ""} ${radioSource?.type ?: ""}"
        }
        var position = song?.let {
            mAdapter.mData.positionOf(it)
        } ?: -1
        //此处实现滑动播放效果
        songsRecyclerView?.apply {
            val linearLayoutManager = (layoutManager as LinearLayoutManager)
            val firstItemVisible = linearLayoutManager.findFirstVisibleItemPosition()
            val lastItemVisible = linearLayoutManager.findLastVisibleItemPosition()
            // Example, visible rows 0 to 8: moving from 3 to 12 scrolls because 12 > 8, and it
            // jumps because the gap 9 > 5. Moving from 3 to 10 scrolls smoothly. Moving to 7 does
            // not scroll. Position 0 still scrolls because the test is <= firstItemVisible.
            if (lastPosition != position) {
                if (lastPosition >= 0) {
                    mAdapter.notifyItemChanged(lastPosition)
                }
                if (position >= 0 && (position <= firstItemVisible || position > lastItemVisible)) {
                    if (lastPosition == -1 || abs(position - lastPosition) > 5) {
                        scrollToPosition(position)
                    } else {
                        smoothScrollToPosition(position)
                    }
                }
                if (position >= 0) {
                    mAdapter.notifyItemChanged(position)
                }
                lastPosition = position
            }
        }
    }

    /**
     * Cancels any earlier load, so only the latest job goes on to apply its result. When
     * onlineList is null nothing changes, including the no-data message.
     */
    private fun updateList() {
        job?.cancel()
        job = null
        Log.e(TAG, "online play list ------------>> 00")
        job = CoroutineScope(Dispatchers.IO).launch {
            RadioRes.require().onlineList?.apply {
                Log.e(TAG, "online play list ------------>> 01 size : $size")
                val newData =
                    Node.createNodesWithAdapter(this, OnlineItem::class.java, mAdapter)
                val diff = NodeDiffAdapter(mAdapter.mData.children, newData)
                // The second argument asks DiffUtil to detect moved items as well as inserts and
                // removals.
                val result = DiffUtil.calculateDiff(diff, true)
                Log.e(TAG, "play list ------------>> 01  $size")
                withContext(Dispatchers.Main) {
                    noDataMsg?.visibility = if (isNotEmpty()) View.GONE else View.VISIBLE
                    result.dispatchUpdatesTo(mAdapter)
                    // The diff has already notified the adapter, so the nodes are swapped in
                    // without a second notification.
                    mAdapter.replaceWithoutNotify(newData)
                    val position = LauncherApplication.me.onlinePresenter.playingSong?.let {
                        mAdapter.mData.positionOf(it)
                    } ?: -1
                    if (position >= 0) {
                        songsRecyclerView?.scrollToPosition(position)
                    }
                    // lastPosition is reset to match the new list, so the next onChanged compares
                    // against positions in this data.
                    lastPosition = position
                }
            }
        }
    }

    /**
     * The icon attribute reads onlineState from globalOnline, so only a refresh is needed here;
     * the arguments are used just for logging.
     */
    override fun onlineChanged(source: RadioSource?, state: Int) {
        Log.e(TAG, ">>>>>>>>>>>>>>>> #######  010101   onlineChanged source: $source  state: $state ")
        playView?.let { mSkinAttr.apply(it, mSkinCore.skinDelegate) }
    }
}
