/*
 * The observer only reschedules content.updateRunner, and the reload itself runs on the handler's
 * thread.
 */
package com.valdetra.launcher.style.media.content

import android.database.ContentObserver
import android.os.Handler

/**
 * Reloads the online radio screen's station list when the media app's list 8 changes. A burst of
 * changes gives one reload, 300 ms after the last, on the handler given here.
 */
class PlayListObserver(private val content: OnlineContent, private val handler: Handler?) :
    ContentObserver(handler) {

    override fun onChange(selfChange: Boolean) {
        // Example: changes at 0, 100 and 250 ms leave one reload, at 550 ms. With a null handler,
        // no reload runs.
        handler?.removeCallbacks(content.updateRunner)
        handler?.postDelayed(content.updateRunner, 300)
    }
}
