/*
 * A contentless fragment with one shared instance exposed as me.
 */
package com.valdetra.launcher1.base

import syu.base.BaseFragment

class EmptyFragment : BaseFragment() {
    companion object{
        val me = EmptyFragment()
    }
}
