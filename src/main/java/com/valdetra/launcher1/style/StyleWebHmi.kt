/*
 * Hosts a web page from the app's assets and keeps its script updated with vehicle speed, speed
 * unit, door states and body color, each sent as a named message. The page reports its own
 * lifecycle back as engine_state events through onReceive. Those events decide when the color
 * observer, the door observers and the trip listener are attached. Registration with the info
 * manager happens once the view exists, and onDestroy undoes it and drops the trip listener.
 */
package com.valdetra.launcher1.style

import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.lifecycle.Observer
import com.valdetra.hmi.BaseHmiWindow
import com.valdetra.hmi.Info
import com.valdetra.hmi.InfoManager
import com.valdetra.launcher1.AppViewModel
import com.valdetra.launcher1.LauncherApplication
import com.valdetra.launcher1.R
import com.valdetra.manger.TripManager
import com.valdetra.manger.module.main.MainModel
import com.valdetra.manger.module.vehicle.VehicleModel

class StyleWebHmi : BaseHmiWindow() {

    private val appModel: AppViewModel by lazy {
        LauncherApplication.me.getViewModelProvider()[AppViewModel::class.java]
    }

    private val vehicleModel: VehicleModel by lazy {
        LauncherApplication.me.getViewModelProvider()[VehicleModel::class.java]
    }

    val mainModel: MainModel by lazy {
        LauncherApplication.me.getViewModelProvider()[MainModel::class.java]
    }

    private val infoManager: InfoManager by lazy {
        InfoManager.getManager()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mWebView?.run {
            loadData("file:///android_asset/hmi/index.html")
            // Routes messages from this page's script to onReceive; without this registration none
            // of the observers below would ever be attached.
            infoManager.registerJsInfoReceiver(this, this@StyleWebHmi)
        }
    }

    override fun onDestroy() {
        // Detaches the trip listener here as well, in case the page never sent its onDestroy
        // event.
        LauncherApplication.me.mTripManager.removeOnTripListener(mListener)
        mWebView?.let {
            infoManager.unregisterJsInfoReceiver(it, this@StyleWebHmi)
        }
        super.onDestroy()
    }

    override fun onResume() {
        Log.e("Hmi", "====>> onResume $mWebView")
        super.onResume()
    }

    override fun onPause() {
        Log.e("Hmi", "====>> onPause $mWebView")
        super.onPause()
    }

    override fun onDetach() {
        Log.e("Hmi", "====>> onDetach ")
        super.onDetach()
    }

    override fun onDestroyView() {
        Log.e("Hmi", "====>> onDestroyView")
        super.onDestroyView()
    }

    // Sends a cycling test speed and reschedules itself once the script has answered
    val test = object : Runnable {
        override fun run() {
            mWebView?.let { webView ->
                webView.sendMessage2JsScript("vehicle_speed", (cnt * 10).toString()) {
                    Log.e("Hmi", "====>> $it")
                    // The next tick is queued only inside the reply callback, so ticks are spaced
                    // by the script's reply time plus 1000 ms.
                    mH?.postDelayed(this, 1000)
                    // cnt cycles from 0 to 17, giving speeds 0, 10 … 170; after 17 it reaches 18
                    // and the modulo resets it to 0.
                    cnt++
                    cnt %= 18
                }
            }
        }
    }

    var cnt = 0
    private val mListener = object : TripManager.SimpleTripListener() {
        var sUnit = ""

        override fun onSpeedChanged(speed: Int) {
            mWebView?.run {
                sendMessage2JsScript("vehicle_speed", speed.toString())
            }
        }

        override fun onUnitChanged(unit: Int) {
            // A unit of 1 selects miles per hour; every other value falls back to km/h.
            sUnit = if (unit == 1) resources.getString(R.string.speed_unit_mi_h)
            else resources.getString(R.string.speed_unit_km_h)
            mWebView?.run {
                sendMessage2JsScript("vehicle_speed_unit", sUnit)
            }
        }
    }

    private val mDoorFl = Observer<Boolean> {
        mWebView?.run {
            sendMessage2JsScript(
                "vehicle_door", if (it) "open_fl" else "close_fl"
            )
        }
    }

    private val mDoorFr = Observer<Boolean> {
        mWebView?.run {
            sendMessage2JsScript("vehicle_door", if (it) "open_fr" else "close_fr")
        }
    }

    private val mColorHandler = Observer<Int> {
        fixColor(it)
    }

    // Converts an ARGB color to the #RRGGBBAA form used by the script
    private fun fixColor(color: Int) {
        // The "and 0xff" masks drop the sign bits that shr keeps on negative Ints. For example,
        // 0x80FF0000 yields a=0x80, r=0xFF, g=0 and b=0, giving the string #FF000080.
        val a = color shr 24 and 0xff
        val r = color shr 16 and 0xff
        val g = color shr 8 and 0xff
        val b = color shr 0 and 0xff
        mWebView?.run {
            val c = String.format("#%02X%02X%02X%02X", r, g, b, a)
            sendMessage2JsScript("vehicle_color", c)
        }
    }

    override fun onReceive(info: Info) {
        Log.e("Hmi", "====>> onReceive info: $info ")
        // Only engine_state events are acted on; any other event is just logged.
        when (info.event) {
            "engine_state" -> {
                when (info.value) {
                    "onLoad" -> {
                        // The observer is tied to the view lifecycle, so it goes away with the
                        // view; LiveData also delivers the current color to it once it is active.
                        appModel.mVehicleColor.observe(viewLifecycleOwner, mColorHandler)
                    }
                    "onStart" -> {
                        vehicleModel.mDoorLf.observe(viewLifecycleOwner, mDoorFl)
                        vehicleModel.mDoorRf.observe(viewLifecycleOwner, mDoorFr)
                        // Door and speed updates are wired up only on onStart, so none of them
                        // reach the page before it reports that it has started.
                        LauncherApplication.me.mTripManager.addOnTripListener(mListener)

                        // Pushes the current color at once so the page gets it without waiting for
                        // the next change; a null color sends nothing.
                        appModel.mVehicleColor.value?.let {
                            fixColor(it)
                        }
                    }
                    "onEnable" -> {}
                    "onDisable" -> {}
                    "onDestroy" -> {
                        // Only the trip listener is removed here; the door and color observers
                        // stay until the view lifecycle ends.
                        LauncherApplication.me.mTripManager.removeOnTripListener(mListener)
                    }
                }
            }
        }
    }
}
