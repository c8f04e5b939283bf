package com.valdetra.media.provider;

import android.content.ContentResolver;

import com.valdetra.media.entities.AudioSource;
import com.valdetra.media.entities.MediaSource;
import com.valdetra.media.entities.RadioSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Stand-in for the media app's content provider: the favourite songs and the online radio's
 * station list (play list 8) are lists that a test or the start command fills.
 */
public class MediaProviderUtils {
    public static final List<MediaSource> sFavorites = new ArrayList<>();
    public static final List<RadioSource> sOnlineRadios = new ArrayList<>();
    /** The music play list (list 1). */
    public static final List<AudioSource> sPlayList = new ArrayList<>();

    public static Collection<MediaSource> favoriteAudios(ContentResolver resolver) {
        return new ArrayList<>(sFavorites);
    }

    public static List<RadioSource> playListRadios(ContentResolver resolver) {
        return new ArrayList<>(sOnlineRadios);
    }

    public static List<AudioSource> playListAudios(ContentResolver resolver) {
        return new ArrayList<>(sPlayList);
    }

    /** Stores the song's favourite flag: it joins or leaves the favourites. */
    public static void update(ContentResolver resolver, MediaSource song) {
        sFavorites.remove(song);
        if (song.favorite) sFavorites.add(song);
    }
}
