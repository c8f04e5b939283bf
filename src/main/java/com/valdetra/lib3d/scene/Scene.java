/*
 * Abstract app state for a scene: initialize caches the SimpleApplication's managers, nodes,
 * viewports and cameras in protected fields, then calls onInitialize so subclasses can use them
 * there. getPhysicsSpace reads the physics space from a BulletAppState attached to the state
 * manager.
 */
package com.valdetra.lib3d.scene;

import com.jme3.app.Application;
import com.jme3.app.SimpleApplication;
import com.jme3.app.state.AppStateManager;
import com.jme3.app.state.BaseAppState;
import com.jme3.asset.AssetManager;
import com.jme3.bullet.BulletAppState;
import com.jme3.bullet.PhysicsSpace;
import com.jme3.input.FlyByCamera;
import com.jme3.input.InputManager;
import com.jme3.renderer.Camera;
import com.jme3.renderer.ViewPort;
import com.jme3.scene.Node;

public abstract class Scene extends BaseAppState {
	protected SimpleApplication mApp = null;

	protected Node rootNode = null;
	protected Node guiNode = null;
	protected AssetManager assetManager = null;
	protected AppStateManager stateManager = null;
	protected InputManager inputManager = null;
	protected Camera cam = null;
	protected ViewPort viewPort;
	protected ViewPort guiViewPort;
	protected FlyByCamera flyCam = null;

	public PhysicsSpace getPhysicsSpace() {
		BulletAppState bulletAppState = stateManager
				.getState(BulletAppState.class);
		// Returns null when no BulletAppState is attached, so callers must handle a scene without
		// physics; stateManager is set only once initialize has run.
		return bulletAppState != null ? bulletAppState.getPhysicsSpace() : null;
	}

	/**
	 * 只在模块被初始化时被回调一次，可用来初始化通用资源
	 */
	@Override
	public void initialize(Application app) {
		// Other Application types leave every cached field null, yet onInitialize still runs.
		if (app instanceof SimpleApplication) {
			mApp = (SimpleApplication) app;

			assetManager = mApp.getAssetManager();
			rootNode = mApp.getRootNode();
			guiNode = mApp.getGuiNode();

			stateManager = mApp.getStateManager();
			inputManager = mApp.getInputManager();
			cam = mApp.getCamera();
			viewPort = mApp.getViewPort();
			guiViewPort = mApp.getGuiViewPort();
			flyCam = mApp.getFlyByCamera();
		}

		onInitialize();
	}

	/**
	 * 只在模块被初始化时被回调一次，可用来初始化通用资源
	 */
	public abstract void onInitialize();
}
