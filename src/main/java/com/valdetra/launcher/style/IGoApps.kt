/*
 * Declares one no-argument callback, gotoApps, that implementing classes must provide.
 */
package com.valdetra.launcher.style

interface IGoApps {

    fun gotoApps()

}
