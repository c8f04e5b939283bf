package com.valdetra.manger;

import android.content.Context;

/**
 * Stand-in for the head unit's car service (the vehicle bus behind the launcher). It holds the
 * state models that the launcher reads, which a test or the start command sets, and records the
 * commands that the launcher sends.
 */
public class AutoManager {
    private static AutoManager sInstance;
    private final Context mContext;

    private AutoManager(Context context) {
        mContext = context.getApplicationContext();
    }

    /** Connects to the car service; the flags choose which of its modules to bind. */
    public static AutoManager createAutoManager(Context context, boolean... modules) {
        if (sInstance == null) sInstance = new AutoManager(context);
        return sInstance;
    }

    public static AutoManager requestInstance() {
        return sInstance;
    }
}
