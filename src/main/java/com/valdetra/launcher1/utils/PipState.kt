/*
 * Holds two app-wide flags as LiveData: whether the app page is shown and whether PiP is active.
 * They start as false and true.
 */
package com.valdetra.launcher1.utils

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

object PipState {
    private val _showAppPage = MutableLiveData(false)
    private val _activePipState = MutableLiveData(true)
    val showAppPage: LiveData<Boolean> = _showAppPage
    val activePipState: LiveData<Boolean> = _activePipState

    fun showAppPage(show: Boolean) {
        _showAppPage.value = show
    }

    fun setActivePip(active: Boolean) {
        _activePipState.value = active
    }
}
