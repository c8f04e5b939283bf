package com.valdetra.lib3d.base;

import com.jme3.app.Application;

import tonegod.gui.core.Element;
import tonegod.gui.core.Screen;

public abstract class Gui extends Model {
	protected Screen mScreen;
	protected Element mLayout;

	/**
	 * MIN_VALUE means unset; the reference size applies only when both are positive.
	 */
	protected int refWidth = Integer.MIN_VALUE;
	protected int refHeight = Integer.MIN_VALUE;

	public Gui() {
		super();
		isUi = true;
	}

	public void addChild(Element child) {
		if (mScreen != null && child != null) {
			mScreen.addElement(child);
		}
	}

	@Override
	public void initialize(Application app) {
		super.initialize(app);
		mScreen = new Screen(app,
				"tonegod/gui/style/def/style_map.gui.xml", false);
		if (refWidth > 0 && refHeight > 0) {
			mScreen.getScaleManager().setReferenceScreenDimensions(refWidth,
					refHeight);
		}
		// A layout assigned before initialize is kept; onCreateView runs only if none exists.
		if (mLayout == null) {
			mLayout = onCreateView();
		}
		// The screen lives as a control on the gui node; the layout is shown only while enabled,
		// added by onEnable, which the base state runs after initialize.
		guiNode.addControl(mScreen);
	}

	public abstract Element onCreateView();

	@Override
	public void onDisable() {
		super.onDisable();
		if (mScreen != null) {
			mScreen.removeElement(mLayout);
		}
	}

	@Override
	public void onEnable() {
		super.onEnable();
		if (mScreen != null) {
			mScreen.addElement(mLayout);
		}
	}

	public void removeChild(Element child) {
		if (mScreen != null && child != null) {
			mScreen.removeElement(child);
		}
	}
}
