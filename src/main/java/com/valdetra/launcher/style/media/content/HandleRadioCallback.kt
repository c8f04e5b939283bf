/*
 * Each call rebinds all three views, skipping any that are null. The listener captures this call's
 * station, so a toggle always updates the station shown last.
 */
package com.valdetra.launcher.style.media.content

import android.graphics.Bitmap

import com.valdetra.radio.entities.RadioStation
import com.valdetra.radio.provider.RadioProviderUtils

/**
 * Shows the tuned station that RadioRes found for the radio screen: its name, its cover and its
 * favourite mark. Toggling the mark stores the station's new favourite flag with the radio app;
 * without a known station the mark only shows.
 */
internal class HandleRadioCallback(private val content: RadioContent) : Function2<RadioStation?, Bitmap?, Unit> {

    override fun invoke(station: RadioStation?, icon: Bitmap?) {
        content.mRadioTitle?.text = station?.title ?: ""
        content.radioIcon?.setImageBitmap(icon)
        content.mFavorite?.apply {
            // Cleared before the check is set, so showing the stored flag writes nothing back.
            setOnCheckedChangeListener(null)
            isChecked = station?.favorite ?: false
            // Without a station no listener is set, so a toggle changes only the view.
            if (station != null) {
                setOnCheckedChangeListener { _, isChecked ->
                    station.favorite = isChecked
                    // The update runs on the thread that delivers the check change, usually the
                    // main thread.
                    RadioProviderUtils.update(context.contentResolver, station)
                }
            }
        }
    }
}
