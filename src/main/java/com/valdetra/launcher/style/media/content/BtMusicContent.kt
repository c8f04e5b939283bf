/*
 * Shows the Bluetooth music card: track title and artist, elapsed and total time, connection
 * state, device name and battery, plus previous, play/pause and next buttons. onViewCreated binds
 * the views, wires the clicks and subscribes to BluetoothModel LiveData, tied to the view
 * lifecycle. Which source feeds the name and battery depends on isMultiDevice: a connected slave
 * device's fields, or the single phone's name and battery string. Separately, the fragment
 * registers with MusicRes as an icon handler while resumed and visible, and onUpdate puts the
 * pushed bitmap in the icon view.
 */
package com.valdetra.launcher.style.media.content

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.valdetra.launcher.LauncherApplication
import com.valdetra.launcher.R
import com.valdetra.launcher.style.StyleFragment
import com.valdetra.launcher.utils.MusicRes
import com.valdetra.manger.AutoManager
import com.valdetra.manger.module.bt.BluetoothModel
import com.valdetra.manger.module.bt.SlaveDevice

/**
 * The fragment must stay registered with MusicRes only while it can show the icon, so registration
 * follows resume, pause and hidden changes.
 */
class BtMusicContent : StyleFragment(R.layout.auto_style_btav_content), LauncherApplication.UpdateIcon {
    /**
     * The model is fetched on first use, which is in onViewCreated, so nothing touches AutoManager
     * before the view exists.
     */
    private val bluetoothModel: BluetoothModel by lazy { AutoManager.requestInstance().bluetoothModel }
    var playView: ImageView? = null
    var titleView: TextView? = null
    var artistView: TextView? = null
    private var playTimeView: TextView? = null
    private var totalTimeView: TextView? = null
    private var msgTitleView: TextView? = null
    private var msgArtistView: TextView? = null
    internal var mDeviceName: TextView? = null
    // 蓝牙连接状态
    private var mConnection: TextView? = null
    private var mSeekBar: ProgressBar? = null

