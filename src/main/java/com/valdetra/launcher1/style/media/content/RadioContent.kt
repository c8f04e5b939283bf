/*
 * Shows the radio panel: frequency, band, station title and icon, a tuning ruler, and a list that
 * holds either the band's preset channels or the city's favorite stations. Model state arrives
 * through LiveData observers, which schedule runnables on a main-thread Handler. Removing a
 * runnable before posting it again debounces bursts of updates. Preset rows are built on an IO
 * coroutine from a SparseIntArray and put into the NodeAdapter on Main through a DiffUtil pass.
 * Buttons, ruler ticks and band choices go to the radio controller, and the model changes that
 * result come back through the same observers.
 */
package com.valdetra.launcher1.style.media.content

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.SparseIntArray
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.aking.featurekit.extensions.view.addSpacingDecoration
import com.valdetra.launcher1.LauncherApplication
import com.valdetra.launcher1.R
import com.valdetra.launcher1.style.StyleFragment
import com.valdetra.launcher1.utils.RadioRes
import com.valdetra.launcher1.views.VernierRulerView
import com.valdetra.manger.AutoManager
import com.valdetra.manger.module.main.MainModel
import com.valdetra.manger.module.radio.RadioModel
import com.valdetra.manger.module.radio.RadioUtils
import com.valdetra.radio.entities.RadioStation
import com.valdetra.radio.entities.Station
import com.valdetra.radio.provider.RadioProviderUtils
import com.valdetra.utils.ActivityUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import syu.base.BaseApp
import syu.recyclerview.Node
import syu.recyclerview.NodeAdapter
import syu.recyclerview.NodeDiffAdapter
import syu.recyclerview.layoutmanager.JLinearLayoutManager

/**
 * Receives frequency icons from RadioRes through onUpdate while it is registered in onResume or
 * when shown.
 */
