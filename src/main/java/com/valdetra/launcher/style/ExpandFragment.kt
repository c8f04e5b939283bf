/*
 * Base for expanded views that close back to a card fragment. The card is looked up in mCards by
 * the current mediaType, and the view switches to it with a fade.
 */
package com.valdetra.launcher.style

import android.util.SparseArray
import androidx.annotation.LayoutRes
import com.valdetra.launcher.R
import com.valdetra.launcher.base.ExpandModel
import com.valdetra.launcher.utils.TransitionUtils.startFragmentWithAnimator
import syu.base.BaseFragment

abstract class ExpandFragment : BaseFragment, ExpandModel {
    constructor() : super()
    constructor(@LayoutRes contentLayoutId: Int) : super(contentLayoutId)

    override fun cardFragment(): CardFragment? {
        // Returns null when no card is stored under mediaType, and close then does nothing.
        return mCards.get(mediaType)
    }

    override fun close() {
        cardFragment()?.let { it ->
            startFragmentWithAnimator(this, it, R.anim.fade_enter, R.anim.fade_exit)
        }
    }

    open var mediaType: Int = 0
    val mCards = SparseArray<CardFragment>()
}
