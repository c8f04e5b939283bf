/*
 * Shows a clone of a given spatial under the state's node and keeps it attached only while
 * enabled; onLoad runs on initialize before the first attach.
 */
package com.valdetra.lib3d.base;

import com.jme3.app.Application;
import com.jme3.scene.Spatial;

public class BaseModel extends Model {

	protected Spatial spatial = null;

	public BaseModel(Spatial obj) {
		super();
		// A jME spatial has a single parent, so the clone lets one source spatial back several
		// states.
		spatial = obj.clone();
	}

	@Override
	public void initialize(Application app) {
		super.initialize(app);
		load();
	}

	public void load() {
		if (model.getChildren().isEmpty()) {
			if (spatial != null) {
				onLoad(spatial);
				if (isEnabled()) {
					model.attachChild(spatial);
				}
			}
		}
	}

	@Override
	public void onDisable() {
		if (spatial != null)
			model.detachChild(spatial);
		super.onDisable();
	}

	@Override
	public void onEnable() {
		super.onEnable();
		if (spatial != null)
			model.attachChild(spatial);
	}

	public void onLoad(Spatial spatial) {
	}
}
