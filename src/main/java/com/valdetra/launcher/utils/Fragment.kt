/*
 * Replaces whatever child fragment fills container id with the given one, using an open
 * transition.
 */
package com.valdetra.launcher.utils

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import syu.base.BaseFragment

fun BaseFragment.replayToContent(id: Int, fragment: Fragment) {
    // The commit still runs after state is saved, so the swap can be lost on restore.
    childFragmentManager.beginTransaction()
        .replace(id, fragment)
        .setReorderingAllowed(true)
        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
        .commitAllowingStateLoss()
}
