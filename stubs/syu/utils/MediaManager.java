package syu.utils;

import android.content.Context;
import android.media.AudioManager;

/**
 * Stand-in for the syu audio focus helper: requests audio focus from the system for a caller
 * named by its tag.
 */
public class MediaManager {
    private final AudioManager mAudioManager;
    private final String mTag;

    private MediaManager(Context context, String tag) {
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mTag = tag;
    }

    public static MediaManager createManager(Context context, String tag) {
        return new MediaManager(context.getApplicationContext(), tag);
    }

    /** One of AudioManager.AUDIOFOCUS_REQUEST_*. */
    public int requestAudioFocus(int streamType, int durationHint, AudioManager.OnAudioFocusChangeListener listener) {
        return mAudioManager.requestAudioFocus(listener, streamType, durationHint);
    }
}
