package com.valdetra.media.service;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the client of one of the media app's playback services (music, online radio),
 * named by its service class. Its state is set by a test or the start command.
 */
public class MediaPresenter {
    public interface OnPlayStateChangedListener {
        void onApppackageNameChanged(String packageName);

        void onPlayStateChanged(boolean isPlay);
    }

    private final Context mContext;
    private final String mService;
    private final List<OnPlayStateChangedListener> mPlayStateListeners = new ArrayList<>();

    public MediaPresenter(Context context, String service) {
        mContext = context;
        mService = service;
    }

    public void registerOnPlayStateChangedListener(OnPlayStateChangedListener listener) {
        if (!mPlayStateListeners.contains(listener)) mPlayStateListeners.add(listener);
    }
}
