/*
 * Shows Bluetooth audio playback in a fragment: it fills title, artist, time, connection, device
 * name and battery views from the LiveData of a shared BluetoothModel. It turns taps into
 * transport commands and requests through AutoManager. All observers are bound to the view
 * lifecycle in onViewCreated, so they stop when the view is destroyed. Separately, the fragment
 * registers with MusicRes as an icon handler while resumed and not hidden, and receives bitmaps
 * through onUpdate.
 */
package com.valdetra.launcher1.style.media.content

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.valdetra.launcher1.LauncherApplication
import com.valdetra.launcher1.R
import com.valdetra.launcher1.style.StyleFragment
import com.valdetra.launcher1.utils.MusicRes
import com.valdetra.manger.AutoManager
import com.valdetra.manger.module.bt.BluetoothModel
import syu.base.BaseApp

class BtMusicContent : StyleFragment(R.layout.auto_style_btav_content), LauncherApplication.UpdateIcon {

    /**
     * Resolved on first access from the application's view-model provider, so the same model
     * instance is shared with anything else using that provider; the cast fails if the application
     * is not a BaseApp.
     */
    private val bluetoothModel by lazy  {
        (LauncherApplication.me as BaseApp).getViewModelProvider()
            .get(BluetoothModel::class.java)
    }

    var playView: ImageView? = null
    var mIcon: ImageView? = null
    var titleView:TextView?=null
    var artistView:TextView?=null
    private var playTimeView: TextView? = null
    private var mSeekBar: ProgressBar?=null
    private var msgTitleView:TextView?=null
    private var msgArtistView:TextView?=null
    private var mConnection: TextView? = null
    var mDeviceName: TextView? = null

    private var totalTimeView: TextView? = null
    private var currentTotalView: TextView? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        playView = view.findViewById(R.id.style_btav_play_pause)
        titleView = view.findViewById(R.id.style_btav_title)
        artistView = view.findViewById(R.id.style_btav_artist)
        playTimeView = view.findViewById(R.id.style_btav_playtime)
        totalTimeView = view.findViewById(R.id.totle_time)
        currentTotalView = view.findViewById(R.id.time_current_total)
        msgTitleView = view.findViewById(R.id.style_btav_msg_title)
        msgArtistView = view.findViewById(R.id.style_btav_msg_artist)
        mConnection = view.findViewById(R.id.style_btav_conection)
        mDeviceName = view.findViewById(R.id.style_btav_device)
        mSeekBar = view.findViewById(R.id.style_btav_seekbar)
        mIcon = view.findViewById(R.id.style_btav_icon)
        // The seek bar only displays progress driven by the playTime observer, so user dragging is
        // turned off.
        mSeekBar?.isEnabled = false
        val bar = view.findViewById<ProgressBar>(R.id.style_btav_battery)
        bar?.progressDrawable = resources.getDrawable(R.drawable.style_btav_battery)
        // The intent is limited to one package; if no activity matches, the exception is swallowed
        // and the tap does nothing.
        mIcon?.setOnClickListener {
            val intent = Intent("com.valdetra.btav")
            intent.setPackage("com.valdetra.media")
            try {
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
            }
        }

        // Both device-manager views send the same click code, so either one opens the same target.
        view.findViewById<View>(R.id.style_btav_device_manager)?.setOnClickListener {
            AutoManager.requestInstance().mainController.sendOnClick(514)
        }
        view.findViewById<View>(R.id.style_btav_device_manager2)?.setOnClickListener {
            AutoManager.requestInstance().mainController.sendOnClick(514)
        }
        // 88/85/87: media previous, play-pause and next key codes
        view.findViewById<View>(R.id.style_btav_prev).setOnClickListener {
            AutoManager.requestInstance().command(0, 133, 88)
        }
        playView?.setOnClickListener {
            AutoManager.requestInstance().command(0, 133, 85)
        }

        view.findViewById<View>(R.id.style_btav_next).setOnClickListener {
            AutoManager.requestInstance().command(0, 133, 87)
        }


        // The total sets the seek bar range; a zero or negative total resets all three time
        // labels, while a positive total leaves the text to the playTime observer.
        bluetoothModel.totalTime.observe(viewLifecycleOwner){total->
            mSeekBar?.max = total
            if (total <= 0) {
                playTimeView?.text = "00:00"
                totalTimeView?.text = "00:00"
                currentTotalView?.text = "00:00/00:00"
            }
        }

        bluetoothModel.playTime.observe(viewLifecycleOwner){
            Log.e("Qin","------playTime $it")
            // Positions beyond the known total are ignored; a missing total counts as 0, so any
            // positive position is skipped until a total arrives.
            if ((bluetoothModel.totalTime.value ?: 0) >= it) {
                mSeekBar?.progress = it
                // Both values are treated as milliseconds, e.g. total 245000 and position 65000
                // give 245 s and 65 s, shown as "04:05" and "01:05", and combined as
                // "01:05/04:05".
                val totalTime = (bluetoothModel.totalTime.value ?: 0) / 1000
                val playTime = it / 1000
                playTimeView?.text =
                    String.format("%02d:%02d", playTime / 60, playTime % 60)
                totalTimeView?.text =
                    String.format("%02d:%02d", totalTime / 60, totalTime % 60)

                currentTotalView?.text =
                    String.format(
                        "%02d:%02d/%02d:%02d",
                        playTime / 60,
                        playTime % 60,
                        totalTime / 60,
                        totalTime % 60
                    )
            }
        }



