/*
 * Loads a model asset by path into the state's node and attaches it only while the state is
 * enabled; replace empties the node and loads again, and onLoad lets subclasses act on each loaded
 * spatial.
 */
package com.valdetra.lib3d.base;

import com.jme3.app.Application;
import com.jme3.scene.Spatial;

public class AssetModel extends Model {
	protected Spatial spatial = null;

	public String assetPath;

	public AssetModel(String path) {
		super();
		this.assetPath = path;
	}

	@Override
	public void initialize(Application app) {
		super.initialize(app);
		load(assetPath);
	}

	public void load(String path) {
		this.assetPath = path;
		// Loading requires an empty node, so calling load again without replace keeps the first
		// asset in place.
		if (model.getChildren().isEmpty()) {
			spatial = assets.loadModel(path);
			if (spatial != null) {
				if (isEnabled()) {
					model.attachChild(spatial);
				}
				onLoad(spatial);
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

	public void replace(String path) {
		if (!model.getChildren().isEmpty())
			model.detachAllChildren();
		load(path);
	}
}
