package com.valdetra.manger.module.main;

import com.valdetra.manger.AutoManager;

/**
 * Stand-in for the car service's main controller: the requests are recorded by AutoManager.
 */
public class MainController {
    private final AutoManager mManager;

    public MainController(AutoManager manager) {
        mManager = manager;
    }

    /** Asks the head unit to switch to the app of this id (the media source, see MainModel.appId). */
    public void openAppId(int appId) {
        mManager.record("openAppId(" + appId + ")");
    }
}
