/*
 * Runs a scripted demo as a step machine advanced once per frame by controlUpdate: the camera
 * turns to fixed angles, the road and UI are enabled, a timer task ramps the speed up to 120 and
 * back to 0, then the camera turns back and the showcase is re-enabled. The step field is shared
 * between the frame update and the Timer thread running SpeedTask, and only SpeedTask moves step
 * out of its waiting value. A Timer exists only between onEnable and onDisable, so scheduling
 * outside that window does nothing.
 */
package com.valdetra.hmi

import android.util.Log
import com.valdetra.lib3d.base.Component
import java.util.Timer
import java.util.TimerTask

/**
 * As debug mode, makes whole scene auto showcase.
 */
class DebugMode constructor(private val camController: CameraController,
                            val vehicle: Vehicle,
                            val road: Road,
                            val showcase: Showcase? = null,
                            val ui: UI? = null) : Component() {

    /**
     * Current phase, holding a companion constant or 4 while the speed ramp runs.
     */
    var step = NONE
    private var timer: Timer? = null
    var speed = 0f
    private val eventManager: EventManager? by lazy { EventManager.manager }
    /**
     * Target horizontal rotation, set in the NONE step before any check reads it.
     */
    private var rotation = Float.MIN_VALUE
    var speedStep = 1f

    override fun onEnable() {
        timer = Timer()
    }

    override fun onDisable() {
        timer?.cancel()
        timer = null
        // Clearing these lets a later enable restart the demo from the first step at speed 0.
        step = NONE
        speed = 0f
        speedStep = 1f
        eventManager?.post(HMIState.DEBUG_MODE.value, false)
    }

    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any {
        return super.clone()
    }

    override fun controlUpdate(tpf: Float) {
        if (isEnabled) {
            if (step == NONE) {
                // The target is derived from the current rotation, and the turn starts only if the
                // camera is not already there.
                rotation = camController.fixValue(camController.rotation, -2.3561945f)
                if (!camController.checkRotation(rotation)) camController.fixRotation(rotation)
                step++
            } else if (step == TURN) {
                if (camController.checkRotation(rotation)) {
                    showcase?.isEnabled = false
                    rotation = camController.fixValue(rotation, 0.9599311f)
                    camController.fixRotation(rotation)
                    camController.fixVRotation(0.41887903f)
                    step++
                }
            } else if (step == PERSPECTIVE) {
                if (camController.checkRotation(rotation) && camController.checkVRotation(0.41887903f)) {
                    step++
                }
            } else if (step == SPEED_UP) {
                road.isEnabled = true
                ui?.isEnabled = true
                timer?.schedule(SpeedTask(), 200)
                // This leaves step at 4, which no branch handles, so updates idle until
                // SpeedTask.reset moves it to TOP.
                step++
            } else if (step == TOP) {
                road.isEnabled = false
                ui?.isEnabled = false
                rotation = camController.fixValue(rotation, -2.3561945f)
                camController.fixRotation(rotation)
                camController.fixVRotation(0.13962634f)
                step++
            } else if (step == RESET) {
                if (camController.checkRotation(rotation) && camController.checkVRotation(0.13962634f)) {
                    showcase?.isEnabled = true
                    isEnabled = false
                    step = NONE
                }
            }
        }
    }

    inner class SpeedTask : TimerTask() {
        override fun run() {
            if (isEnabled) {
                Log.e("JME", " updateSpeed  mStep : " + speedStep + "  speed: " + speed + "  step: " + step)
                road.updateSpeed(speed)
                vehicle.updateSpeed(speed)
                ui?.updateSpeed(speed)
                // Example: speed climbs by 1 every 150 ms to 120, the check below flips speedStep
                // to -1, and speed falls back to 0. The run that sees 0 with a negative step calls
                // reset instead of rescheduling.
                if (speed < 120 && speedStep > 0 || speed > 0 && speedStep < 0) {
                    speed += speedStep
                    timer?.schedule(SpeedTask(), 150)
                } else if (speed == 0f && speedStep < 0) {
                    reset()
                }
                if (speed == 120f && speedStep > 0) {
                    speedStep = -1f
                }
            }
        }

        fun reset() {
            speed = 0f
            speedStep = 1f
            step++
        }
    }

    companion object {
        private const val NONE = 0
        private const val TURN = 1
        private const val PERSPECTIVE = 2
        private const val SPEED_UP = 3
        private const val TOP = 5
        private const val RESET = 6
    }
}
