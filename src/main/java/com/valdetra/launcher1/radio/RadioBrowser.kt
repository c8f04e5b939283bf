/*
 * Shows the radio preset list and the band, scan, stereo, local, RDS and TA buttons, driven by
 * LiveData in a shared RadioModel. Band changes and channel-change flags schedule a delayed
 * rebuild of mChannels from the current band's SparseIntArray of keys to frequencies. Channel and
 * frequency changes schedule a delayed UpdateListForIndex, which redraws the old and new
 * highlighted rows. All of this runs on the main-looper handler, so observers and runnables share
 * mChannels, lastPosition and isChannelSelected without locking. Clicks send the controller the
 * opposite of the last observed state.
 */
package com.valdetra.launcher1.radio

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.SparseIntArray
import android.view.View
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView

import com.valdetra.launcher1.LauncherApplication
import com.valdetra.launcher1.R
import com.valdetra.manger.AutoManager
import com.valdetra.manger.module.main.MainModel
import com.valdetra.manger.module.radio.RadioController
import com.valdetra.manger.module.radio.RadioModel
import com.valdetra.manger.module.radio.RadioUtils
import com.valdetra.radio.entities.Station

import syu.base.BaseApp
import syu.recyclerview.Node
import syu.recyclerview.NodeAdapter
import syu.recyclerview.layoutmanager.JLinearLayoutManager

class RadioBrowser : Fragment(R.layout.radio_browser), View.OnClickListener {
    private var radioBand: TextView? = null
    private var radioScan: TextView? = null
    private var radioStereo: TextView? = null
    private var radioLoc: TextView? = null
    private var radioTa: TextView? = null
    private var radioRds: TextView? = null
    private var radioPty: TextView? = null
    private var recyclerView: RecyclerView? = null

    private val radioCtr by lazy { AutoManager.requestInstance().radioController }
    private val radioModel by lazy { (LauncherApplication.me as BaseApp).viewModelProvider.get(RadioModel::class.java) }
    private val mainModel by lazy { (LauncherApplication.me as BaseApp).viewModelProvider.get(MainModel::class.java) }
    /**
     * LiveData observers also run on the main thread, so both kinds of delayed runnable are
     * serialized with the observers that change the list.
     */
    private val mHandler = Handler(Looper.getMainLooper())

    private var isFmBand = true
    private var mStereo = 0
    /**
     * This is the adapter position of the highlighted row. UpdateListForIndex always redraws this
     * row before moving it.
     */
    var lastPosition = 0
    var updateListForIndex: UpdateListForIndex? = null
    private var mAdapter = NodeAdapter()
    private val mChannels: MutableList<Station> = mutableListOf()
    var isChannelSelected = false
    private var isLoc = false
    private var isRdsEnable = false
    private var isTaEnable = false

    companion object {
        /**
         * A single lazily created instance is shared by every caller of me.
         */
        val me by lazy {
            RadioBrowser()
        }
    }


    /**
     * Any pending highlight update is cancelled first, so quick channel and frequency changes
     * collapse into one update 300 ms after the last of them. For example, with lastPosition 2,
     * changedIndex 5 redraws rows 2 and 5 and sets lastPosition to 5. A changedIndex of -1 only
     * cancels the pending update.
     */
    private fun postUpdateList(changedIndex: Int, force: Boolean = false) {
        updateListForIndex?.let {
            mHandler.removeCallbacks(it)
        }
        updateListForIndex = null
        if (force || (changedIndex >= 0 && lastPosition != changedIndex)) {
            updateListForIndex = UpdateListForIndex(changedIndex)
            mHandler.postDelayed(updateListForIndex!!, 300)
        }
    }

