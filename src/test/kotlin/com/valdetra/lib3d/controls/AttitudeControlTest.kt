/*
 * Attaches an AttitudeControl to a bare Node and reads the node's local rotation back as Euler
 * angles in radians, compared within 1e-5. The control takes degrees: rotate applies a relative
 * turn and setAngle sets an absolute attitude.
 */
package com.valdetra.lib3d.controls

import com.jme3.math.FastMath
import com.jme3.math.Vector3f
import com.jme3.scene.Node
import org.junit.Assert.assertArrayEquals
import org.junit.Test

class AttitudeControlTest {
    @Test
    fun rotatesByDegreesAndToAnAbsoluteAttitude() {
        val node = Node("car")
        val control = AttitudeControl()
        node.addControl(control)
        val angles = { node.localRotation.toAngles(null) }

        control.rotate(Vector3f(0f, 90f, 0f))
        assertArrayEquals(floatArrayOf(0f, FastMath.HALF_PI, 0f), angles(), 1e-5f)
        // Right after the 90 degree turn, this ends at 30 degrees rather than 120, which shows
        // setAngle is absolute.
        control.setAngle(Vector3f(0f, 30f, 0f))
        assertArrayEquals(floatArrayOf(0f, 30 * FastMath.DEG_TO_RAD, 0f), angles(), 1e-5f)
        // two axes changed from a tilted attitude still end at the absolute angles
        control.setAngle(Vector3f(30f, 0f, 0f))
        control.setAngle(Vector3f(60f, 45f, 0f))
        assertArrayEquals(floatArrayOf(60 * FastMath.DEG_TO_RAD, 45 * FastMath.DEG_TO_RAD, 0f), angles(), 1e-5f)
    }
}
