/*
 * One static slot shared by Java and Kotlin callers. Each set replaces the previous presenter,
 * with no check of who set it.
 */
package com.valdetra.launcher

import com.valdetra.media.service.MediaPresenter

/**
 * The music presenter of the open music screen, for its list rows; null while none is open.
 */
object MusicEntry {
    private var mMusicPresenter: MediaPresenter? = null

    @JvmStatic
    fun getMusicPresenter(): MediaPresenter? = mMusicPresenter

    @JvmStatic
    fun setMusicPresenter(presenter: MediaPresenter?) {
        mMusicPresenter = presenter
    }
}
