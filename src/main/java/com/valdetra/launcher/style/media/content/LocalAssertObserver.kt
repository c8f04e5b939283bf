/*
 * Watches a content URI and, on each change, logs the local stations it reads from the radio
 * provider. It then asks the owning RadioContent to rebuild its channel list and its title.
 */
package com.valdetra.launcher.style.media.content

import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.util.Log

import com.valdetra.radio.provider.RadioProviderUtils

class LocalAssertObserver(private val content: RadioContent, handler: Handler?) :
    ContentObserver(handler) {

    override fun onChange(selfChange: Boolean) {
        super.onChange(selfChange)
        Log.e("Home-","----Radio onChange")
        val resolver = content.requireContext().contentResolver
        RadioProviderUtils.queryLocalAssert(resolver).forEach {
            Log.e("Home-","----Local Assert station: $it")
        }
        // Removing each runnable before posting it again merges a burst of change events into one
        // refresh, 300 ms after the last event. Nothing is scheduled when getMH() returns null.
        content.getMH()?.apply {
            removeCallbacks(content.channelsChanged)
            postDelayed(content.channelsChanged,300)
            removeCallbacks(content.updateTitle)
            postDelayed(content.updateTitle,300)
        }
    }

    override fun onChange(selfChange: Boolean, uri: Uri?) {
        super.onChange(selfChange, uri)
    }
}
