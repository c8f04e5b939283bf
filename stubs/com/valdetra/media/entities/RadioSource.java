package com.valdetra.media.entities;

/**
 * Stand-in for the media app's entity of an online radio station; its path is the stream.
 */
public class RadioSource extends MediaSource {
    public String title;
    public String country;
    public String local;
    public String type;
    /** The station's id in the media app's list. */
    public Long id;

    public RadioSource(String path) {
        super(path);
    }
}
