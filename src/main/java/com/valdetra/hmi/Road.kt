/*
 * Loads the road model, attaches a RoadController to it and forwards speed changes to that
 * controller on the application's update thread.
 */
package com.valdetra.hmi

import com.jme3.scene.Spatial
import com.valdetra.lib3d.base.AssetModel

/**
 * The whole road vehicle run on.
 */
class Road(path: String) : AssetModel(path) {

    override fun onLoad(spatial: Spatial) {
        super.onLoad(spatial)
        this.spatial.addControl(RoadController(this))
    }

    fun updateSpeed(speed: Float) {
        if (isEnabled) {
            spatial.getControl(RoadController::class.java)?.let { control ->
                application.enqueue(Runnable {
                    control.setupSpeed(speed)
                })
            }
        }
    }
}
