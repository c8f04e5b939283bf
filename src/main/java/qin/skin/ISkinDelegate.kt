/*
 * Every lookup pairs a skin entry name and type with a fallback id and returns a nullable result,
 * so a caller can leave a view untouched when nothing resolves.
 */
package qin.skin

import android.content.res.ColorStateList
import android.graphics.drawable.Drawable

/**
 * Resource lookups by entry name and type; id is the app's own resource, used where the skin
 * lacks the name. A drawable id of 0 or less means the app's resource is found by name too.
 */
interface ISkinDelegate {
    /**
     * The default id of 0 allows a name-only call such as getDrawable(name, "drawable").
     */
    fun getDrawable(entryName: String, entryType: String, id: Int = 0): Drawable?
    fun getString(entryName: String, entryType: String, id: Int): String?
    fun getString(entryName: String, entryType: String, id: Int, def: String): String?
    fun getColor(entryName: String, entryType: String, id: Int): Int?
    fun getColorStateList(entryName: String, entryType: String, id: Int): ColorStateList?
    fun getDimension(entryName: String, entryType: String, id: Int): Float?
    fun getDimensionPixelSize(entryName: String, entryType: String, id: Int): Int?
}
