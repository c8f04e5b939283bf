package com.valdetra.media;

import android.graphics.Bitmap;

/**
 * Stand-in for the media app's file scanner: the hook through which it hands covers over, and the
 * text it gives a tag that a file lacks.
 */
public class MediaFiles {
    /** The title or artist of a file whose tags lack it. */
    public static final String UNKNOWN = "<unknown>";

    public interface CoverHandler {
        Bitmap handleAudioCover(Bitmap bitmap);

        Bitmap handleVideoCover(Bitmap bitmap);

        void removeWith(String dirPath);

        void loadedCover(String path, String bitmapString, Bitmap bitmap);
    }
}
