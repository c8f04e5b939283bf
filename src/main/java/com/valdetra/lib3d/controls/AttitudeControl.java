/*
 * Tracks a spatial's orientation in degrees: rotate adds an Euler offset to both the stored
 * attitude and the spatial, and setAngle replaces both with an absolute orientation, converting
 * degrees to radians for jME.
 */
package com.valdetra.lib3d.controls;

import com.jme3.math.FastMath;
import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;
import com.jme3.renderer.RenderManager;
import com.jme3.renderer.ViewPort;
import com.jme3.scene.control.AbstractControl;

public class AttitudeControl extends AbstractControl {
	public Vector3f attitude = Vector3f.ZERO;

	@Override
	public void controlRender(RenderManager renderManager, ViewPort viewPort) {
	}

	@Override
	public void controlUpdate(float tpf) {
	}

	public void rotate(Vector3f eulerAngles) {
		// add returns a new vector, so the shared ZERO constant the field starts from is never
		// modified.
		attitude = attitude.add(eulerAngles);
		spatial.rotate(eulerAngles.x * FastMath.DEG_TO_RAD,
				eulerAngles.y * FastMath.DEG_TO_RAD, eulerAngles.z
						* FastMath.DEG_TO_RAD);
	}

	public void setAngle(Vector3f eulerAngles) {
		if (attitude.equals(eulerAngles))
			return;
		// Sets the absolute orientation, e.g. going from (0,90,0) to (0,120,0) ends at 120 degrees
		// about Y.
		attitude = eulerAngles;
		spatial.setLocalRotation(new Quaternion().fromAngles(eulerAngles.x * FastMath.DEG_TO_RAD,
				eulerAngles.y * FastMath.DEG_TO_RAD, eulerAngles.z * FastMath.DEG_TO_RAD));
	}

	public interface AttitudeAdapter {
		void updateAttitude(Vector3f attitude);
	}
}
