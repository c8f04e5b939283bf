/*
 * Shows one radio station in a list row and keeps the row's selected state in step with the radio
 * model. Binding writes the index, frequency text and unit, loads a cover and a favorite flag
 * through RadioRes, and registers two forever-observers on the model's channel and frequency
 * LiveData. Either observer marks the row selected only when the current channel equals the
 * station id and the current frequency equals the station freq. Because the observers are tied to
 * no lifecycle, release must run for each node the list drops. A click asks the radio controller
 * to switch to the station's channel.
 */
package com.valdetra.launcher.style.media.content

import android.util.Log
import android.widget.CheckBox

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView

import com.valdetra.launcher.LauncherApplication
import com.valdetra.launcher.R
import com.valdetra.launcher.utils.RadioRes
import com.valdetra.manger.AutoManager
import com.valdetra.manger.module.radio.RadioModel
import com.valdetra.manger.module.radio.RadioUtils

import syu.recyclerview.Node
import syu.recyclerview.ViewHolder

class RadioItem : Node<StationWrap>() {
    private var viewHolder: ViewHolder? = null

    override fun getViewType(): Int {
        return R.layout.style_radio_item_layout
    }

    override fun onBindViewHolder(holder: ViewHolder) {
        // The index is one-based and zero-padded to two digits: position 0 gives "01", position 11
        // gives "12", and position 99 gives "100".
        val number = String.format("%02d", holder.layoutPosition + 1)
        holder.setTextView(R.id.music_item_index, number)
        // Cleared because holders are reused. The observers set it again once they are registered,
        // and it stays false for null data.
        holder.itemView.isSelected = false
        // observeForever is tied to no lifecycle, so both observers stay registered until removed;
        // removing them here stops a row bound with null data from being updated. The node this
        // holder showed before goes too, so it no longer selects a row that shows another station.
        release()
        (holder.itemView.tag as? RadioItem)?.takeIf { it.viewHolder === holder }?.release()
        holder.itemView.tag = this
        viewHolder = holder
        data?.let { station ->
            radioModel.mChannel.observeForever(channelChanged)
            radioModel.mFreq.observeForever(freqChanged)
            holder.setTextView(R.id.music_item_title, RadioUtils.freq2Text(station.station.freq))
            holder.setTextView(R.id.music_item_unit, RadioUtils.unitOfFreq(station.station.freq))
            val city = LauncherApplication.me.mainModel.city.value
            Log.e("radio", "--------------- item : $city")
            // Falls back to "DEF" when the city LiveData has no value. The callback leaves the
            // favorite box unchecked when no source comes back, and the box only displays the
            // flag.
            RadioRes.require().handleRadio(station.station.freq, city ?: "DEF") { source, bitmap ->
                holder.setImageViewWithBimap(R.id.music_item_cover, bitmap)
                val favorite = holder.findViewById<CheckBox>(R.id.music_item_favorite)
                favorite?.let { checkbox ->
                    checkbox.isChecked = source?.favorite ?: false
                    checkbox.isClickable = false
                }
            }
        }
    }

    override fun onClick(holder: RecyclerView.ViewHolder, position: Int) {
        data?.let { it ->
            AutoManager.requestInstance().radioController?.toChannel(it.station.id)
        }
    }

    /**
     * Removes both observers. A node has no unbind, so the list calls it for the nodes it drops.
     */
    fun release() {
        radioModel.mChannel.removeObserver(channelChanged)
        radioModel.mFreq.removeObserver(freqChanged)
    }

    //电台变化的通知
    private val channelChanged : Observer<Int> = object : Observer<Int> {
        override fun onChanged(channel: Int) {
            if (data == null || viewHolder == null) return
            viewHolder?.itemView?.let {
                it.isSelected = channel == data?.station?.id && radioModel.mFreq.value == data?.station?.freq
            }
        }
    }

    //频率改变的通知
    private val freqChanged : Observer<Int> = object : Observer<Int> {
        override fun onChanged(freq: Int) {
            if (data == null || viewHolder == null) return
            viewHolder?.itemView?.let {
                it.isSelected = radioModel.mChannel.value == data?.station?.id && freq == data?.station?.freq
            }
        }
    }

    private val radioModel: RadioModel
        get() = LauncherApplication.me.radioModel
}
