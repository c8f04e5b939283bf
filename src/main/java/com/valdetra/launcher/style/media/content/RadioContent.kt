/*
 * Fragment that shows the radio's tuned frequency, band, title and favourite state, and a list of
 * stored stations under FM, AM and favourites tabs. LiveData observers on the radio and main
 * models feed it. Most observers debounce their work by posting shared Runnables (updateTitle,
 * channelsChanged, UpdateListForIndex) to one main-thread Handler, cancelling any earlier post
 * first. channelsChanged turns the band's SparseIntArray table into Station rows through
 * updateChannels, while updateList rebuilds the favourites tab from the radio provider. The tab
 * listener is attached only between onResume or showing and onPause or hiding, and isSync tells it
 * whether a check came from the band observer rather than the user.
 */
package com.valdetra.launcher.style.media.content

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
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.valdetra.launcher.LauncherApplication
import com.valdetra.launcher.R
import com.valdetra.launcher.style.StyleFragment
import com.valdetra.launcher.utils.RadioRes
import com.valdetra.manger.AutoManager
import com.valdetra.manger.module.main.MainModel
import com.valdetra.manger.module.radio.RadioController
import com.valdetra.manger.module.radio.RadioModel
import com.valdetra.manger.module.radio.RadioUtils
import com.valdetra.media.entities.AudioSource
import com.valdetra.radio.entities.Station
import com.valdetra.radio.provider.RadioProviderUtils
import com.valdetra.utils.ActivityUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import syu.recyclerview.Node
import syu.recyclerview.NodeAdapter
import syu.recyclerview.NodeDiffAdapter
import syu.recyclerview.layoutmanager.JLinearLayoutManager

class RadioContent : StyleFragment(R.layout.auto_style_radio_content), View.OnClickListener, View.OnLongClickListener, LauncherApplication.UpdateIcon {

    /**
     * Nullable: every use goes through ?., so commands are dropped when the manager has no radio
     * controller.
     */
    private val radioCtr: RadioController? by lazy { AutoManager.requestInstance().radioController }
    private val radioModel: RadioModel by lazy { AutoManager.requestInstance().radioModel }
    internal val mainModel: MainModel by lazy { AutoManager.requestInstance().mainModel }
    /**
     * All debounced work runs on this main-looper handler; calling removeCallbacks before each
     * postDelayed keeps at most one pending post per Runnable.
     */
    private val mHandler: Handler = Handler(Looper.getMainLooper())
    /**
     * The pending UpdateListForIndex, kept so that postUpdateList can cancel it before posting a
     * newer one.
     */
    private var updateList: UpdateListForIndex? = null
    internal var radioIcon: ImageView? = null
    internal var mRadioTitle: TextView? = null
    private var mRadioFreq: TextView? = null
    private var mBandName: TextView? = null
    private var mBandUnit: TextView? = null
    private var radioPrev: ImageView? = null
    private var radioNext: ImageView? = null
    internal var mFavorite: CheckBox? = null
    private var radioSearch: ImageView? = null
    private var radioStereo: ImageView? = null
    private var radioGroup: RadioGroup? = null
    private var mSupportAm: RadioButton? = null
    private var recyclerView: RecyclerView? = null
    /**
     * Last icon pushed through onUpdate; it is only stored here.
     */
    private var mFreqIcon: Bitmap? = null
    /**
     * True when the band observer itself changed the checked tab, so the checked-change listener
     * reloads the list instead of calling toBand; the listener resets it.
     */
    private var isSync: Boolean = false
    private val mAdapter: NodeAdapter = NodeAdapter()
    /**
     * Row position of the station matching both mChannel and mFreq; set by updateChannels and
     * UpdateListForIndex, and reset to 0 by updateList.
     */
    var lastPosition: Int = 0
    private var isFmBand: Boolean = true
    /**
     * Rows of the current band; cleared on a band or area change and filled by updateChannels.
     */
    private val mChannels: MutableList<Station> = mutableListOf()
    /**
     * Whether a row matching both the current channel id and the current frequency was found; the
     * frequency observer compares its own result against it.
     */
    private var isChannelSelected: Boolean = false


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        radioPrev = view.findViewById(R.id.style_radio_prev)
        radioNext = view.findViewById(R.id.style_radio_next)
        radioPrev?.setOnClickListener(this)
        radioPrev?.setOnLongClickListener(this)
        radioNext?.setOnClickListener(this)
        radioNext?.setOnLongClickListener(this)
        radioIcon = view.findViewById(R.id.style_radio_icon)
        mBandName = view.findViewById(R.id.style_radio_band)
        mBandUnit = view.findViewById(R.id.style_radio_unit)
        mRadioTitle = view.findViewById(R.id.style_radio_title)
        mRadioFreq = view.findViewById(R.id.style_radio_freq_title)
        recyclerView = view.findViewById(R.id.style_radio_list)
        radioGroup = view.findViewById(R.id.radioGroup)
        mFavorite = view.findViewById(R.id.style_radio_favorite)
        radioSearch = view.findViewById(R.id.style_radio_search)
        radioStereo = view.findViewById(R.id.style_radio_stereo)
        mSupportAm = view.findViewById(R.id.radio_list_band_am)
        radioSearch?.setOnClickListener(this)
        radioStereo?.setOnClickListener(this)
        // A long press on search calls searchStation, while a plain tap calls scanStation through
        // onClick.
        radioSearch?.setOnLongClickListener {
            radioCtr?.searchStation()
            true
        }
        recyclerView?.apply {
            setLayoutManager(JLinearLayoutManager(context))
            adapter = mAdapter
            setItemAnimator(DefaultItemAnimator())
        }

