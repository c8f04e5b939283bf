/*
 * Contract for a card that can expand and supply its ExpandFragment.
 */
package com.valdetra.launcher1.base

import com.valdetra.launcher1.style.ExpandFragment

interface CardModel {
    fun expand()

    fun expandFragment(): ExpandFragment
}
