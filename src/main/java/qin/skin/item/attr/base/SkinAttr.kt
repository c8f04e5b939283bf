/*
 * Both fields are mutable, so an instance can be re-pointed. apply runs at inflation while a skin
 * is in use, and again on each skin change through SkinItemManager.
 */
package qin.skin.item.attr.base

import android.view.View
import qin.skin.SkinDelegate

/**
 * One skinnable attribute of a view: the resource's entry name and type, looked up in the skin,
 * and the app's own resource id, used where the skin lacks the name.
 */
abstract class SkinAttr(
    var resTitle: String? = null,
    var resType: String? = null,
    var defId: Int = 0
) {
    abstract fun apply(view: View, delegate: SkinDelegate)
}
