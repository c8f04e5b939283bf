/*
 * One launchable function item identified by its package name. It is also a drawable skin
 * attribute, so its icon can follow skin changes.
 */
package com.valdetra.launcher1.style

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.SpannableStringBuilder
import android.view.View
import android.widget.ImageView
import java.util.function.Consumer
import qin.skin.item.attr.base.DrawableSkinAttr

class Func(val pkg: String, var msg: String? = null, resName: String, var drawable: Int, var mLaunchCallback: Consumer<Context>) :
    DrawableSkinAttr(resName, drawable) {
    var msgSpan: SpannableStringBuilder? = null
    override fun equals(other: Any?): Boolean {
        // Two Func objects are equal when their pkg matches, whatever msg, drawable or callback
        // hold. hashCode hashes only the prefixed pkg, which keeps the two consistent.
        return if (other is Func) {
            other.pkg == pkg
        } else {
            super.equals(other)
        }
    }

    override fun hashCode(): Int {
        return "Func:$pkg".hashCode()
    }

    override fun apply(view: View, newDrawable: Drawable) {
        // Views that are not ImageView are left unchanged.
        if (view is ImageView) {
            view.setImageDrawable(newDrawable)
        }
    }
}
