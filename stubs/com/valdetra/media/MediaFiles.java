package com.valdetra.media;

import android.graphics.Bitmap;

/**
 * Stand-in for the media app's file scanner: only the hook through which it hands covers over.
 */
public class MediaFiles {
    public interface CoverHandler {
        Bitmap handleAudioCover(Bitmap bitmap);

        Bitmap handleVideoCover(Bitmap bitmap);

        void removeWith(String dirPath);

        void loadedCover(String path, String bitmapString, Bitmap bitmap);
    }
}