    // 蓝牙电池电量
    internal var mBatteryValue: TextView? = null
    var mIcon: ImageView? = null
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        playView = view.findViewById(R.id.style_btav_play_pause)
        titleView = view.findViewById(R.id.style_btav_title)
        artistView = view.findViewById(R.id.style_btav_artist)
        playTimeView = view.findViewById(R.id.style_btav_play_time)
        totalTimeView = view.findViewById(R.id.style_btav_play_remine)
        msgTitleView = view.findViewById(R.id.style_btav_msg_title)
        msgArtistView = view.findViewById(R.id.style_btav_msg_artist)
        // 蓝牙连接状态
        mConnection = view.findViewById(R.id.style_btav_conection)
        mDeviceName = view.findViewById(R.id.style_btav_device)
        mBatteryValue = view.findViewById(R.id.style_btav_battery_value)
        mSeekBar = view.findViewById(R.id.style_btav_seekbar)
        mIcon = view.findViewById(R.id.style_btav_icon)
        // The bar only shows playback progress; disabling it keeps the user from dragging it to a
        // position the code never reads.
        mSeekBar?.setEnabled(false)
        // The intent names both an action and a target package, so only that package can answer
        // it.
        mIcon?.setOnClickListener {
            val intent = Intent("com.valdetra.btav")
            intent.`package` = "com.valdetra.media"
            startActivity(intent)
        }
        // With the safe call, a layout without this view gets no listener instead of failing.
        view.findViewById<View>(R.id.style_btav_device_manager)?.apply {
            setOnClickListener {
                AutoManager.requestInstance().mainController.sendOnClick(514)
            }
        }
        // Previous, play/pause and next each send the same command and differ only in the last
        // argument.
        view.findViewById<View>(R.id.style_btav_prev).setOnClickListener {
            AutoManager.requestInstance().command(
                0, 133,
                88
            )
        }
        playView?.setOnClickListener {
            AutoManager.requestInstance().command(
                0, 133,
                85
            )
        }
        view.findViewById<View>(R.id.style_btav_next).setOnClickListener {
            AutoManager.requestInstance().command(
                0, 133,
                87
            )
        }
        // The bar's max follows the track length; a zero or negative length clears both time
        // labels, since the playTime observer will not redraw them then.
        bluetoothModel.totalTime.observe(viewLifecycleOwner) { total ->
            mSeekBar?.max = total
            if (total <= 0) {
                playTimeView?.text = "00:00"
                totalTimeView?.text = "00:00"
            }
        }
        // Progress is drawn only while it does not pass the known total, so a missing total of 0
        // blocks any positive position. For example, playTime 125000 gives 125 whole seconds,
        // shown as 02:05.
        bluetoothModel.playTime.observe(viewLifecycleOwner) { playTime ->
            Log.e("Qin", "------playTime $playTime")
            val total = bluetoothModel.totalTime.value ?: 0
            if (total >= playTime) {
                mSeekBar?.progress = playTime
                val totalTime = total / 1000
                val curTime = playTime / 1000
                playTimeView?.text = String.format("%02d:%02d", curTime / 60, curTime % 60)
                totalTimeView?.text = String.format("%02d:%02d", totalTime / 60, totalTime % 60)
            }
        }
        // Besides the connection label, multi-device mode re-reads the device list here, because a
        // connection change may pick a different connected device.
        bluetoothModel.isA2dpConnected.observe(viewLifecycleOwner) { isConnected ->
            Log.e("Bt", "111 ======>>>BtMusicContent  isA2dpConnected: $isConnected")
            var values = if (isConnected == true) {
                getString(R.string.device_connected)
            } else {
                getString(R.string.device_disconnected)
            }
            mConnection?.text = values
            if (bluetoothModel.isMultiDevice.value == true) {
                // first throws when no device passes checkA2dp; the catch turns that into null, as
                // does a null list.
                val current: SlaveDevice? = try {
                    bluetoothModel.mDevices.value?.first { it.checkA2dp() }
                } catch (e: Exception) {
                    null
                }
                Log.e("Bt", "111 ======>>>BtMusicContent  current: $current ${current?.name}")
                mDeviceName?.text = current?.name ?: ""
                mDeviceName?.visibility = if (current?.checkA2dp() == true) View.VISIBLE else View.GONE

                if (current != null) {
                    // Levels 1 to 5 map to steps of 20 percent, so 3 shows 60%; above 5 shows 100%
                    // and 0 or below shows 0%.
                    val battery = when (current.battery) {
                        in 1..5 -> {
                            current.battery * 20
                        }

                        else -> if (current.battery > 5) 100 else 0
                    }
                    mBatteryValue?.text = "$battery%"
                }
            }
        }
        // Only an explicit false shows the disconnected text; a null connection state still shows
        // the title, or a default label when the title is empty.
        bluetoothModel.title.observe(viewLifecycleOwner) { title ->
            val musicTitle = if (bluetoothModel.isA2dpConnected.value == false) {
                getString(R.string.bluetooth_disconnection)
            } else {
                if (title.isNullOrEmpty()) {
                    getString(R.string.mode_btav_title)
                } else {
                    title
                }
            }
            titleView?.text = musicTitle
            msgTitleView?.text = musicTitle
        }
        // A missing artist reads as unknown only when a title exists; with no title both artist
        // labels stay blank.
        bluetoothModel.artist.observe(viewLifecycleOwner) { artist ->
            val musicArtist: String = if (artist.isNullOrEmpty()) {
                if ((bluetoothModel.title.value ?: "").length > 0) {
                    getString(R.string.artist_unknown)
                } else {
                    ""
                }
            } else {
                artist
            }
            artistView?.text = musicArtist
            msgArtistView?.text = musicArtist
        }
        // Each switch of mode drops all four source observers, then subscribes only to the sources
        // of the new mode.
        bluetoothModel.isMultiDevice.observe(viewLifecycleOwner) { isMulti ->
            // The other mode's observers go, so they no longer write over this mode's name and battery.
            bluetoothModel.mDevices.removeObservers(viewLifecycleOwner)
            bluetoothModel.connectedDevName.removeObservers(viewLifecycleOwner)
            bluetoothModel.phoneBattery.removeObservers(viewLifecycleOwner)
            bluetoothModel.phoneSignal.removeObservers(viewLifecycleOwner)
            if (isMulti) {
                // When no device passes checkA2dp, the name and battery keep their last values.
                bluetoothModel.mDevices.observe(viewLifecycleOwner) { devices ->
                    Log.e("Bt","2222 ======>>>update SlaveDevice mDevices ${devices.toTypedArray().contentToString()}")
                    val current: SlaveDevice? = try {
                        devices.first { it.checkA2dp() }
                    } catch (e: Exception) {
                        null
                    }
                    if (current != null) {
                        mDeviceName?.text = current.name ?: ""
                        mDeviceName?.visibility = if (current.checkA2dp()) View.VISIBLE else View.GONE
                        val battery = when (current.battery) {
                            in 1..5 -> {
                                current.battery * 20
                            }

                            else -> if (current.battery > 5) 100 else 0
                        }
                        mBatteryValue?.text = "$battery%"
                    }
                }
            } else {
                // In single-device mode the name and battery come straight from the phone's own
                // fields.
                bluetoothModel.connectedDevName.observe(viewLifecycleOwner) { name ->
                    mDeviceName?.text = name
                }
                bluetoothModel.phoneBattery.observe(viewLifecycleOwner) { battery ->
                    try {
                        // The battery arrives as a decimal string; a value that fails to parse is
                        // caught and leaves the label unchanged.
                        val level = battery.toInt(10)
                        Log.e("Qin", "------phoneBattery $level")
                        val value = when (level) {
                            in 1..5 -> {
                                level * 20
                            }

                            else -> if (level > 5) 100 else 0
                        }
                        mBatteryValue?.text = "${value}%"
                    } catch (e: Exception) {
                    }
                }
                bluetoothModel.phoneSignal.observe(viewLifecycleOwner) { }
            }
        }
    }

    /**
     * Hiding a fragment does not pause it, so visibility changes must also remove and add the
     * handler.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            MusicRes.require().removeUpdateBtAvIconHandler(this)
        } else {
            MusicRes.require().addUpdateBtAvIconHandler(this)
        }
    }

    /**
     * Registration comes before super, and onPause removes it again, so the handler is held only
     * while the fragment is resumed.
     */
    override fun onResume() {
        MusicRes.require().addUpdateBtAvIconHandler(this)
        super.onResume()
    }

    override fun onPause() {
        MusicRes.require().removeUpdateBtAvIconHandler(this)
        super.onPause()
    }

    /**
     * Called by MusicRes with a new icon; the safe call does nothing if no view is bound.
     */
    override fun onUpdate(icon: Bitmap) {
        mIcon?.setImageBitmap(icon)
    }
}
