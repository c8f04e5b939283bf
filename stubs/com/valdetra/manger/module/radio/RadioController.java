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

    /** Plays a few seconds of each stored station in turn. */
    public void scanStation() {
        mManager.record("scanStation()");
    }

    /** Searches the band and stores the receivable stations (RadioModel's channel tables). */
    public void searchStation() {
        mManager.record("searchStation()");
    }

    /** Turns stereo reception on or off. */
    public void stereo(boolean on) {
        mManager.record("stereo(" + on + ")");
    }

    /** Switches the band: 65536 FM, 0 AM. */
    public void toBand(int band) {
        mManager.record("toBand(" + band + ")");
    }

    /** Tunes the stored station of this index in the current band. */
    public void toChannel(int channel) {
        mManager.record("toChannel(" + channel + ")");
    }
}
