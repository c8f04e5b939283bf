/*
 * A null title sorts as empty, and equal titles fall back to component order, making the order
 * total. The collator takes the default locale once.
 */
package com.valdetra.launcher.apps

import java.text.Collator

object LauncherUtils {
    private val collator = Collator.getInstance()

    /** By title, as the locale sorts them, then by component. */
    val ALPHABETICAL_COMPARATOR: Comparator<AppMetaData> = Comparator { a, b ->
        val result = collator.compare(a.mDisplayName ?: "", b.mDisplayName ?: "")
        if (result != 0) result else a.componentName.compareTo(b.componentName)
    }
}
