package com.valdetra.manger.module.sound;

import com.valdetra.manger.AutoManager;

/**
 * Stand-in for the car service's sound controller: the requests are recorded by AutoManager.
 */
public class SoundController {
    private final AutoManager mManager;

    public SoundController(AutoManager manager) {
        mManager = manager;
    }

    /** Asks the head unit to show (or hide) its volume bar. */
    public void volBarUi(boolean show) {
        mManager.record("volBarUi(" + show + ")");
    }
}
