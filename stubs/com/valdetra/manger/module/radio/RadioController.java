package com.valdetra.manger.module.radio;

import com.valdetra.manger.AutoManager;

/**
 * Stand-in for the car service's radio tuner controller: the requests are recorded by
 * AutoManager.
 */
public class RadioController {
    private final AutoManager mManager;

    public RadioController(AutoManager manager) {
        mManager = manager;
    }

    /** Steps to the previous stored station. */
    public void prevStation() {
        mManager.record("prevStation()");
    }

    /** Steps to the next stored station. */
    public void nextStation() {
        mManager.record("nextStation()");
    }

    /** Seeks down to the next receivable station. */
    public void seekPrevStation() {
        mManager.record("seekPrevStation()");
    }

    /** Seeks up to the next receivable station. */
    public void seekNextStation() {
        mManager.record("seekNextStation()");
    }
}
