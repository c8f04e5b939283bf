/*
 * Replaces a fragment with another in the same container and adds the swap to the back stack,
 * either with shared-element transitions or with plain animation resources. The transition variant
 * sets the transitions on both fragments before committing, passes the shared-element names to the
 * new fragment, and registers each view as a shared element.
 */
package com.valdetra.launcher.utils

import android.transition.ChangeBounds
import android.transition.ChangeTransform
import android.transition.Fade
import android.transition.TransitionSet
import android.view.View

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment

object TransitionUtils {

    fun startFragmentWithChangeTransform(
        from: Fragment,
        to: Fragment,
        exitViews: Map<String, View>? = null
    ) {
        // Shared elements move and resize through ChangeTransform plus ChangeBounds in both
        // directions, and the rest of each fragment fades.
        startFragmentWithImageTransform(
            from, to,
            TransitionSet().addTransition(ChangeTransform()).addTransition(ChangeBounds()),
            Fade(),
            TransitionSet().addTransition(ChangeTransform()).addTransition(ChangeBounds()),
            Fade(), exitViews
        )
    }

    fun startFragmentWithImageTransform(
        from: Fragment,
        to: Fragment,
        sharedElementReturnTransition: Any? = null,
        exitTransition: Any? = null,
        sharedElementEnterTransition: Any? = null,
        enterTransition: Any?= null,
        exitViews: Map<String, View>? = null
    ) {
        // These must be set before commit so the transaction picks them up.
        from.sharedElementReturnTransition = sharedElementReturnTransition
        from.exitTransition = exitTransition
        to.sharedElementEnterTransition = sharedElementEnterTransition
        to.enterTransition = enterTransition

        if (exitViews != null) {
            // This assigns a new bundle, so any arguments already set on to are replaced by the
            // single transNames list.
            to.arguments = bundleOf(
                "transNames" to ArrayList<String>().apply {
                    exitViews.keys.forEach {
                        if (it != null) {
                            add(it)
                        }
                    }
                }
            )
        }

        // from.id is used as the container, so to takes the place from held. Reordering is allowed
        // here, which lets shared-element transitions run.
        from.parentFragmentManager.beginTransaction()
            .setReorderingAllowed(true)
            .replace(from.id, to)
            .addToBackStack(null)
            .apply {
                when {
                    exitViews != null -> {
                        exitViews.forEach { (name, view) ->
                            addSharedElement(view, name)
                        }
                    }
                }
            }
            .commit()
    }

    /**
     * Only enter and exit animations are given, so popping the back stack plays no custom
     * animation.
     */
    fun startFragmentWithAnimator(from: Fragment, to: Fragment, enterAnim: Int, exitAnim: Int) {
        from.parentFragmentManager.beginTransaction()
            .setReorderingAllowed(true)
            .setCustomAnimations(enterAnim, exitAnim)
            .replace(from.id, to)
            .addToBackStack(null)
            .commit()
    }

}
