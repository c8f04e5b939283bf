/*
 * Keeps a menu-expanded flag, starting false, that callers set with setMenuExpand and watch
 * through the read-only menuExpandLd.
 */
package com.valdetra.launcher.style.media

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class StyleHomeViewModel : ViewModel() {
    private val _menuExpand = MutableLiveData<Boolean>(false)
    val menuExpandLd: LiveData<Boolean> = _menuExpand

    fun setMenuExpand(expand: Boolean) {
        _menuExpand.postValue(expand)
    }
}
