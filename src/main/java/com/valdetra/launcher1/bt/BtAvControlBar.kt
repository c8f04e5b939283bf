/*
 * Shows Bluetooth audio playback in a media control bar. It hides the app icon, progress and time
 * views, wires the previous, play/pause and next buttons to AutoManager commands, and shows title,
 * artist and cover art from BluetoothModel. Both the connection state and the title feed one title
 * text, so a change to either redraws it using the other's latest value. The cover art also sets
 * the bar's background to a blurred version of the same bitmap.
 */
package com.valdetra.launcher1.bt

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.valdetra.launcher1.LauncherApplication
import com.valdetra.launcher1.R
import com.valdetra.manger.AutoManager
import com.valdetra.manger.module.bt.BluetoothModel
import com.valdetra.utils.BitmapUtils
import com.vanniktech.blurhash.BlurHash
import syu.base.BaseApp
import syu.base.BaseFragment

class BtAvControlBar : BaseFragment(R.layout.media_ctrl_bar) {

    /**
     * The model is resolved lazily from the application's ViewModelProvider rather than from this
     * fragment's own scope.
     */
    private val bluetoothModel: BluetoothModel by lazy {
        (LauncherApplication.me as BaseApp).getViewModelProvider().get(
            BluetoothModel::class.java
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.media_app_icon).visibility = View.GONE
        view.findViewById<View>(R.id.play_progress_bar).visibility = View.GONE
        view.findViewById<View>(R.id.play_time).visibility = View.GONE
        view.findViewById<ImageView>(R.id.media_icon).setImageResource(R.drawable.btav_icon)

        view.findViewById<View>(R.id.media_ctrl_prev).setOnClickListener {
            // The three buttons differ only in the last command argument.
            AutoManager.requestInstance().command(0, 133, 88)
        }

        view.findViewById<View>(R.id.media_ctrl_play_pause).setOnClickListener {
            AutoManager.requestInstance().command(0, 133, 85)
        }

        view.findViewById<View>(R.id.media_ctrl_next).setOnClickListener {
            AutoManager.requestInstance().command(0, 133, 87)
        }

        bluetoothModel.bluetoothState.observe(viewLifecycleOwner) { state: Int? ->
            val title = bluetoothModel.title.value
            view.findViewById<TextView>(R.id.media_title).apply {
                // Only a state of exactly 0 shows the disconnection text. Any other value,
                // including null before the first update, shows the title, or title_unknown when
                // the title is null or empty; for example, state 2 with title "" gives
                // title_unknown.
                text = if (state != 0) title.takeIf { !title.isNullOrEmpty() }
                    ?: getString(R.string.title_unknown)
                else getString(R.string.bluetooth_disconnection)
            }
        }

        bluetoothModel.title.observe(viewLifecycleOwner) { title: String? ->
            view.findViewById<TextView>(R.id.media_title).apply {
                val state = bluetoothModel.bluetoothState.value
                // The rule matches the state observer, here reading the state's latest value.
                text = if (state != 0) title.takeIf { !title.isNullOrEmpty() }
                    ?: getString(R.string.title_unknown)
                else getString(R.string.bluetooth_disconnection)
            }
        }

        bluetoothModel.artist.observe(viewLifecycleOwner) { artist: String? ->
            view.findViewById<TextView>(R.id.media_artist).apply {
                // A null or empty artist falls back to artist_unknown in the same way.
                text = artist.takeIf { !artist.isNullOrEmpty() }
                    ?: getString(R.string.artist_unknown)
            }
        }

        // An empty path, or a file that does not decode, falls back to the default Bluetooth icon.
        bluetoothModel.iconPath.observe(viewLifecycleOwner) { url ->
            requireActivity().runOnUiThread {
                val bitmap: Bitmap = if (url.isEmpty()) {
                    BitmapUtils.drawable2Bitmap(resources.getDrawable(R.drawable.btav_icon, null))
                } else {
                    BitmapFactory.decodeFile(url)
                        ?: BitmapUtils.drawable2Bitmap(resources.getDrawable(R.drawable.btav_icon, null))
                }
                // The unprocessed bitmap is kept as it is for the background step below.
                view.findViewById<ImageView>(R.id.media_icon).setImageBitmap(
                        BitmapUtils.filletBitmap(
                            bitmap,
                            250f,
                            250f,
                            12f
                        )
                    )
                // Encoding to a 5x5-component hash and decoding it at the bitmap's full width and
                // height gives a smooth blur of the cover's main colours for the background.
                val blurHash = BlurHash.encode(bitmap, 5, 5)
                requireActivity().runOnUiThread {
                    requireView().setBackgroundDrawable(
                        BitmapDrawable(
                            BlurHash.decode(
                                blurHash,
                                bitmap.width,
                                bitmap.height,
                                0.5F,
                                true
                            )
                        )
                    )
                }
            }
        }
    }
}
