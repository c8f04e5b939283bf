/*
 * The delegate passed in is the one later resource lookups should use.
 */
package qin.skin.lisenter

import qin.skin.SkinDelegate

/**
 * Told after a skin has been applied or cleared, with the delegate that now resolves resources.
 */
interface OnSkinAttrLoadedCompletedListener {
    fun onCompleted(delegate: SkinDelegate)
}
