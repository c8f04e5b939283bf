package com.valdetra.media.entities;

/**
 * Stand-in for the media app's entity of a song of its library, with the library's id.
 */
public class AudioSource extends MediaSource {
    public Long id;

    public AudioSource(long id, String path) {
        super(path);
        this.id = id;
    }
}
