package com.valdetra.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;

/**
 * Stand-in for the head unit's activity helpers: starts an activity, logging instead of crashing
 * when none can be started.
 */
public class ActivityUtils {
    public static boolean startActivitySafely(View view, Intent intent) {
        return startActivitySafely(view.getContext(), intent);
    }

    /** Starts the package's launch activity. */
    public static boolean startActivitySafely(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            Log.e("ActivityUtils", "no launch activity in " + packageName);
            return false;
        }
        return startActivitySafely(context, intent);
    }

    public static boolean startActivitySafely(Context context, Intent intent) {
        try {
            if (!(context instanceof android.app.Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            Log.e("ActivityUtils", "can't start " + intent, e);
            return false;
        }
    }
}
