package com.valdetra.manger.module.video;

import android.util.Size;

/**
 * Stand-in for the car service's camera video callback: told when the video of one camera
 * becomes ready or invalid.
 */
public abstract class VideoAdapter {
    private static int sNextId = 1;
    public final int videoId;
    public final int id = sNextId++;

    public VideoAdapter(int videoId) {
        this.videoId = videoId;
    }

    public void videoInvalid() {
    }

    public void videoReady(int videoFormat, Size size) {
    }
}
