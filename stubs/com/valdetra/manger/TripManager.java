package com.valdetra.manger;

import android.content.Context;

/**
 * Stand-in for the car service's trip computer.
 */
public class TripManager {
    private final Context mContext;

    public TripManager(Context context) {
        mContext = context;
    }
}
