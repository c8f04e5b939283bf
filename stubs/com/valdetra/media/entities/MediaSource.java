package com.valdetra.media.entities;

import java.util.Objects;

/**
 * Stand-in for the media app's entity of a media file; two entries of the same path are equal.
 */
public class MediaSource {
    public String path;
    public String displayName;
    public String artist;
    /** The length in milliseconds. */
    public int duration;
    /** The user marked it as a favourite. */
    public boolean favorite;

    public MediaSource(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MediaSource && Objects.equals(path, ((MediaSource) o).path);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(path);
    }
}
