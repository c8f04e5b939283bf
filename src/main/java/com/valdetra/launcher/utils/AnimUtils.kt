/*
 * Runs short alpha fades that show or hide a view; updateViewVisible builds the animator and,
 * through disableViewDuringAnimation, adds a listener that turns the view's enabled state off
 * while the fade runs and back on when it ends or is cancelled, so the view does not react to
 * input mid-fade.
 */
package com.valdetra.launcher.utils

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.view.View

/**
 * Fades alpha over 200 ms; a showing view is made visible as the fade starts, while a hiding view
 * stays visible until the animation ends.
 */
fun updateViewVisible(view: View, isShow: Boolean) {
    // Clears any running view Animation before the new fade starts.
    view.clearAnimation()
    val from = if (isShow) 0f else 1f
    val to = if (isShow) 1f else 0f
    ObjectAnimator.ofFloat(view, View.ALPHA, from, to).apply {
        disableViewDuringAnimation(view)
        duration = 200L
        addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                view.visibility = if (isShow) View.VISIBLE else View.GONE
            }
        })
        if (isShow) view.visibility = View.VISIBLE
        start()
    }
}

/**
 * Adds a listener that keeps the view disabled while the animator runs; a cancel re-enables it as
 * well.
 */
fun ObjectAnimator.disableViewDuringAnimation(view: View) {
    addListener(object : AnimatorListenerAdapter() {
        override fun onAnimationStart(animation: Animator) {
            view.isEnabled = false
        }

        override fun onAnimationEnd(animation: Animator) {
            view.isEnabled = true
        }

        override fun onAnimationCancel(animation: Animator) {
            view.isEnabled = true
        }
    })
}
