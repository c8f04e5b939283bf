/*
 * Pairs a radio Station with a flag marking it as a favorite.
 */
package com.valdetra.launcher.style.media.content

import com.valdetra.radio.entities.Station

data class StationWrap(
    val station: Station,
    val favorite: Boolean
) {
}
