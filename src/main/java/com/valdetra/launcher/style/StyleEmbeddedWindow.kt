/*
 * Hosts an embedded window, registers it as the launcher model's pipWindow, and passes focus
 * changes to MainActivity as its alreadyOnHome flag. A system property decides whether the window
 * handles touches. If it does not, a click on the whole view launches the default app.
 */
package com.valdetra.launcher.style

import android.os.Bundle
import android.view.View
import com.valdetra.embed.EmbeddedWindow
import com.valdetra.launcher.LauncherApplication
import com.valdetra.launcher.MainActivity
import com.valdetra.utils.ActivityUtils
import com.valdetra.utils.Utils

class StyleEmbeddedWindow : EmbeddedWindow() {

    override fun overlayWindow(): Int = 0

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        LauncherApplication.me.mLauncherModel.pipWindow = this
        // If the property is true, touch handling is off. A missing property counts as false, so
        // touches are handled.
        isHandleTouch = !Utils.getPropForBoolean("persist.launcher.embedded_notouch", false)
        super.onViewCreated(view, savedInstanceState)
        // The null-safe call skips scaling when no task view exists.
        embeddedTaskView?.scalingFactor = 1f

        // The click launcher is only attached when touch handling is off.
        if (!isHandleTouch) {
            view.setOnClickListener {
                ActivityUtils.startActivitySafely(requireContext(), defLaunchApp())
            }
        }
    }

    override fun onFocusChanged(hasFocus: Boolean) {
        val activity = requireActivity()
        if (activity is MainActivity) {
            activity.alreadyOnHome = hasFocus
        }
    }
}
