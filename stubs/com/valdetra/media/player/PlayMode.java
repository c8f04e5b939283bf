package com.valdetra.media.player;

/**
 * Stand-in for the media app's play modes, in the order that the player steps through them:
 * the list in a loop, one song in a loop, shuffled, the list once.
 */
public enum PlayMode {
    LOOP, SINGLE, SHUFFLE, ORDER
}
