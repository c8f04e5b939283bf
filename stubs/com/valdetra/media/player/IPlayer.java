package com.valdetra.media.player;

import com.valdetra.media.entities.RadioSource;

/**
 * Stand-in for the media app's player: only the callback through which the online radio reports
 * its stream state.
 */
public interface IPlayer {
    interface OnlineCallback {
        /** state 1: the stream is loading. */
        void onlineChanged(RadioSource source, int state);
    }
}
