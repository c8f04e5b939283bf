/*
 * Inline reified helpers that fetch a ViewModel of the given class, scoped to this fragment, its
 * parent fragment or its activity.
 */
@file:JvmName("ViewModelKt")

package com.valdetra.launcher1.utils

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * 获取当前Fragment的ViewModel
 */
inline fun <reified VM : ViewModel> Fragment.viewModel(): VM {
    return ViewModelProvider(this).get(VM::class.java)
}

/**
 * 获取父Fragment的ViewModel
 */
inline fun <reified VM : ViewModel> Fragment.parentFragmentViewModel(): VM {
    // requireParentFragment throws if this fragment is not nested in another fragment.
    return ViewModelProvider(requireParentFragment()).get(VM::class.java)
}

/**
 * 获取Activity下的ViewModel
 */
inline fun <reified VM : ViewModel> Fragment.activityViewModel(): VM {
    return ViewModelProvider(requireActivity()).get(VM::class.java)
}
