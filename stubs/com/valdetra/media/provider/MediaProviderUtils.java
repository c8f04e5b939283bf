package com.valdetra.media.provider;

import android.content.ContentResolver;

import com.valdetra.media.entities.MediaSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Stand-in for the media app's content provider: the favourite songs are a list that a test or
 * the start command fills.
 */
public class MediaProviderUtils {
    public static final List<MediaSource> sFavorites = new ArrayList<>();

    public static Collection<MediaSource> favoriteAudios(ContentResolver resolver) {
        return new ArrayList<>(sFavorites);
    }
}