    /**
     * Because of the redraw of lastPosition followed by the guarded redraw of changedIndex, the
     * old highlight is cleared even when the index does not change.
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
     * This rebuilds the list from the band chosen by the last mBand value. It then resets only one
     * flag, FM first, so an AM flag that is set at the same time stays true after this run.
     */
    private val channelsChanged = Runnable {
        if (isFmBand) {
            radioModel.mFmChannels.value?.let {
                updateChannels(it)
            }
        } else {
            radioModel.mAmChannels.value?.let {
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
     * Entries with a frequency of 0 or less are skipped. Each key is turned into a local index,
     * and AM frequencies are shifted down by 18. A station equal to an existing one replaces it in
     * place, so its position is kept. New stations are appended to the end.
     */
    private fun updateChannels(array: SparseIntArray) {
        for (i in 0 until array.size()) {
            val keyAt = array.keyAt(i)
            val valueAt = array.valueAt(i)
            if (valueAt > 0) {
                var index = RadioUtils.indexUi2Local(keyAt)
                index -= if (RadioUtils.isFmFreq(valueAt)) {
                    0
                } else {
                    18
                }
                // Both ranges are inclusive, so key 0x10000 takes the first branch. In the lower
                // range, a local index of 7 gives area 7 / 6 = 1. Keys outside both ranges all get
                // area 0x10000.
                val area = if (keyAt in 0x10000..0x20000) {
                    0x10000 + index / 6
                } else if (keyAt in 0x0000..0x10000) {
                    index / 6
                } else {
                    0x10000
                }
                val station = Station(index, keyAt, valueAt, area)
                Log.e("radio", "----------------------------------->> index: $index  freq: $valueAt  ---- $station")
                mChannels.run {
                    if (contains(station)) {
                        val index = indexOf(station)
                        removeAt(index)
                        add(index, station)
                    } else {
                        add(station)
                    }
                }
            }
        }
        // The highlight is restored only for a row whose id and frequency both match the current
        // model values. When no row matches, isChannelSelected and lastPosition keep their earlier
        // values.
        for (i in 0 until mChannels.size) {
            val channel = radioModel.mChannel.value
            if (channel != null && mChannels[i].id == channel) {
                val freq = radioModel.mFreq.value
                if (freq != null && mChannels[i].freq == freq) {
                    lastPosition = i
                    isChannelSelected = true
                    break
                }
            }
        }
        // The whole adapter content is replaced, so every row is rebound, including the
        // highlighted one.
        val list = Node.createNodesWithAdapter(mChannels, StationItem::class.java, mAdapter)
        mAdapter.replace(list)
        Log.e("radio", "------------->>>  mChannels size: ${mChannels.size}   array size: ${array.size()}")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        radioBand = requireView().findViewById(R.id.radio_content_band)
        radioScan = requireView().findViewById(R.id.radio_content_scan)
        radioStereo = requireView().findViewById(R.id.radio_content_stereo)
        radioLoc = requireView().findViewById(R.id.radio_content_loc)
        radioTa = requireView().findViewById(R.id.radio_content_ta)
        radioPty = requireView().findViewById(R.id.radio_content_pty)
        radioRds = requireView().findViewById(R.id.radio_content_rds)
        recyclerView = requireView().findViewById(R.id.radio_station_list)
        recyclerView?.run {
            layoutManager = JLinearLayoutManager(context)
            adapter = mAdapter
            itemAnimator = DefaultItemAnimator()
            tag = this@RadioBrowser
        }

        radioModel.mStereo.observe(viewLifecycleOwner) {
            // A null or non-zero value turns the indicator on. mStereo keeps the raw value so that
            // onClick can ask for the opposite state.
            radioStereo?.isSelected = it == null || it != 0
            mStereo = it
        }

        radioModel.mLoc.observe(viewLifecycleOwner) {
            radioLoc?.isSelected = it
            isLoc = it
        }

        // A channel that has no row with the current frequency gives -1, which cancels any pending
        // highlight update without scheduling a new one.
        radioModel.mChannel.observe(viewLifecycleOwner) {
            var index = -1
            for (i in 0 until mChannels.size) {
                if (it != null && mChannels[i].id == it) {
                    val freq = radioModel.mFreq.value
                    if (freq != null && mChannels[i].freq == freq) {
                        index = i
                        isChannelSelected = true
                        break
                    }
                }
            }
            postUpdateList(index)
        }

        // The list is emptied here, but it only refills on the next channelsChanged run, which
        // needs a band or flag change.
        radioModel.mArea.observe(viewLifecycleOwner) {
            mChannels.clear()
        }

        // The highlight matches only when both frequency and channel agree, so tuning away from a
        // preset frequency clears the selection.
        radioModel.mFreq.observe(viewLifecycleOwner) {
            var index = -1
            var isSelected = false
            for (i in 0 until mChannels.size) {
                if (it != null && mChannels[i].freq == it) {
                    val channel = radioModel.mChannel.value
                    if (channel != null && mChannels[i].id == channel) {
                        index = i
                        isSelected = true
                        break
                    }
                }
            }
            // When the selection state flips, the current row is force-redrawn so its highlight
            // appears or disappears. The runnable is created without force, so
            // postUpdateList(lastPosition, true) redraws only row lastPosition.
            if (isChannelSelected != isSelected) {
                postUpdateList(lastPosition, true)
                isChannelSelected = isSelected
            } else {
                postUpdateList(index)
            }
        }

        // Clearing the list before the 100 ms rebuild keeps presets from the other band out of the
        // new list.
        radioModel.mBand.observe(viewLifecycleOwner) {
            mChannels.clear()
            isFmBand = RadioUtils.isFm(it)
            mHandler.removeCallbacks(channelsChanged)
            mHandler.postDelayed(channelsChanged, 100)
        }

        // A false value is ignored. That includes the false that channelsChanged posts itself, so
        // resetting the flag does not schedule another rebuild.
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

        radioModel.rdsTaEnable.observe(viewLifecycleOwner) {
            Log.e("radio", "------------->>> rdsTaEnable: $it ")
            radioTa?.isSelected = it
            isTaEnable = it
        }
        radioModel.rdsEnable.observe(viewLifecycleOwner) {
            Log.e("radio", "------------->>> rdsEnable: $it ")
            radioRds?.isSelected = it
            isRdsEnable = it
        }

        // A city change redraws every row without rebuilding the list.
        mainModel.city.observe(viewLifecycleOwner) {
            Log.e("radio", "------------->>>  mainModel.city.observe :  $it")
            mAdapter.notifyDataSetChanged()
        }

        radioScan?.setOnClickListener(this)
        radioBand?.setOnClickListener(this)
        radioStereo?.setOnClickListener(this)
        radioLoc?.setOnClickListener(this)
        radioRds?.setOnClickListener(this)
        radioTa?.setOnClickListener(this)
    }

    /**
     * The toggles send the opposite of the last observed state. The buttons change only when the
     * model posts a new value back through the observers above.
     */
    override fun onClick(v: View) {
        when (v) {
            radioBand -> {
                radioCtr?.switchFmOrAm()
            }
            radioScan -> {
                radioCtr?.scanStation()
            }
            radioStereo -> {
                radioCtr?.stereo(mStereo == 0)
            }
            radioLoc -> {
                radioCtr?.local(!isLoc)
            }
            radioRds -> {
                radioCtr?.rdsEnable(!isRdsEnable)
            }
            radioTa -> {
                radioCtr?.rdsTaEanble(!isTaEnable)
            }
        }
    }
}
