/*
 * isValid tests only the package; the title and icon play no part in it.
 */
package com.valdetra.launcher.media

import android.graphics.drawable.Drawable

/**
 * The app that owns the followed media session: its package, label and icon. An empty package
 * means that no app plays.
 */
class MediaApp(val packageName: String, val appTitle: CharSequence, val appIcon: Drawable?) {
    fun isValid(): Boolean = packageName.isNotEmpty()
}
