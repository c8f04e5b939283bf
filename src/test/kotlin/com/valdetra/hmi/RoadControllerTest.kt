/*
 * Verifies that RoadController adds to the x component of the road material's SurfaceOffset on
 * each update rather than setting it: at speed 50, each half-second update adds 0.2.
 */
package com.valdetra.hmi

import com.jme3.material.Material
import com.jme3.material.MaterialDef
import com.jme3.math.Vector4f
import com.jme3.scene.Geometry
import com.jme3.scene.shape.Box
import com.jme3.shader.VarType
import org.junit.Assert.assertEquals
import org.junit.Test

class RoadControllerTest {
    @Test
    fun movesSurfaceOffsetBySpeedOnEachUpdate() {
        // jme3-core has no material with SurfaceOffset; the road's own one is made here
        val def = MaterialDef(null, "Road").apply { addMaterialParam(VarType.Vector4, "SurfaceOffset", null) }
        val geometry = Geometry("Road", Box(1f, 1f, 1f)).apply { material = Material(def) }
        // The geometry sits under the road's node and carries the controller, so its material is
        // the one whose offset moves.
        val road = Road("road.j3o")
        road.node.attachChild(geometry)
        val controller = RoadController(road)
        geometry.addControl(controller)
        // Read lazily, so each assertion sees the latest value.
        val offset = { (geometry.material.getParam("SurfaceOffset").value as Vector4f).x }

        controller.setupSpeed(50f)
        controller.update(0.5f)
        assertEquals(0.2f, offset(), 1e-5f)
        controller.update(0.5f)
        assertEquals(0.4f, offset(), 1e-5f)
    }
}
