/*
 * App state that owns a node for one scene object, caches the application's managers, nodes,
 * viewports and cameras on initialize, and attaches its node to the root node unless it is a UI
 * state. Transform helpers forward to that node, and release detaches it from its parent.
 * findModel looks up other states through the cached state manager, so it and the cached fields
 * work only after initialize has run.
 */
package com.valdetra.lib3d.base;

import com.jme3.app.Application;
import com.jme3.app.SimpleApplication;
import com.jme3.app.state.AppStateManager;
import com.jme3.app.state.BaseAppState;
import com.jme3.asset.AssetManager;
import com.jme3.input.FlyByCamera;
import com.jme3.input.InputManager;
import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;
import com.jme3.renderer.Camera;
import com.jme3.renderer.ViewPort;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;

public class Model extends BaseAppState {
	protected SimpleApplication game;
	protected Node model = new Node("model-" + this);

	protected Node gameNode;
	protected Node guiNode;
	protected ViewPort gameViewPort;
	protected ViewPort guiViewPort;

	protected AssetManager assets;
	protected InputManager inputManager;
	protected AppStateManager stateManager;
	protected Camera camera;
	protected FlyByCamera flyCam;
	
	/**
	 * UI subclasses set this so that initialize leaves the model node off the root node.
	 */
	protected boolean isUi = false;

	public void setLocalScale(float x, float y, float z) {
		if (model != null) {
			model.setLocalScale(x, y, z);
		}
	}

	public void setLocalTranslation(float x, float y, float z) {
		if (model != null) {
			model.setLocalTranslation(x, y, z);
		}
	}

	public void setLocalScale(Vector3f scale) {
		setLocalScale(scale.x, scale.y, scale.z);
	}

	public void setLocalTranslation(Vector3f translation) {
		setLocalTranslation(translation.x, translation.y, translation.z);
	}

	@Override
	public void cleanup(Application app) {
	}

	@SuppressWarnings("unchecked")
	public <T extends Spatial> T findByName(String name) {
		// Searches all descendants of the model node by name and returns null when nothing
		// matches; because of the unchecked cast, a spatial of another type throws
		// ClassCastException at the caller's assignment.
		return (T) model.getChild(name);
	}

	public BaseAppState findModel(Class<? extends BaseAppState> clazz) {
		return stateManager.getState(clazz);
	}

	public Node getNode() {
		return model;
	}

	@Override
	public void initialize(Application app) {
		// Every cached field stays null unless app is a SimpleApplication.
		if (app instanceof SimpleApplication) {
			game = (SimpleApplication) app;
			assets = game.getAssetManager();
			inputManager = game.getInputManager();
			stateManager = game.getStateManager();
			gameNode = game.getRootNode();
			guiNode = game.getGuiNode();
			gameViewPort = game.getViewPort();
			guiViewPort = game.getGuiViewPort();
			camera = game.getCamera();
			flyCam = game.getFlyByCamera();
		}
		
		if (!isUi) {
			gameNode.attachChild(model);
		}
	}

	public void move(float x, float y, float z) {
		if (model != null) {
			model.move(x, y, z);
		}
	}

	@Override
	public void onDisable() {
	}

	@Override
	public void onEnable() {
	}

	public void release() {
		if (model != null) {
			model.removeFromParent();
		}
	}

	public void rotate(float x, float y, float z) {
		if (model != null) {
			model.rotate(x, y, z);
		}
	}

	public void setLocalRotation(Quaternion angle) {
		if (model != null) {
			model.setLocalRotation(angle);
		}
	}
}
