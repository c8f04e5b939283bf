/*
 * Pairs a title with a second name made by appending "_small" to it.
 */
package com.valdetra.launcher.style

class WallpaperData(val title: String) {
    val smallTitle = "${title}_small"
}
