package com.valdetra.launcher1.style

class WallpaperData(val title: String) {
    /**
     * For example, the title "sea" gives "sea_small".
     */
    val smallTitle = "${title}_small"
}
