/*
 * Base for controls with enable and disable callbacks: setEnabled notes whether the flag differs
 * before applying it, then calls onEnable or onDisable only on a real change.
 */
package com.valdetra.lib3d.base;

import com.jme3.renderer.RenderManager;
import com.jme3.renderer.ViewPort;
import com.jme3.scene.control.AbstractControl;

public abstract class Component extends AbstractControl {
	public void controlRender(RenderManager rm, ViewPort vp) {
	}

	public abstract void onDisable();

	public abstract void onEnable();

	@Override
	public void setEnabled(boolean enabled) {
		boolean change = isEnabled() != enabled;
		super.setEnabled(enabled);
		if (change) {
			if (isEnabled()) {
				onEnable();
			} else {
				onDisable();
			}
		}
	}
}
