package com.valdetra.launcher.style

import qin.skin.SkinCore
import syu.base.BaseFragment

open class StyleFragment : BaseFragment {

    constructor() : super()

    constructor(contentLayoutId: Int) : super(contentLayoutId)

    override fun onDestroyView() {
        // This runs before super.onDestroyView while the fragment still has its view.
        SkinCore.skinCore().onFragmentDestroyed(requireView())
        super.onDestroyView()
    }
}
