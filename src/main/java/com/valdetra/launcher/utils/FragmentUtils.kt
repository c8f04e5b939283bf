/*
 * Swaps which fragment is shown in a container: it hides the previous fragment, adds the new one
 * under its class simple name as tag if it is not already in the manager, shows it and commits
 * synchronously with commitNow.
 */
package com.valdetra.launcher.utils

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.valdetra.launcher.R

fun changeFragment(
    fragmentManager: FragmentManager,
    id: Int,
    from: Fragment? = null,
    to: Fragment,
    enterAnim: Int = R.anim.fade_enter,
    exitAnim: Int = R.anim.fade_exit
) {
    val transaction = fragmentManager.beginTransaction()
        // 设置切换效果（可选）
        .setCustomAnimations(enterAnim, exitAnim)
    // from is hidden only when a fragment tagged with its class simple name exists, as the add
    // below tags it.
    if (from != null && fragmentManager.findFragmentByTag(from.javaClass.simpleName) != null) {
        //隐藏前一个
        transaction.hide(from)
    }
    if (!fragmentManager.fragments.contains(to)) {
        //去重Add新的
        transaction.add(id, to, to.javaClass.simpleName)
    }
    //显示新的
    transaction.show(to)
        .commitNow()
}
