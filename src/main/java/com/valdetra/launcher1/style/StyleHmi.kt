/*
 * Hosts the 3D HMI engine as a scene fragment and relays vehicle state into it as HMI events.
 * config picks the engine application class and frame rate, and onCreate registers this fragment
 * as the engine's callback. When the engine reports it has started, addObservers subscribes to
 * door, color and trip data, and each change is posted to the EventManager. onPause removes those
 * subscriptions and clears isRegistered, so a later addObservers call can register again.
 */
package com.valdetra.launcher1.style

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import androidx.lifecycle.Observer
import com.valdetra.hmi.DoorState
import com.valdetra.hmi.EventManager
import com.valdetra.hmi.HMIState
import com.valdetra.hmi.HmiApp
import com.valdetra.launcher1.AppViewModel
import com.valdetra.launcher1.LauncherApplication
import com.valdetra.launcher1.LauncherApplication.Companion.me
import com.valdetra.launcher1.R
import com.valdetra.lib3d.Jme3Scene
import com.valdetra.manger.TripManager
import com.valdetra.manger.module.main.MainModel

class StyleHmi : Jme3Scene(), HmiApp.EngineStateCallback {
    private val appModel: AppViewModel by lazy {
        LauncherApplication.me.getViewModelProvider()[AppViewModel::class.java]
    }
    private val mainModel: MainModel by lazy {
        LauncherApplication.me.getViewModelProvider()[MainModel::class.java]
    }
    private var hmiApp: HmiApp? = null
    /**
     * Guards addObservers against registering twice. It is set there and cleared in
     * removeObservers.
     */
    private var isRegistered = false
    
    /**
     * This is null when the running engine application is not an HmiApp. In that case onCreate
     * sets no engine callback and speed updates are dropped.
     */
    private val hmiApplication: HmiApp? get() = jmeApplication as? HmiApp
    val eventManager: EventManager? get() = EventManager.getManager()

    val mH by lazy {
        Handler(Looper.getMainLooper())
    }

    private val mListener: TripManager.SimpleTripListener =
        object : TripManager.SimpleTripListener() {
            // Holds the unit label from the last onUnitChanged call. It stays empty until the
            // first unit callback and is posted alongside every speed update.
            var sUnit = ""

            override fun onSpeedChanged(speed: Int) {
                hmiApplication ?: return
                // While the fragment is not resumed, the speed is posted as 0 rather than the
                // reported value.
                eventManager?.post(
                    HMIState.SPEED.value,
                    if (isResumed) speed.toFloat() else 0.0f,
                    false
                )
                eventManager?.post(HMIState.SPEED_UNIT.value, sUnit)
            }

            override fun onUnitChanged(unit: Int) {
                // A unit of 1 selects the mi/h label, and every other value selects km/h.
                sUnit = resources.getString(
                    if (unit == 1) R.string.speed_unit_mi_h
                    else R.string.speed_unit_km_h
                )
            }
        }

    override fun config() {
        super.config()
        frameRate = 45
        appClass = HmiApp::class.java.canonicalName
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = hmiApplication
        app ?: return
        // After this call, the engine calls onEngineStart on this fragment, which starts the
        // subscriptions.
        app.setEngineCallback(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onEngineStart() {
        addObservers()
    }
    
    private fun addObservers() {
        if (isRegistered) return
        // LiveData.observe must run on the main thread, so registration is moved there from
        // whatever thread delivered the engine callback.
        activity?.runOnUiThread {
            // Posts the color once right away, but only if it is already set.
            val value = appModel.mVehicleColor.value
            if (null != value) {
                eventManager?.post(HMIState.COLOR.value, value)
            }
            
            // Each door flag maps to a fixed index: Fl is 0, Fr is 1, Rl is 2 and Rr is 3. The
            // it!! throws if the flag emits null.
            mainModel.isDoorFlOpened.observe(viewLifecycleOwner){
                eventManager?.post(
                    HMIState.OPEN_DOOR.value,
                    DoorState(0, it!!)
                )
            }
            mainModel.isDoorRlOpened.observe(viewLifecycleOwner){
                eventManager?.post(
                    HMIState.OPEN_DOOR.value,
                    DoorState(2, it!!)
                )
            }
            mainModel.isDoorFrOpened.observe(viewLifecycleOwner){
                eventManager?.post(
                    HMIState.OPEN_DOOR.value,
                    DoorState(1, it!!)
                )
            }
            mainModel.isDoorRrOpened.observe(viewLifecycleOwner){
                eventManager?.post(
                    HMIState.OPEN_DOOR.value,
                    DoorState(3, it!!)
                )
            }

            appModel.mVehicleColor.observe(viewLifecycleOwner, Observer { colorValue ->
                eventManager?.post(HMIState.COLOR.value, colorValue)
            })
            
            me.mTripManager.addOnTripListener(mListener)
        }
        // The flag is set on the calling thread right after scheduling, so a second call returns
        // early even before the block has run.
        isRegistered = true
    }

    private fun removeObservers(){
        Log.e("Jme3", "StyleHmi ------->>>> removeObservers  ==>> ");
        mainModel.isDoorFlOpened.removeObservers(viewLifecycleOwner)
        mainModel.isDoorFrOpened.removeObservers(viewLifecycleOwner)
        mainModel.isDoorRrOpened.removeObservers(viewLifecycleOwner)
        mainModel.isDoorRlOpened.removeObservers(viewLifecycleOwner)

        appModel.mVehicleColor.removeObservers(viewLifecycleOwner)
        me.mTripManager.removeOnTripListener(mListener)
        isRegistered = false
    }

    override fun handleError(errorMsg: String?, t: Throwable?) {
        // Removes the pip window task before the base error handling runs.
        me.mLauncherModel.pipWindow?.removeTask()
        super.handleError(errorMsg, t)
    }

    override fun onPause() {
        // Runs before super.onPause, so the observers are removed while viewLifecycleOwner is
        // still available.
        removeObservers()
        super.onPause()
    }
}
