package com.valdetra.launcher.style

import androidx.lifecycle.MutableLiveData

object StyleModel {
    /**
     * Starts true, so a new observer is handed true as soon as it becomes active.
     */
    val pipWindowShowing = MutableLiveData(true)
    val pipOverlayShowing = MutableLiveData(false)
}
