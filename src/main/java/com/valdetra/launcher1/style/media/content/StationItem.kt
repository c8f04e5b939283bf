/*
 * Shows one radio station in a list row and selects the row while the radio model's frequency
 * equals the station's. Binding detaches the holder's previous node and replaces this node's
 * frequency observer. For non-null data it fills in the index, frequency, unit, the title from
 * RadioRes and the favorite box. The observer is registered with observeForever, so
 * unbindViewHolder must run whenever the holder is rebound or recycled. A click switches the band
 * first and then tunes the frequency.
 */
package com.valdetra.launcher1.style.media.content

import android.util.Log
import android.view.View
import android.widget.CheckBox

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView

import com.valdetra.launcher1.LauncherApplication
import com.valdetra.launcher1.R
import com.valdetra.launcher1.utils.RadioRes
import com.valdetra.manger.AutoManager
import com.valdetra.manger.module.radio.RadioModel
import com.valdetra.manger.module.radio.RadioUtils
import com.valdetra.radio.entities.RadioStation
import com.valdetra.utils.Utils

import syu.recyclerview.Node
import syu.recyclerview.ViewHolder

class StationItem : Node<RadioStation>() {
    private var viewHolder: ViewHolder? = null

    override fun getViewType(): Int {
        return R.layout.style_radio_item_layout
    }

    override fun onBindViewHolder(holder: ViewHolder) {
        val number = String.format("%02d", holder.layoutPosition + 1)
        holder.setTextView(R.id.music_item_index, number)
        holder.itemView.isSelected = false
        // The node this holder showed before stops driving it. Only frequency is observed, so any
        // station with the same freq is selected regardless of channel.
        (holder.itemView.tag as? StationItem)?.unbindViewHolder(holder)
        holder.itemView.tag = this
        // Removed here so that binding null data leaves this node unregistered.
        radioModel.mFreq.removeObserver(freqChanged)
        viewHolder = holder
        data?.let { station ->
            radioModel.mFreq.observeForever(freqChanged)
            // freq must be non-null at this point.
            holder.setTextView(R.id.music_item_title, RadioUtils.freq2Text(station.freq!!))
            holder.setTextView(R.id.music_item_unit, station.freq?.let { RadioUtils.unitOfFreq(it) } ?: "")
            val city = LauncherApplication.me.mainModel.city.value
            Log.e("radio", "--------------- item : $city")
            RadioRes.require().handleRadio(station.freq, city ?: "DEF") { source, bitmap ->
                holder.setTextView(R.id.music_item_artist, source?.title ?: "")
                // The artist line shows only for a non-empty title. A null or empty title sets it
                // to GONE, so the line takes up no space.
                if(source?.title?.isNotEmpty() == true){
                    holder.setVisibility(R.id.music_item_artist, View.VISIBLE);
                }else{
                    holder.setVisibility(R.id.music_item_artist, View.GONE);
                }
                holder.setImageViewWithBimap(R.id.music_item_cover, bitmap)
            }
            var favorite : CheckBox? = holder.itemView.findViewById(R.id.music_item_favorite)
            favorite?.let { checkbox ->
                Log.e("lcjradio", " onBindViewHolder station?.favorite = " + station.favorite)
                // The box reflects the station's stored favorite flag and cannot be toggled from
                // the row.
                checkbox.isChecked = station.favorite
                checkbox.isClickable = false
            }
        }
    }

    private val radioModel: RadioModel
        get() = LauncherApplication.me.radioModel

    /**
     * Removes the observer while this node still drives holder, once holder is rebound or recycled.
     */
    fun unbindViewHolder(holder: RecyclerView.ViewHolder) {
        if (viewHolder === holder) radioModel.mFreq.removeObserver(freqChanged)
    }

    override fun onClick(holder: RecyclerView.ViewHolder, position: Int) {
        data?.let { station ->
            AutoManager.requestInstance().radioController?.let {
                // The band argument is one of two constants, chosen by RadioUtils.isFmFreq.
                it.toBand(if (RadioUtils.isFmFreq(station.freq!!)) 65536 else 0)
            }
            // The band request is kept ahead of the frequency request, with Utils.sleep(200)
            // between them. Each call does nothing when the controller is null.
            Utils.sleep(200)
            AutoManager.requestInstance().radioController?.let {
                it.toFreq(station.freq!!)
            }
        }
    }

    private val freqChanged : Observer<Int> = object : Observer<Int> {
        override fun onChanged(t: Int?) {
            if (data == null || viewHolder == null) return
            viewHolder?.itemView?.let {
                // This only runs while the node has both data and a holder. A value equal to the
                // station's freq selects the row, and any other value clears it.
                it.isSelected = t == data?.freq
            }
        }
    }
}