        // Runs on each A2DP connection change: it updates both connection labels, refreshes the
        // device row in multi-device mode, and switches between the control layouts and the
        // disconnected layout.
        bluetoothModel.isA2dpConnected().observe(viewLifecycleOwner){
            Log.e("Bt","111 ======>>>BtMusicContent  isA2dpConnected: $it")
            val connectionText = if(it == true) {
                getString(R.string.device_connected)
            } else {
                getString(R.string.device_disconnected)
            }
            mConnection?.text = connectionText
            view.findViewById<TextView>(R.id.style_btav_conection2)?.text = connectionText

            if(bluetoothModel.isMultiDevice().value == true){
                // Picks the first listed device whose checkA2dp is true; any exception during the
                // lookup is treated as no device.
                val current = try {
                    bluetoothModel.mDevices.value?.find {
                        it.checkA2dp() }
                }catch (e: Exception){
                    null
                }
                Log.e("Bt","111 ======>>>BtMusicContent  current: $current ${current?.name}")
                mDeviceName?.text = current?.name ?: ""
                // Since the lookup already filters on checkA2dp, the name is visible exactly when
                // a device was found, and hidden otherwise.
                mDeviceName?.visibility = if(current != null && current.checkA2dp()) View.VISIBLE else View.GONE
                current?.let {
                    (requireView().findViewById<View>(R.id.style_btav_battery) as? ProgressBar)?.progress = it.battery
                }
            }

            // The control, message and battery layouts show only while connected; the disconnected
            // container takes the opposite state.
            val visibility = if(it) View.VISIBLE else View.GONE
            requireView().findViewById<View>(R.id.style_btav_ctrl_layout)?.visibility = visibility
            requireView().findViewById<View>(R.id.container_disconnected)?.visibility = if(it) View.GONE else View.VISIBLE
            requireView().findViewById<View>(R.id.style_btav_msg_layout)?.visibility = visibility

            requireView().findViewById<View>(R.id.style_btav_battery_layout)?.visibility = visibility

            // A right padding is applied to the disconnect layout only while disconnected; it
            // drops back to 0 when connected.
            val padding =  if(it) 0 else
                resources.getDimension(R.dimen.auto_style_host_space_mid).toInt()
            requireView().findViewById<View>(R.id.style_btav_disconnect_layout)?.let {
                it.setPadding(0,0,padding,0)
            }

        }

        bluetoothModel.getTitle().observe(viewLifecycleOwner) {
            // An empty or null title falls back to a default string, and the same text goes to
            // both title views.
            val text = if(it.isNullOrEmpty()) getString(R.string.mode_btav_title) else it
            titleView?.text = text
            msgTitleView?.text = text
        }
        bluetoothModel.getArtist().observe(viewLifecycleOwner) {

            // A missing artist shows "unknown artist" only when a title exists, otherwise blank.
            // This reads the title's current value, so an artist update arriving before its title
            // keeps the older result until the artist changes again.
            val text = if(it.isNullOrEmpty()) {
                if (bluetoothModel.getTitle().value.isNullOrEmpty()) ""
                else getString(R.string.artist_unknown)
            }else {
                it
            }

            artistView?.text = text
            msgArtistView?.text = text
        }

        // In multi-device mode, name and battery come from the device list; otherwise they come
        // from the single connected device name and the phone battery value.
        bluetoothModel.isMultiDevice().observe(viewLifecycleOwner){
            if(it){
                bluetoothModel.mDevices.observe(
                    viewLifecycleOwner
                ) {
                    Log.e("Bt","2222 ======>>>update SlaveDevice mDevices ${it.toTypedArray().contentToString()}")
                    // When no device reports A2DP, the name and battery views keep their previous
                    // values.
                    val current = it.find { it.checkA2dp() }
                    current?.let {
                        mDeviceName?.text = it.name ?: ""
                        mDeviceName?.visibility = if(it.checkA2dp()) View.VISIBLE else View.GONE
                        (requireView().findViewById<View>(R.id.style_btav_battery) as? ProgressBar)?.progress = it.battery

                    }


                }

            }else {
                bluetoothModel.connectedDevName.observe(
                    viewLifecycleOwner
                ) {
                    // The name is shown only while isAd2dpConnecting returns true and the name is
                    // non-empty; otherwise the view is hidden.
                    val txt = if (
                        bluetoothModel.isAd2dpConnecting() && !it.isNullOrEmpty()) it else ""
                    mDeviceName?.text = txt
                    mDeviceName?.visibility = if (txt.isEmpty()) View.GONE else View.VISIBLE
                }
                bluetoothModel.phoneBattery.observe(viewLifecycleOwner){
                    try {
                        // The battery arrives as a decimal string; a value that fails to parse is
                        // ignored and the previous progress stays.
                        val phoneBattery = it.toInt(10)
                        Log.e("Qin","------phoneBattery $phoneBattery")
                        (requireView().findViewById<View>(R.id.style_btav_battery) as? ProgressBar)?.progress = phoneBattery
                    }catch (_: Exception){

                    }
                }
                bluetoothModel.phoneSignal.observe(viewLifecycleOwner){

                }
            }
        }

    }

    /**
     * Hiding unregisters from MusicRes and showing registers again, so icon updates reach only a
     * visible fragment.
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
     * Registration is paired with the unregister in onPause; it is added before the superclass
     * call here.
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
     * Called through the MusicRes registration; mIcon is null before the view exists, and the
     * bitmap is then dropped.
     */
    override fun onUpdate(icon: Bitmap) {
        mIcon?.setImageBitmap(icon)
    }
}
