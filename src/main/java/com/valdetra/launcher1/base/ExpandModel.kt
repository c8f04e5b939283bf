package com.valdetra.launcher1.base

import com.valdetra.launcher1.style.CardFragment

/**
 * An expanded view that returns its CardFragment and can be closed.
 */
interface ExpandModel {
    fun cardFragment(): CardFragment

    fun close()
}
