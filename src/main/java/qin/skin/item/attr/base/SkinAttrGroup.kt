/*
 * SkinLayoutFactory reads styleableType with obtainStyledAttributes and uses each key of attrs as
 * an index into the result.
 */
package qin.skin.item.attr.base

import android.util.SparseArray
import android.view.View

/**
 * The skinnable attributes of one view class: its styleable array and, by index into that array,
 * the SkinAttr class that applies the attribute.
 */
class SkinAttrGroup(
    val styleType: Class<out View>,
    val styleableType: IntArray,
    val attrs: SparseArray<Class<out SkinAttr>>
) {
    /**
     * put replaces a class already stored at the same index.
     */
    fun addSkinAttr(styleableAttr: Int, clazz: Class<out SkinAttr>) {
        attrs.put(styleableAttr, clazz)
    }
}
