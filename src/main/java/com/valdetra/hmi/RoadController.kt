package com.valdetra.hmi

import com.jme3.math.Vector4f
import com.jme3.scene.Geometry
import com.jme3.scene.Spatial
import com.valdetra.lib3d.base.Component

/**
 * Scrolls the road texture by advancing a surface offset each frame in proportion to the speed and
 * frame time, and passes it to the material of the geometry named Road. The geometry is looked up
 * lazily and cached once found. setupSpeed only changes the rate used by the next frames.
 */
class RoadController constructor(var road: Road) : Component() {

    var offset = 0.0
    var mSpeed = 0.0
    var geometry: Geometry? = null

    override fun onDisable() {

    }

    public override fun controlUpdate(tpf: Float) {
        if (this.isEnabled) {
            // Example: speed 120 at tpf 0.016 advances the offset by about 0.0154 per frame.
            offset += mSpeed * tpf * 0.008f
            if (geometry == null) {
                when (val spatial = road.findByName<Spatial>("Road")) {
                    is Geometry -> {
                        geometry = spatial
                    }
                }
            }
            geometry?.let {
                // Wrapping keeps the offset small, so float precision holds during long runs.
                offset %= 1
                it.material.setVector4("SurfaceOffset", Vector4f(offset.toFloat(), 0f, 0f, 0f))
            }
        }
    }

    fun setupSpeed(speed: Float) {
        if (!this.isEnabled) return
        if (mSpeed != speed.toDouble()) {
            mSpeed = speed.toDouble()
        }
    }

    override fun onEnable() {

    }

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }
}
