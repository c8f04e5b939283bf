/*
 * Contract for something that offers an optional CardFragment and can be closed.
 */
package com.valdetra.launcher.base

import com.valdetra.launcher.style.CardFragment

interface ExpandModel {
    fun cardFragment(): CardFragment?

    fun close()
}
