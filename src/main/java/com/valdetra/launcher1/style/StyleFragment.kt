package com.valdetra.launcher1.style

import qin.skin.SkinCore
import syu.base.BaseFragment

open class StyleFragment : BaseFragment {

    constructor() : super()

    constructor(contentLayoutId: Int) : super(contentLayoutId)

    override fun onDestroy() {
        // This runs before super.onDestroy while the fragment still has its context.
        SkinCore.skinCore().onFragmentDestroyed(requireContext())
        super.onDestroy()
    }
}
