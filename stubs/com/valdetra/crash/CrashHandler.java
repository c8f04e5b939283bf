package com.valdetra.crash;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the head unit's crash reporter: logs an uncaught exception, then hands it to the
 * handler that was in place before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler mDefault;
    private final String mPackage;

    public CrashHandler(Context context) {
        mPackage = context.getPackageName();
        mDefault = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        Log.e("CrashHandler", mPackage + " crashed in " + thread.getName(), e);
        if (mDefault != null) mDefault.uncaughtException(thread, e);
    }
}
