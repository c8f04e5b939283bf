/*
 * The title and icon may change after creation; the component cannot. Both launch callbacks stay
 * null until an owner sets them, so callers must check before invoking them.
 */
package com.valdetra.launcher.apps

import android.content.ComponentName
import android.graphics.drawable.Drawable
import android.view.View
import java.util.function.Consumer
import syu.base.PipWindow

/**
 * One launchable app as the launcher shows it: title and icon after the filter, and how to start
 * it full screen (from a view) or in the PiP window.
 */
class AppMetaData(
    var mDisplayName: String?,
    val componentName: ComponentName,
    var mIcon: Drawable?
) {
    var isSystemApp = false
    var mLaunchCallback: Consumer<View>? = null
    var mPipLaunchCallback: Consumer<PipWindow>? = null

    override fun toString(): String = "AppMetaData[$componentName, $mDisplayName]"
}