class RadioContent : StyleFragment(R.layout.auto_style_radio_content), View.OnClickListener, View.OnLongClickListener,
    LauncherApplication.UpdateIcon {

    private var radioIcon: ImageView? = null
    private var mRadioTitle: TextView? = null
    private var mBandName: TextView? = null
    private var mBandUnit: TextView? = null

    private var mRadioFreq: TextView? = null
    private var radioPrev: ImageView? = null
    private var radioNext: ImageView? = null
    private var radioScan: ImageView? = null
    private var recyclerView: RecyclerView? = null

    private var radioGroup: RadioGroup? = null

    /**
     * Set when the mBand observer checks a band button itself, so the listener reloads the list
     * instead of sending toBand back to the controller. It is cleared after one listener callback.
     */
    private var isSync = false

    private var mFavorite: CheckBox? = null

    private var mFreqIcon: Bitmap? = null

    private var mRdsBtn: View? = null


    /**
     * May be null, and every call goes through ?., so a missing controller turns the button and
     * ruler actions into no-ops.
     */
    private val radioCtr by lazy { AutoManager.requestInstance().radioController }

    private val radioModel: RadioModel by lazy {
        (LauncherApplication.me as BaseApp).viewModelProvider[RadioModel::class.java]
    }

    private val mainModel: MainModel by lazy {
        (LauncherApplication.me as BaseApp).viewModelProvider[MainModel::class.java]
    }

    private var job: Job? = null

    private val mHandler = Handler(Looper.getMainLooper())
    private val mAdapter = NodeAdapter()

    /**
     * Adapter position of the row last drawn as the current channel. UpdateListForIndex redraws it
     * and then moves it to the new index.
     */
    var lastPosition = 0
    /**
     * Set from mBand. It chooses which channel array channelsChanged reads and what the band
     * buttons do.
     */
    private var isFmBand = true
    /**
     * Preset rows of the shown band, searched by the mChannel and mFreq observers to find the
     * selected row. It is emptied on a band or area change until channelsChanged fills it again.
     */
    private val mChannels = ArrayList<StationWrap>()
    /**
     * Reloads from the current band's channel array, then resets one pending flag. If both flags
     * are true, only the FM flag is reset and the AM flag stays set.
     */
    internal val channelsChanged = Runnable {
        if (isFmBand) {
            radioModel.mFmChannels.value?.also {
                updateChannels(it)
            }
        } else {
            radioModel.mAmChannels.value?.also {
                updateChannels(it)
            }
        }
        if (radioModel.fmChannelsChanged.value == true) {
            radioModel.fmChannelsChanged.postValue(false)
        } else if (radioModel.amChannelsChanged.value == true) {
            radioModel.amChannelsChanged.postValue(false)
        }
    }


    /**
     * Lazy, so the one instance registered in onViewCreated is the same one unregistered in
     * onDestroyView.
     */
    private val handleLocalAssert: LocalAssertObserver by lazy {
        LocalAssertObserver(this, getMH())
    }

    /**
     * Detaches the favorite listener before isChecked is set, so restoring the saved state does
     * not write back to the provider. The listener is attached again only when a station was
     * found, and toggling it then stores that station's favorite flag through the provider.
     */
    internal val updateTitle = Runnable {
        val freq = radioModel.mFreq.value
        val city = mainModel.city.value ?: "DEF"
        Log.e("radio", "0000 -----  updateTitle ------")

        mFavorite?.setOnCheckedChangeListener(null)
        RadioRes.require().handleRadio(freq, city) { station, bmp ->
            mRadioTitle?.text = station?.title ?: ""
            radioIcon?.setImageBitmap(bmp)
            mFavorite?.isChecked = station?.favorite ?: false
            station?.apply {
                mFavorite?.setOnCheckedChangeListener { _, isChecked ->
                    this.favorite = isChecked
                    val resolver = requireContext().contentResolver
                    RadioProviderUtils.update(resolver, this)
                }
            }
        }
    }

    /**
     * Observers use viewLifecycleOwner, so they stop with the view. The content observer
     * registered at the end is removed in onDestroyView.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        radioPrev = view.findViewById(R.id.style_radio_prev)
        radioNext = view.findViewById(R.id.style_radio_next)
        radioScan = view.findViewById(R.id.iv_radio_search)
        radioPrev?.apply {
            setOnClickListener(this@RadioContent)
            setOnLongClickListener(this@RadioContent)
        }
        radioNext?.apply {
            setOnClickListener(this@RadioContent)
            setOnLongClickListener(this@RadioContent)
        }

        radioScan?.apply {
            setOnClickListener(this@RadioContent)
            setOnLongClickListener(this@RadioContent)
        }
        radioIcon = view.findViewById(R.id.style_radio_icon)
        mBandName = view.findViewById(R.id.style_radio_band)
        mBandUnit = view.findViewById(R.id.style_radio_unit)
        mRadioTitle = view.findViewById(R.id.style_radio_title)
        mRadioFreq = view.findViewById(R.id.style_radio_freq_title)
        recyclerView = view.findViewById(R.id.style_radio_list)
        radioGroup = view.findViewById(R.id.radioGroup)
        mFavorite = view.findViewById(R.id.style_radio_favorite)
        mRdsBtn = view.findViewById(R.id.iv_radio_rds)
        mRulerView = view.findViewById(R.id.ruler_view)
        mTvSign = view.findViewById(R.id.tv_sign)
        mTvFarNear = view.findViewById(R.id.tv_far_near)
        recyclerView?.apply {
            layoutManager = JLinearLayoutManager(context)
            adapter = mAdapter
            itemAnimator = DefaultItemAnimator()
            addSpacingDecoration(0, 6, 0, 6, true)
            // When a row is recycled, a StationItem tag lets that item unbind itself from its
            // holder.
            addRecyclerListener { (it.itemView.tag as? StationItem)?.unbindViewHolder(it) }
        }

        view.findViewById<View>(R.id.iv_radio_sign).setOnClickListener {
            // A null mLoc counts as off, so the first tap asks for local mode on.
            radioCtr?.local(!(radioModel.mLoc.value ?: false))
        }

        view.findViewById<View>(R.id.iv_radio_far_near).setOnClickListener {
            // Asks for stereo on only when mStereo is exactly 0. Any other value, null included,
            // asks for off.
            radioCtr?.stereo(radioModel.mStereo.value == 0)
        }
        mRdsBtn?.setOnClickListener {
            // Does nothing until rdsEnable has a value, then requests the opposite state.
            radioModel.rdsEnable.value?.also {
                radioCtr?.rdsEnable(!it)
            }
        }

        radioIcon?.setOnClickListener {
            val intent = Intent("com.valdetra.radio")
            intent.setPackage("com.valdetra.media")
            ActivityUtils.startActivitySafely(this.requireContext(), intent)
        }

        radioModel.mLoc.observe(viewLifecycleOwner) {
            mTvSign?.visibility = if (it) View.VISIBLE else View.GONE
        }

        radioModel.mStereo.observe(viewLifecycleOwner) {
            // The indicator shows for any positive mStereo value.
            mTvFarNear?.visibility = if (it > 0) View.VISIBLE else View.GONE
        }

        radioModel.mRange.observe(viewLifecycleOwner) {
            mRulerView?.setup(it.min, it.max, it.step)
        }
        mRulerView?.setOnTickChangedListener(object : VernierRulerView.OnTickChangedListener {
            override fun onTickChanged(tick: Int) {
                Log.e("radio", "onTickChanged  ============  tick: $tick  ")
                // Tunes straight to the tick value. The mFreq observer then moves the ruler to the
                // frequency the model reports.
                radioCtr?.toFreq(tick)
            }
        })

        radioModel.rdsEnable.observe(viewLifecycleOwner) {
            mRdsBtn?.isSelected = it
        }
        // A row matches only when both the channel id and the current frequency are equal. With no
        // match, position stays -1 and postUpdateList only cancels a pending redraw.
        // isChannelSelected is set on a match but never cleared here.
        radioModel.mChannel.observe(viewLifecycleOwner) {
            var position = -1
            for (i in 0 until mChannels.size) {
                val stationId = mChannels[i].station.id
                val freq = mChannels[i].station.freq
                if (it != null && stationId == it && freq == radioModel.mFreq.value) {
                    position = i
                    isChannelSelected = true
                    break
                }
            }
            postUpdateList(position)
        }

        radioModel.mArea.observe(viewLifecycleOwner) {
            // Only mChannels is emptied here, so new matches cannot hit old rows. The adapter's
            // rows are left untouched.
            mChannels.clear()
        }

        radioModel.mFreq.observe(viewLifecycleOwner) {
            mRulerView?.post {
                mRulerView?.updateTick(it)
            }
            // A row is selected only when its frequency equals the new one and its id equals the
            // current mChannel.
            var position = -1
            var isSelected = false
            for (i in 0 until mChannels.size) {
                val freq = mChannels[i].station.freq

                if (freq == it) {
                    val stationId = mChannels[i].station.id
                    if (stationId == radioModel.mChannel.value) {
                        position = i
                        isSelected = true
                        break
                    }
                }
            }
            // If the selected state flipped, a forced redraw of lastPosition is posted. The
            // runnable is built without force, so it redraws only lastPosition. Example: with
            // lastPosition 3 and a tune to a frequency that is not a preset, only row 3 is
            // redrawn, and it loses its highlight.
            if (isChannelSelected != isSelected) {
                postUpdateList(lastPosition, true)
                isChannelSelected = isSelected
            } else {
                postUpdateList(position)
            }
            mRadioFreq?.text = RadioUtils.freq2Text(it)
            mBandUnit?.text = RadioUtils.unitOfFreq(it)
            // The title lookup runs only once 150 ms pass with no new frequency, so fast tuning
            // does a single lookup.
            mHandler.removeCallbacks(updateTitle)
            mHandler.postDelayed(updateTitle, 150)
        }

        radioModel.mBand.observe(viewLifecycleOwner) {
            mChannels.clear()

            isFmBand = RadioUtils.isFm(it)
            mBandName?.text = if (isFmBand) "FM" else "AM"

            // A band button is checked only while favorites is not the shown list. isSync is true
            // only when the check really changes, because check() on the button already checked
            // does not call the listener.
            radioGroup?.also { group ->
                if (group.checkedRadioButtonId != R.id.radio_list_favorites) {
                    val checkId =
                        if (isFmBand) R.id.radio_list_band_fm else R.id.radio_list_band_am
                    isSync = group.checkedRadioButtonId != checkId
                    group.check(checkId)
                }
            }
            // Reloads the channels 150 ms after the band change.
            mHandler.removeCallbacks(channelsChanged)
            mHandler.postDelayed(channelsChanged, 150)
        }

        // A reload is scheduled 300 ms later. channelsChanged then posts false, which calls this
        // observer again but does nothing.
        radioModel.fmChannelsChanged.observe(viewLifecycleOwner) {
            if (it) {
                mHandler.removeCallbacks(channelsChanged)
                mHandler.postDelayed(channelsChanged, 300)
            }
        }

        radioModel.amChannelsChanged.observe(viewLifecycleOwner) {
            if (it) {
                mHandler.removeCallbacks(channelsChanged)
                mHandler.postDelayed(channelsChanged, 300)
            }
        }

        mainModel.city.observe(viewLifecycleOwner) {
            Log.e("radio", "------------->>>  mainModel.city.observe :  $it")
            // A city change can change station titles and favorites, so every row is rebound and
            // the title is loaded again.
            mAdapter.notifyDataSetChanged()
            mHandler.removeCallbacks(updateTitle)
            mHandler.postDelayed(updateTitle, 300)
        }
        // With notifyForDescendants set to false, only changes to this exact URI reach the
        // observer.
        requireContext().contentResolver.registerContentObserver(
            Uri.parse("content://com.valdetra.radio/local_assert"),
            false,
            handleLocalAssert
        )
    }

    /**
     * Whether the current frequency and channel last matched a row. The mFreq observer compares it
     * with the new result to decide on a forced redraw.
     */
    private var isChannelSelected = false
    /**
     * The single pending redraw, replaced on every postUpdateList call.
     */
    private var updateListForIndex: UpdateListForIndex? = null

    /**
     * Cancels any pending redraw, then posts a new one 300 ms later only when forced, or when
     * changedIndex is a valid row other than lastPosition. Example: lastPosition 2 with
     * changedIndex 5 posts a redraw of rows 2 and 5. A changedIndex of 2 or -1 only cancels.
     */
    private fun postUpdateList(changedIndex: Int, force: Boolean = false) {
        updateListForIndex?.apply {
            mHandler.removeCallbacks(this)
        }
        updateListForIndex = null
        if (force || (changedIndex >= 0 && lastPosition != changedIndex)) {
            updateListForIndex = UpdateListForIndex(changedIndex)
            mHandler.postDelayed(updateListForIndex!!, 300)
        }
    }

    /**
     * Checks again at run time, because updateChannels may have changed lastPosition meanwhile. If
     * the index still differs from lastPosition, the new row is redrawn and becomes lastPosition.
     */
    inner class UpdateListForIndex(private val changedIndex: Int, val force: Boolean = false) : Runnable {
        override fun run() {
            mAdapter.notifyItemChanged(lastPosition)
            if (force || (changedIndex >= 0 && lastPosition != changedIndex)) {
                mAdapter.notifyItemChanged(changedIndex)
                lastPosition = changedIndex
            }
        }
    }


    /**
     * Returns early while favorites is shown, so preset data never replaces that list.
     */
    private fun updateChannels(array: SparseIntArray) {
        if (radioGroup?.checkedRadioButtonId == R.id.radio_list_favorites) {
            return
        }
        lifecycleScope.launch(Dispatchers.IO) {
            val city = mainModel.city.value ?: "DEF"
            val resolver = requireContext().contentResolver
            val tempList = ArrayList<StationWrap>()
            for (index in 0 until array.size()) {
                val key = array.keyAt(index)
                val value = array.valueAt(index)
                // Presets with a value of zero or less get no row.
                if (value > 0) {
                    val id = RadioUtils.indexUi2Local(key) - if (RadioUtils.isFmFreq(value)) 0 else 18
                    // The group comes from the key range. Key 65540 with id 7 gives 65536 + 7/6 =
                    // 65537. Key 100 with id 7 gives 1. A negative key or one above 131072 gives
                    // 65536. Key 65536 falls in the first range.
                    val group = if (key in 65536..131072) {
                        65536 + id / 6
                    } else if (key in 0..65536) {
                        id / 6
                    } else {
                        65536
                    }
                    // Runs one provider query for each preset. With no exact frequency match, the
                    // row is not a favorite.
                    val station = RadioProviderUtils
                        .findRadioByCityAndFreq(resolver, city, value)
                        .firstOrNull { it.freq == value }
                    val stationWrap = StationWrap(Station(id, key, value, group), station?.favorite ?: false)
                    Log.v("radio",
                        "----------------->> index: $id  freq: $value ${station?.favorite}")
                    tempList.add(stationWrap)
                }
            }

            // Sets lastPosition ahead of time to the row of the playing channel. If no row matches
            // both id and frequency, lastPosition and isChannelSelected keep their old values.
            for (i in 0 until tempList.size) {
                val stationId = tempList[i].station.id
                val freq = tempList[i].station.freq
                if (stationId == radioModel.mChannel.value &&
                    freq == radioModel.mFreq.value
                ) {
                    lastPosition = i
                    isChannelSelected = true
                    break
                }
            }

            // mChannels is replaced only on Main, the thread the observers run on. The new nodes
            // are diffed against the adapter's current children with move detection, put in
            // without a notification, and the diff result then sends the detailed change events.
            withContext(Dispatchers.Main) {
                mChannels.clear()
                mChannels.addAll(tempList)
                val nodes = Node.createNodesWithAdapter(mChannels,
                                                        RadioItem::class.java,
                                                        mAdapter)
                val result = DiffUtil.calculateDiff(StationDiff(mAdapter.mData.children, nodes),
                                                    true)
                mAdapter.replaceWithoutNotify(nodes)
                result.dispatchUpdatesTo(mAdapter)
            }
            Log.e("radio",
                "------------->>>  mChannels size: ${mChannels.size}   array size: ${array.size()}")
        }
    }

    /**
     * StationWrap rows compare by equals. RadioStation rows also compare favorite and cover.
     * Anything else, including a position past the end of a list, which gives null data, uses the
     * NodeDiffAdapter comparison.
     */
    inner class StationDiff(
        mOldList: List<Node<*>>? = null,
        mNewList: List<Node<*>>? = null
    ) : NodeDiffAdapter(mOldList, mNewList) {
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val oldNode = if (oldList != null && oldItemPosition < oldList!!.size) {
                oldList!![oldItemPosition]
            } else {
                null
            }
            val newNode = if (newList != null && newItemPosition < newList!!.size) {
                newList!![newItemPosition]
            } else {
                null
            }
            val oldData = oldNode?.data
            val newData = newNode?.data
            if (oldData is StationWrap && newData is StationWrap) {
                return oldData == newData
            } else if (oldData is RadioStation && newData is RadioStation) {
                return (oldData == newData &&
                        oldData.favorite == newData.favorite &&
                        oldData.cover == newData.cover)
            }
            return super.areContentsTheSame(oldItemPosition, newItemPosition)
        }
    }

    /**
     * Cancels an earlier favorites load and resets lastPosition to 0. The coroutine switches to
     * Main at once, so the provider query and the diff run on the main thread. This scope is not
     * tied to the lifecycle and is cancelled only by the next call.
     */
    fun updateList() {
        job?.cancel()
        job = null
        mAdapter.clear()
        lastPosition = 0
        job = CoroutineScope(Dispatchers.IO).launch {
            withContext(Dispatchers.Main) {
                val resolver = requireContext().contentResolver
                val favorites = RadioProviderUtils.favoritesByCity(resolver, mainModel.city.value ?: "DEF")
                val nodes = Node.createNodesWithAdapter(favorites, StationItem::class.java, mAdapter)
                val result =
                    DiffUtil.calculateDiff(StationDiff(mAdapter.mData.children, nodes), true)
                mAdapter.replaceWithoutNotify(nodes)
                result.dispatchUpdatesTo(mAdapter)
            }
        }
    }


    /**
     * Stores the latest icon pushed by RadioRes.
     */
    override fun onUpdate(icon: Bitmap) {
        mFreqIcon = icon
    }

    /**
     * Does for hiding and showing what onPause and onResume do. On show it loads the title at
     * once, but not the channels, and attaches the listener again with isSync reset.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            RadioRes.require().removeUpdateRadioIconHandler(this)
            radioGroup?.setOnCheckedChangeListener(null)
        } else {
            RadioRes.require().addUpdateRadioIconHandler(this)
            updateTitle.run()
            radioGroup?.apply {
                isSync = false
                setOnCheckedChangeListener(mOnCheckedChangeListener)
            }
        }
    }

    /**
     * Title and channels are refreshed synchronously before the band listener is attached. isSync
     * is reset because a check made while the listener was detached never cleared it. If favorites
     * is checked, channelsChanged returns early and the favorites list is loaded here instead.
     */
    override fun onResume() {
        RadioRes.require().addUpdateRadioIconHandler(this)
        updateTitle.run()
        channelsChanged.run()
        super.onResume()
        radioGroup?.apply {
            isSync = false
            setOnCheckedChangeListener(mOnCheckedChangeListener)
            if (checkedRadioButtonId == R.id.radio_list_favorites) {
                updateList()
            }
        }
    }

    /**
     * If the user picks the other band, asks the controller to switch, and the mBand observer then
     * reloads. If that band is already current, or the check came from the mBand observer, only
     * reloads the channels after 50 ms.
     */
    private val mOnCheckedChangeListener = object : RadioGroup.OnCheckedChangeListener {
        override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
            if (checkedId == R.id.radio_list_band_fm) {
                if (!isFmBand && !isSync) {
                    AutoManager.requestInstance().radioController?.toBand(0x10000)
                } else {
                    mHandler.removeCallbacks(channelsChanged)
                    mHandler.postDelayed(channelsChanged, 50)
                }
            } else if (checkedId == R.id.radio_list_band_am) {
                if (isFmBand && !isSync) {
                    AutoManager.requestInstance().radioController?.toBand(0)
                } else {
                    mHandler.removeCallbacks(channelsChanged)
                    mHandler.postDelayed(channelsChanged, 50)
                }
            } else if (checkedId == R.id.radio_list_favorites) {
                updateList()
            }
            // Clears the one-shot sync flag after any callback.
            if (isSync) isSync = !isSync
        }
    }



    /**
     * Stops icon updates and detaches the band listener, so checks made while paused send nothing
     * to the controller.
     */
    override fun onPause() {
        RadioRes.require().removeUpdateRadioIconHandler(this)
        radioGroup?.setOnCheckedChangeListener(null)
        super.onPause()
    }

    /**
     * Bound in onViewCreated: the indicators for local and stereo state, and the tuning ruler.
     */
    private var mTvSign: TextView? = null
    private var mTvFarNear: TextView? = null
    private var mRulerView: VernierRulerView? = null


    /**
     * Unregisters the observer registered in onViewCreated, so local station changes no longer
     * reach a view that is gone.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        requireContext().contentResolver.unregisterContentObserver(handleLocalAssert)
        // Recycles every row, so no station node stays registered with the model.
        recyclerView?.adapter = null
    }

    /**
     * Short presses step between stations or start a scan.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.style_radio_prev -> {
                radioCtr?.prevStation()
            }
            R.id.style_radio_next -> {
                radioCtr?.nextStation()
            }
            R.id.iv_radio_search -> {
                radioCtr?.scanStation()
            }
        }
    }

    /**
     * Long presses seek or search. Returning true consumes the event, so no click follows.
     */
    override fun onLongClick(v: View?): Boolean {
        when (v?.id) {
            R.id.style_radio_prev -> {
                radioCtr?.seekPrevStation()
                return true
            }
            R.id.style_radio_next -> {
                radioCtr?.seekNextStation()
                return true
            }
            R.id.iv_radio_search -> {
                radioCtr?.searchStation()
                return true
            }
        }
        // Views not listed are not consumed.
        return false
    }

}