        view.findViewById<View?>(R.id.style_media_eq)?.apply {
            setOnClickListener {
                AutoManager.requestInstance().mainController.sendCmd(133, 545)
            }
        }
        this.radioIcon?.setOnClickListener {
            val radioIntent = Intent("com.valdetra.radio").apply {
                setPackage("com.valdetra.media")
            }
            ActivityUtils.startActivitySafely(requireContext(), radioIntent)
        }
        // Finds the row whose id equals the new channel and whose freq equals the current mFreq;
        // with no match target stays -1, so postUpdateList only cancels any pending update.
        radioModel.mChannel.observe(viewLifecycleOwner) { value: Int? ->
            var target = -1
            var i = 0
            val length = mChannels.size
            while (i < length) {
                if (value != null) {
                    val id = mChannels[i].id
                    if (id == value) {
                        if (radioModel.mFreq.value != null) {
                            val freq = mChannels[i].freq
                            if (freq == radioModel.mFreq.value) {
                                target = i
                                isChannelSelected = true
                                break
                            }
                        }
                    }
                }
                i++
            }
            postUpdateList(target)
        }
        // mChannels is emptied so that the next updateChannels adds every station anew instead of
        // replacing entries.
        radioModel.mArea.observe(viewLifecycleOwner) {
            mChannels.clear()
        }
        // Mirrors the channel observer with the roles swapped: it matches on freq first, then on
        // the current channel id.
        radioModel.mFreq.observe(viewLifecycleOwner) { freq: Int? ->
            var index = -1
            var isSelect = false
            var i = 0
            val length = mChannels.size
            while (i < length) {
                if (freq != null && mChannels[i].freq == freq) {
                    val id = mChannels[i].id
                    if (radioModel.mChannel.value != null && id == radioModel.mChannel.value) {
                        index = i
                        isSelect = true
                        break
                    }
                }
                i++
            }
            // When the selection state flips (for example, tuning away from a stored station gives
            // isSelect false after true), a forced update is posted for lastPosition and the new
            // state is recorded; otherwise the found index is posted, and -1 only cancels.
            if (isChannelSelected != isSelect) {
                postUpdateList(lastPosition, true)
                isChannelSelected = isSelect
            } else {
                postUpdateList(index)
            }
            // Precondition: mFreq must not deliver null here, because freq!! would throw.
            mRadioFreq?.text = RadioUtils.freq2Text(freq!!)
            mBandUnit?.text = RadioUtils.unitOfFreq(freq!!)
            // The title lookup is debounced by 150 ms, so a fast run of frequency changes triggers
            // one lookup.
            mHandler.removeCallbacks(updateTitle)
            mHandler.postDelayed(updateTitle, 150)
        }
        radioModel.mBand.observe(viewLifecycleOwner) { band: Int? ->
            mChannels.clear()
            isFmBand = RadioUtils.isFm(band!!)
            mBandName?.text = if (isFmBand) "FM" else "AM"
            // The favourites tab stays checked; otherwise the tab of the new band is checked.
            // isSync is true only when that check changes the selection, for example when the band
            // turns to AM while the FM tab is shown, so the listener reloads instead of calling
            // toBand again.
            val group = radioGroup
            if (group != null) {
                val checkedRadioButtonId = group.checkedRadioButtonId
                if (checkedRadioButtonId != R.id.radio_list_favorites) {
                    val radioId = if (isFmBand) R.id.radio_list_band_fm else R.id.radio_list_band_am
                    isSync = group.checkedRadioButtonId != radioId
                    group.check(if (isFmBand) R.id.radio_list_band_fm else R.id.radio_list_band_am)
                }
            }
            // The list reload runs 150 ms after mChannels was cleared above.
            mHandler.removeCallbacks(channelsChanged)
            mHandler.postDelayed(channelsChanged, 150)
        }
        // This only hides the AM tab; a later true does not show it again.
        radioModel.supportAm.observe(viewLifecycleOwner) { support: Boolean ->
            if (!support) {
                mSupportAm?.visibility = View.GONE
            }
        }
        // A new table of either band reloads the list; channelsChanged clears the flag.
        val tableChanged = Observer { changed: Boolean ->
            if (changed) {
                mHandler.removeCallbacks(channelsChanged)
                mHandler.postDelayed(channelsChanged, 300)
            }
        }
        radioModel.fmChannelsChanged.observe(viewLifecycleOwner, tableChanged)
        radioModel.amChannelsChanged.observe(viewLifecycleOwner, tableChanged)

