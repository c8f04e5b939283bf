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

    /** Asks the head unit to switch to the app of this id, as AutoManager.openAppId does. */
    public void openAppId(int appId) {
        mManager.openAppId(appId);
    }

    /** A command to a module of the head unit, e.g. (133, 545): open the equalizer. */
    public void sendCmd(int module, int cmd) {
        mManager.record("sendCmd(" + module + "," + cmd + ")");
    }

    /** Presses a button of the head unit's own screens, e.g. 514: the Bluetooth device manager. */
    public void sendOnClick(int button) {
        mManager.record("sendOnClick(" + button + ")");
    }
}
