/*
 * Shows Bluetooth audio playback state and forwards transport button presses to AutoManager.
 * onViewCreated binds the views, wires click handlers and subscribes to BluetoothModel LiveData
 * tied to the view lifecycle, so the title, artist, seek bar and time labels refresh as the model
 * posts values. Two observers write the title, one for connection state and one for the track
 * title, so whichever fires last sets the text. While resumed, the fragment is registered with
 * MusicRes, and onUpdate shows the icon bitmap it delivers.
 */
package com.valdetra.launcher.style.negative

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import com.valdetra.launcher.LauncherApplication
import com.valdetra.launcher.R
import com.valdetra.launcher.style.StyleModel
import com.valdetra.launcher.utils.MusicRes
import com.valdetra.manger.AutoManager
import com.valdetra.manger.module.bt.BluetoothModel

import syu.base.BaseFragment

class NegativeBtMusic : BaseFragment(R.layout.style_negative_media), LauncherApplication.UpdateIcon {
    var playView: ImageView? = null
    var titleView: TextView? = null
    var artistView: TextView? = null
    private var mSeekBar: SeekBar? = null
    var mIcon: ImageView? = null
    private var expand: ImageView? = null
    /**
     * Fetched from the application's ViewModelProvider on first access, which happens in
     * onViewCreated.
     */
    private val bluetoothModel by lazy { LauncherApplication.me.getViewModelProvider().get(BluetoothModel::class.java) }
    companion object {
        val me: NegativeBtMusic = NegativeBtMusic()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        this.playView = view?.findViewById(R.id.media_play_pause)
        this.titleView = view?.findViewById(R.id.media_title)
        this.artistView = view?.findViewById(R.id.media_artist)
        this.mSeekBar = view?.findViewById(R.id.media_progress)
        this.mIcon = view?.findViewById(R.id.media_icon)
        this.expand?.setOnClickListener {
            StyleModel.pipWindowShowing.postValue(false)
        }
        // Starts the activity for this action within that package; startActivity throws if nothing
        // resolves.
        this.mIcon?.setOnClickListener {
            val intent = Intent("com.valdetra.btav")
            intent.setPackage("com.valdetra.media")
            startActivity(intent)
        }
        // The bar only displays progress, so users cannot drag it to seek.
        this.mSeekBar?.isEnabled = false
        // The prev, play and next buttons send the same command and differ only in its last
        // argument.
        view.findViewById<View>(R.id.media_prev).setOnClickListener {
            AutoManager.requestInstance().command(0, 0x85, 0x58)
        }

        this.playView?.setOnClickListener {
            AutoManager.requestInstance().command(0, 0x85, 0x55)
        }

        view.findViewById<View>(R.id.media_next).setOnClickListener {
            AutoManager.requestInstance().command(0, 0x85, 0x57)
        }
        // On a connect, this reuses the model's current title and falls back to title_unknown when
        // that title is null or empty.
        bluetoothModel.isA2dpConnected.observe(viewLifecycleOwner) {
            Log.e("Bt", "111 ======>>>NegativeBtMusic  isA2dpConnected: $it")
            val title = bluetoothModel.title.value
            titleView?.text = if (!it) getString(R.string.bluetooth_disconnection) else if (title.isNullOrEmpty()) {
                getString(R.string.title_unknown)
            } else title

        }
        this.bluetoothModel.title.observe(viewLifecycleOwner) { value ->
            this.titleView?.text = if (!this.bluetoothModel.isAd2dpConnecting()) getString(R.string.bluetooth_disconnection) else if (value.isNullOrEmpty()) getString(R.string.mode_btav_title) else value
        }
        this.bluetoothModel.artist.observe(viewLifecycleOwner) { value ->
            this.artistView?.text = if (value.isNullOrEmpty()) getString(R.string.artist_unknown) else value
        }
        this@NegativeBtMusic.bluetoothModel.totalTime.observe(viewLifecycleOwner){
            // A posted null throws here. The bar's max uses the same units as playTime, so
            // progress maps onto it directly.
            mSeekBar?.max = it!!
            if (it!! <= 0) {
                (requireView().findViewById<View>(R.id.media_play_time) as? TextView)?.text = "00:00"
                (requireView().findViewById<View>(R.id.media_play_remine) as? TextView)?.text = "00:00"
            }
        }
        this@NegativeBtMusic.bluetoothModel.playTime.observe(viewLifecycleOwner) {
            val total = this@NegativeBtMusic.bluetoothModel.totalTime.value ?: 0
            // The update is skipped when playTime exceeds the total, including when no total has
            // been posted yet and total is taken as 0.
            if (total >= it!!) {
                this@NegativeBtMusic.mSeekBar?.progress = it

                // Dividing by 1000 gives seconds. For example, a total of 240000 and a play time
                // of 125000 give 240 and 125 seconds, which show as "04:00" and "02:05".
                val totalSeconds = this@NegativeBtMusic.bluetoothModel.totalTime.value!! / 1000
                val playSeconds = it / 1000
                (requireView().findViewById<View>(R.id.media_play_time) as? TextView)?.text = String.format("%02d:%02d", playSeconds / 60, playSeconds % 60)
                (requireView().findViewById<View>(R.id.media_play_remine) as? TextView)?.apply {
                    // The label becomes visible and shows the total duration as mm:ss.
                    visibility = View.VISIBLE
                    text = String.format("%02d:%02d", totalSeconds / 60, totalSeconds % 60)
                }
            }
        }
    }

    override fun onResume() {
        // Registration lasts only while the fragment is resumed. onPause removes it, so icon
        // updates stop reaching a paused fragment.
        MusicRes.require().addUpdateBtAvIconHandler(this)
        super.onResume()
    }

    override fun onPause() {
        MusicRes.require().removeUpdateBtAvIconHandler(this)
        super.onPause()
    }

    override fun onUpdate(icon: Bitmap) {
        mIcon?.setImageBitmap(icon)
    }
}
