package syu.utils;

import android.view.View;

/**
 * Stand-in for the syu system-bar helper: hides the status and navigation bars while a screen is
 * shown, and gives them back.
 */
public class SystemUiHider {
    private static final int HIDDEN = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    private final View mView;

    public SystemUiHider(View view) {
        mView = view;
    }

    public void setup() {
        mView.setSystemUiVisibility(mView.getSystemUiVisibility() | HIDDEN);
    }

    public void clear() {
        mView.setSystemUiVisibility(mView.getSystemUiVisibility() & ~HIDDEN);
    }
}
