/*
 * Every view an inflater builds passes through the four-argument onCreateView, which asks the
 * wrapped factories first, falls back to createView, and hands the result to collectSkinAttrs.
 * collectSkinAttrs checks the view against each group in SkinCore.matchAttrs and reads that
 * group's styleable array from the layout attributes. It turns each resource reference into a
 * SkinAttr built by reflection and stores it in SkinItemManager for later skin changes.
 */
package factory

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import qin.skin.SkinCore
import qin.skin.item.SkinItemManager
import qin.skin.item.attr.base.SkinAttr

/**
 * The inflater factory that SkinCore.register puts in place of an activity's factories. The
 * previous factories create the view as before (appcompat's widgets, fragments); a view that none
 * of them creates is created here, so that every inflated view passes through. Then each
 * attribute of SkinCore.matchAttrs that the layout gives a resource is recorded as a SkinAttr, and
 * applied at once when a skin is in use.
 */
class SkinLayoutFactory(
    private val privateFactory: LayoutInflater.Factory2?,
    private val factory: LayoutInflater.Factory?,
    private val factory2: LayoutInflater.Factory2?
) : LayoutInflater.Factory2 {

    /**
     * Tried in this order for a bare class name; "WebView", for example, is not found under the
     * first two and is created from android.webkit.
     */
    private val prefixes = arrayOf("android.widget.", "android.view.", "android.webkit.", "android.app.")

    override fun onCreateView(parent: View?, name: String, context: Context, attrs: AttributeSet): View? {
        // The first non-null result wins, so factory2 takes precedence over factory and
        // privateFactory. If none of them nor createView produces a view, null goes back to the
        // inflater and no attributes are collected for that view.
        val view = factory2?.onCreateView(parent, name, context, attrs)
            ?: factory?.onCreateView(name, context, attrs)
            ?: privateFactory?.onCreateView(parent, name, context, attrs)
            ?: createView(name, context, attrs)
            ?: return null
        collectSkinAttrs(view, context, attrs)
        return view
    }

    override fun onCreateView(name: String, context: Context, attrs: AttributeSet): View? {
        return onCreateView(null, name, context, attrs)
    }

    private fun createView(name: String, context: Context, attrs: AttributeSet): View? {
        val inflater = LayoutInflater.from(context)
        // A dotted name is a full class name, such as a custom view, created without a prefix; any
        // failure gives null.
        if (name.contains('.')) {
            return try {
                inflater.createView(context, name, null, attrs)
            } catch (e: Exception) {
                null
            }
        }
        // A missing class moves on to the next prefix, but any other exception, such as a failing
        // constructor, ends the search with null.
        for (prefix in prefixes) {
            try {
                return inflater.createView(context, name, prefix, attrs)
            } catch (e: ClassNotFoundException) {
            } catch (e: Exception) {
                return null
            }
        }
        return null
    }

    private fun collectSkinAttrs(view: View, context: Context, attrs: AttributeSet) {
        val found = mutableListOf<SkinAttr>()
        for ((viewType, group) in SkinCore.matchAttrs) {
            if (!viewType.isInstance(view) || group.styleableType.isEmpty()) continue
            val array = context.obtainStyledAttributes(attrs, group.styleableType)
            try {
                for (i in 0 until group.attrs.size()) {
                    val index = group.attrs.keyAt(i)
                    // Keys of group.attrs are indexes into styleableType. An attribute that is
                    // absent, past the array or given a literal value rather than a resource
                    // yields 0 and is skipped.
                    val id = if (index < array.length()) array.getResourceId(index, 0) else 0
                    if (id == 0) continue
                    val res = context.resources
                    // The class needs a (String, String, int) constructor; @color/title gives
                    // ("title", "color", id).
                    val attr = group.attrs.valueAt(i)
                        .getConstructor(String::class.java, String::class.java, Int::class.javaPrimitiveType)
                        .newInstance(res.getResourceEntryName(id), res.getResourceTypeName(id), id)
                    found.add(attr)
                }
            } catch (e: Exception) {
                // A failure drops the rest of this group but keeps attributes found before it; the
                // typed array is still recycled.
                SkinCore.loge("skin attrs of $view: $e")
            } finally {
                array.recycle()
            }
        }
        if (found.isEmpty()) return
        SkinItemManager.instance.addSkinAttr(view, *found.toTypedArray())
        // With no SkinCore instance the attributes are only recorded, not applied.
        SkinCore.instance()?.let { core ->
            if (core.isSkinUsing()) found.forEach { it.apply(view, core.skinDelegate) }
        }
    }
}
