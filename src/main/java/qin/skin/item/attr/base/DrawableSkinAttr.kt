/*
 * Fixes the type to "drawable" and splits the lookup (getResult) from the setter, so a caller can
 * fetch the drawable without applying it.
 */
package qin.skin.item.attr.base

import android.graphics.drawable.Drawable
import android.view.View
import qin.skin.SkinDelegate

/**
 * A drawable that the caller applies itself: the skin's drawable named resTitle, else the app's
 * defId.
 */
abstract class DrawableSkinAttr(resTitle: String? = null, defId: Int = 0) : SkinAttr(resTitle, "drawable", defId) {

    abstract fun apply(view: View, newDrawable: Drawable)

    override fun apply(view: View, delegate: SkinDelegate) {
        getResult(delegate)?.let { apply(view, it) }
    }

    fun getResult(delegate: SkinDelegate): Drawable? {
        // resType is ignored here, even after it is reassigned.
        return delegate.getDrawable(resTitle ?: "", "drawable", defId)
    }

    /**
     * The JVM names avoid a clash with the setters Kotlin generates for the resTitle and defId
     * properties; Java callers use updateResTitle and updateDefId.
     */
    @JvmName("updateResTitle")
    fun setResTitle(title: String) {
        resTitle = title
    }

    @JvmName("updateDefId")
    fun setDefId(id: Int) {
        defId = id
    }
}
