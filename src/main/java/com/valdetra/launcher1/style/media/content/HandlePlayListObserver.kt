/*
 * Debounces play-list change notifications: each change removes any pending
 * musicContent.updateRunner from musicContent.mh and posts it again 300 ms later, so a burst of
 * changes causes one reload.
 */
package com.valdetra.launcher1.style.media.content

import android.database.ContentObserver
import android.os.Handler
import android.util.Log

class HandlePlayListObserver(private val musicContent: MusicContent, handler: Handler?): ContentObserver(handler) {
    override fun onChange(selfChange: Boolean) {
        super.onChange(selfChange)
        musicContent.mh?.removeCallbacks(musicContent.updateRunner)
        musicContent.mh?.postDelayed(musicContent.updateRunner, 300)
        Log.e("Home"," ---------------->> music handlePlayList")
    }
}