        // A city change redraws the rows and runs the title lookup again 300 ms later, since
        // handleRadio takes the city.
        mainModel.city.observe(viewLifecycleOwner) { city: String? ->
            Log.e("radio", "------------->>>  mainModel.city.observe :  "+ city)
            mAdapter.notifyDataSetChanged()
            mHandler.removeCallbacks(updateTitle)
            mHandler.postDelayed(updateTitle, 300)
        }

        val radioTextVisibility = StereoTextVisibility(view)
        radioModel.mStereo.observe(viewLifecycleOwner) { radioTextVisibility(it) }
        // Registered with notifyForDescendants false, so only changes to this exact URI reach
        // handleLocalAssert; onDestroy unregisters it.
        this.requireContext().contentResolver.registerContentObserver(
            Uri.parse("content://com.valdetra.radio/local_assert"),
            false,
            handleLocalAssert
        )
    }

    /**
     * Debounces row selection. Any pending update is cancelled, and a new one is posted 300 ms
     * later only when forced, or when index is a valid row different from lastPosition. Example:
     * with lastPosition 2, index 2 and no force, nothing is posted; index -1 likewise posts
     * nothing.
     */
    private fun postUpdateList(index: Int, force: Boolean = false) {
        updateList?.apply {
            mHandler.removeCallbacks(this)
        }
        updateList = null
        if (force || index >= 0) {
            if (force || lastPosition != index) {
                updateList = UpdateListForIndex(index).apply {
                    mHandler.postDelayed(this, 300)
                }
            }
        }
    }

    /**
     * Rebuilds the rows from the table of the band shown, then clears one pending changed flag, FM
     * before AM; if both flags were set, the AM flag is cleared only on a later run.
     */
    internal val channelsChanged : Runnable = object : Runnable {
        override fun run() {
            val channels = if (isFmBand) radioModel.mFmChannels.value else radioModel.mAmChannels.value
            channels?.let {
                updateChannels(it)
            }
            if (radioModel.fmChannelsChanged.value == true) {
                radioModel.fmChannelsChanged.postValue(false)
            } else if (radioModel.amChannelsChanged.value == true) {
                radioModel.amChannelsChanged.postValue(false)
            }
        }
    }

    /**
     * Lazy, so the same observer instance is passed to register and to unregister.
     */
    private val handleLocalAssert by lazy { LocalAssertObserver(this, getMH()) }

    /**
     * Applied after the 300 ms delay: records index as lastPosition when forced, or when it is a
     * valid row that differs from lastPosition.
     */
    inner class UpdateListForIndex(private val index: Int, val force: Boolean = false) : Runnable {

        override fun run() {
            if (force || index >= 0) {
                if (force || lastPosition != index) {
                    lastPosition = index
                }
            }
        }

    }

    /**
     * Looks up the title and favourite state for the current frequency and city, using "DEF" when
     * no city is set; the result comes back through HandleRadioCallback. The favourite checkbox
     * listener is removed before the lookup starts.
     */
    internal val updateTitle: Runnable = Runnable {
        val freq = radioModel.mFreq.value
        val city = mainModel.city.value ?: "DEF"
        Log.e("radio", "0000 -----  updateTitle ------")
        mFavorite?.apply {
            setOnCheckedChangeListener(null)
        }
        RadioRes.require().handleRadio(freq,city, HandleRadioCallback(this))
    }

    /**
     * Merges the band table into mChannels and pushes the result to the adapter; it does nothing
     * while the favourites tab is shown, so that list is not overwritten.
     */
    private fun updateChannels(array: SparseIntArray) {
        val checkedRadioButtonId = radioGroup?.checkedRadioButtonId
        if (checkedRadioButtonId != null && checkedRadioButtonId == R.id.radio_list_favorites) {
            return
        }
        for (i in 0 until array.size()) {
            val localIndex = array.keyAt(i)
            val freq = array.valueAt(i)
            if (freq > 0) {
                // Frequencies that are not FM are shifted down by 18 from the indexUi2Local
                // result. Example: 20 for an AM frequency yields index 2.
                val index =
                    RadioUtils.indexUi2Local(localIndex) - (if (RadioUtils.isFmFreq(freq)) 0 else 18)
                // Rows are grouped six per group, offset by 65536 for keys in 65536..131072; key
                // 65536 falls in the first range. Example: index 13 gives 13/6 = 2, so 65538 for
                // such a key and 2 for a key below 65536; all other keys get 65536.
                val groupIndex = if (localIndex in 65536..131072) {
                    65536 + index / 6
                } else if (localIndex in 0..65536) {
                    0 + index / 6
                } else {
                    65536
                }
                val item = Station(index, localIndex, freq, groupIndex)
                Log.e("radio", "----------------------------------->> index: "+index + "  freq: "+ freq + "  ---- "+ item)
                // An equal Station (by Station.equals) replaces the old one at the same position
                // and others are appended, so row order follows first insertion.
                if (mChannels.contains(item)) {
                    val position = mChannels.indexOf(item)
                    mChannels.removeAt(position)
                    mChannels.add(position, item)
                } else {
                    mChannels.add(item)
                }
            }
        }
        // Points lastPosition at the row matching both the current channel id and the current
        // frequency, if there is one; otherwise lastPosition keeps its previous value.
        for (i in 0 until mChannels.size) {
            if (radioModel.mChannel.value != null) {
                val id = mChannels[i].id
                if (id == radioModel.mChannel.value) {
                    if (radioModel.mFreq.value != null) {
                        val freq = mChannels[i].freq
                        if (freq == radioModel.mFreq.value) {
                            lastPosition = i
                            isChannelSelected = true
                            break
                        }
                    }
                }
            }
        }

        // The diff between the current children and the new nodes is computed with move detection
        // and dispatched; the old rows are then released before the adapter data is replaced with
        // the new nodes.
        val buildNodes = Node.createNodesWithAdapter(mChannels.map { StationWrap(it, false) }, RadioItem::class.java, mAdapter)
        val calculateDiff = DiffUtil.calculateDiff(AudioSourceDiff(mAdapter.mData.children, buildNodes), true)
        calculateDiff.dispatchUpdatesTo(mAdapter)
        // The dropped nodes stop observing the radio state; the new ones do once bound.
        releaseRows()
        mAdapter.replace(buildNodes)
        Log.e("radio", "------------->>>  mChannels size: "+mChannels.size + "   array size: "+array.size())

    }

    /**
     * Compares rows by id, path and favourite when both nodes carry AudioSource data; a position
     * past a list's end gives null data, which falls back to the base comparison.
     */
    inner class AudioSourceDiff(mOldList: List<Node<*>>? = null, mNewList: List<Node<*>>? = null) : NodeDiffAdapter(mOldList, mNewList) {
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val oldNode = oldList?.run {
                if (oldItemPosition < size) {
                    get(oldItemPosition)
                } else {
                    null
                }
            }

            val newNode = newList?.run {
                if (newItemPosition < size) {
                    get(newItemPosition)
                } else {
                    null
                }
            }

            val oldData = oldNode?.data
            val newData = newNode?.data

            if (oldData is AudioSource && newData is AudioSource) {
                return oldData.id == newData.id
                        && oldData.path == newData.path
                        && oldData.favorite == newData.favorite
            }
            return super.areContentsTheSame(oldItemPosition, newItemPosition)
        }
    }


    private var job: Job? = null

     /**
      * Rebuilds the favourites list: it cancels a previous build, clears the rows and resets
      * lastPosition to 0, then runs updateListWorker on the main thread from a new coroutine
      * started on the IO dispatcher.
      */
     fun updateList() {
        job?.cancel()
        job = null
        releaseRows()
        mAdapter.clear()
        lastPosition = 0
        job =  CoroutineScope(Dispatchers.IO).launch {
            withContext(Dispatchers.Main) {
                updateListWorker(this@RadioContent)
            }
        }
    }

    /**
     * The favourites tab: the stored stations of the band shown whose frequency the radio app
     * holds as a favourite of the city, as rows of the band lists, so a tap tunes the station.
     */
    @Suppress("NOTHING_TO_INLINE")
    private inline fun updateListWorker(content:RadioContent) {
        val city = content.mainModel.city.value ?: "DEF"
        // Only the frequencies of the city's favourites are kept, and stations match them by
        // value.
        val favorites = RadioProviderUtils.favoritesByCity(content.requireContext().contentResolver, city).map { it.freq }
        // With no table for the band, the list stays empty, because updateList already cleared it.
        val channels = (if (isFmBand) radioModel.mFmChannels.value else radioModel.mAmChannels.value) ?: return
        val stations = (0 until channels.size()).filter { channels.valueAt(it) in favorites }.map {
            val key = channels.keyAt(it)
            val index = RadioUtils.indexUi2Local(key) - (if (isFmBand) 0 else 18)
            // Uses the same index and group rule as updateChannels, chosen by the band shown
            // rather than by key range.
            Station(index, key, channels.valueAt(it), (if (isFmBand) 65536 else 0) + index / 6)
        }
        mAdapter.replace(Node.createNodesWithAdapter(stations.map { StationWrap(it, true) }, RadioItem::class.java, mAdapter))
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.style_radio_prev -> radioCtr?.prevStation()
            R.id.style_radio_next -> radioCtr?.nextStation()
            R.id.style_radio_search -> radioCtr?.scanStation()
            // Toggles stereo: true is passed only when mStereo is 0.
            R.id.style_radio_stereo -> radioCtr?.stereo(radioModel.mStereo.value == 0)
        }
    }

    override fun onUpdate(icon: Bitmap) {
        mFreqIcon = icon
    }

    /**
     * A long press seeks on prev and next; any other view returns false, so the event is not
     * consumed.
     */
    override fun onLongClick(v: View?): Boolean {
        when (v?.id) {
            R.id.style_radio_prev -> radioCtr?.seekPrevStation()
            R.id.style_radio_next -> radioCtr?.seekNextStation()
            else -> return false
        }
        return true
    }

    /**
     * The icon handler and the tab listener are active only while the fragment is shown. On
     * showing, isSync is cleared before the listener is attached again, and the favourites list is
     * rebuilt if that tab is checked.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            RadioRes.require().removeUpdateRadioIconHandler(this)
            radioGroup?.apply {
                setOnCheckedChangeListener(null)
            }
        } else {
            RadioRes.require().addUpdateRadioIconHandler(this)
            updateTitle.run()
            radioGroup?.apply {
                isSync = false
                setOnCheckedChangeListener(mOnCheckedChangeListener)
                if (checkedRadioButtonId == R.id.radio_list_favorites) {
                    updateList()
                }
            }
        }
    }

    /**
     * Unlike onHiddenChanged, this also runs channelsChanged directly, so the band rows are
     * rebuilt without waiting for a model change.
     */
    override fun onResume() {
        RadioRes.require().addUpdateRadioIconHandler(this)
        super.onResume()
        updateTitle.run()
        channelsChanged.run()
        radioGroup?.apply {
            isSync = false
            setOnCheckedChangeListener(mOnCheckedChangeListener)
            if (checkedRadioButtonId == R.id.radio_list_favorites) {
                updateList()
            }
        }
    }

    /**
     * With the tab listener detached, a group.check from the band observer while paused does not
     * start a band switch.
     */
    override fun onPause() {
        RadioRes.require().removeUpdateRadioIconHandler(this)
        radioGroup?.apply {
            setOnCheckedChangeListener(null)
        }
        super.onPause()
    }

    /**
     * The rows go with the view, so their nodes stop observing the radio state; a new view binds
     * them again.
     */
    override fun onDestroyView() {
        releaseRows()
        super.onDestroyView()
    }

    /** The nodes of the list stop observing the radio state. */
    private fun releaseRows() = mAdapter.mData.children.forEach { (it as RadioItem).release() }

    override fun onDestroy() {
        // Pairs with the registration in onViewCreated.
        this.requireContext().contentResolver.unregisterContentObserver(handleLocalAssert)
        super.onDestroy()
    }

    /**
     * On the FM or AM tab, rows reload after 50 ms when the tab already matches the band or the
     * check came from the band observer; otherwise the controller is asked to switch to that tab's
     * band value, and the band observer later reloads. The favourites tab rebuilds its rows from
     * the provider.
     */
    private val mOnCheckedChangeListener = RadioGroup.OnCheckedChangeListener { _: RadioGroup?, checkedId: Int ->
        if (checkedId == R.id.radio_list_band_fm) {
            if (isFmBand || isSync) {
                mHandler.removeCallbacks(channelsChanged)
                mHandler.postDelayed(channelsChanged, 50)
            } else AutoManager.requestInstance().radioController?.apply {
                toBand(65536)
            }
        } else if (checkedId == R.id.radio_list_band_am) {
            if (!isFmBand || isSync) {
                mHandler.removeCallbacks(channelsChanged)
                mHandler.postDelayed(channelsChanged, 50)
            } else AutoManager.requestInstance().radioController?.apply {
                toBand(0)
            }
        } else if (checkedId == R.id.radio_list_favorites) {
            updateList()
        }
        if (isSync) {
            isSync = false
        }
    }

}
