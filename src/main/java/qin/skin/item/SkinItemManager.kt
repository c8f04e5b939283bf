/*
 * One lazily created instance keeps every view's attributes in a weak map, locked by synchronizing
 * on the map itself. Calls that take a context select views by walking each view's context chain.
 * onSkinChanged copies the matching entries under the lock and applies them after releasing it.
 */
package qin.skin.item

import android.content.Context
import android.content.ContextWrapper
import android.view.View
import java.util.WeakHashMap
import qin.skin.SkinDelegate
import qin.skin.item.attr.base.SkinAttr

/**
 * Keeps the SkinAttrs of each view, from inflation (SkinLayoutFactory) or from addSkinAttr, and
 * re-applies those of one activity or service when the skin changes. Views are held weakly.
 */
class SkinItemManager private constructor() {

    companion object {
        val instance: SkinItemManager by lazy { SkinItemManager() }
    }

    /**
     * Entries disappear once a view is otherwise unreachable; WeakHashMap is not thread-safe,
     * hence every access takes the lock.
     */
    private val items = WeakHashMap<View, MutableList<SkinAttr>>()

    /** The view's context is often a wrapper (a theme) around the activity. */
    private fun belongsTo(view: View, context: Context): Boolean {
        // A themed view's context may be a ContextThemeWrapper whose baseContext is the activity,
        // matched on the second step; a context that is not a ContextWrapper ends the walk.
        var c: Context? = view.context
        while (c != null) {
            if (c == context) return true
            c = (c as? ContextWrapper)?.baseContext
        }
        return false
    }

    fun onSkinChanged(context: Context, delegate: SkinDelegate) {
        // Copying the lists lets apply run outside the lock without meeting concurrent additions.
        val views = synchronized(items) { items.entries.filter { belongsTo(it.key, context) }.map { it.key to it.value.toList() } }
        for ((view, attrs) in views) {
            for (attr in attrs) {
                attr.apply(view, delegate)
            }
        }
    }

    fun removeSkinItemsOf(context: Context) {
        synchronized(items) {
            // Matching keys are collected first, so the map is not changed while its keys are
            // iterated.
            items.keys.filter { belongsTo(it, context) }.forEach { items.remove(it) }
        }
    }

    fun clearSkinAttr(view: View) {
        synchronized(items) { items.remove(view) }
    }

    fun addSkinAttr(view: View, vararg attrs: SkinAttr?) {
        synchronized(items) {
            val list = items.getOrPut(view) { mutableListOf() }
            for (attr in attrs) {
                // contains uses equals; the shown SkinAttr classes keep identity equality, so only
                // the very same instance is refused a second time.
                if (attr != null && !list.contains(attr)) list.add(attr)
            }
        }
    }

    fun removeSkinAttr(context: Context, vararg attrs: SkinAttr?) {
        synchronized(items) {
            items.filterKeys { belongsTo(it, context) }.values.forEach { it.removeAll(attrs.toSet()) }
        }
    }

    fun removeSkinAttr(view: View, vararg attrs: SkinAttr?) {
        synchronized(items) { items[view]?.removeAll(attrs.toSet()) }
    }
}
