package syu.base;

import java.util.List;

/**
 * Stand-in for the syu picture-in-picture window contract: a screen that shows another app in a
 * window of the launcher (com.valdetra.embed.EmbeddedWindow implements it).
 */
public interface PipWindow {
    int overlayWindow();

    void replaceForWindow(String pkg, String clazz);

    void setAppForWindow(String pkg);

    void setAvailableApps(List<String> apps);

    void removeTask();

    void startAppInWindow(String pkg, String clazz);

    void interceptTouch(boolean intercept);

    void closeAvailableApps();

    void expandAvailableApps();

    void onHideWindow();

    void onShowWindow();

    void onFocusChanged(boolean hasFocus);
}
