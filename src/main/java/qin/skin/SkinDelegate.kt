/*
 * Answers resource requests by entry name and type, preferring the loaded skin when it has an
 * entry of that name and otherwise falling back to the host context's resources and theme. Setting
 * skin to null, or to another Skin, changes every later lookup, since each call resolves the name
 * again through getId.
 */
package qin.skin

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.drawable.Drawable

class SkinDelegate(val context: Context, var skin: Skin? = null) : ISkinDelegate {
    private val resources: Resources = context.resources
    private val theme: Resources.Theme = context.theme

    /**
     * Example: getDrawable("time_5", "drawable", 0) with a skin lacking time_5 gets sIndex 0,
     * resolves normalIndex by name in the host package and returns the host drawable, or null if
     * the host has none either.
     */
    override fun getDrawable(entryName: String, entryType: String, id: Int): Drawable? {
        val sIndex = getId(entryName, entryType)
        var normalIndex = id
        // A non-positive id means the caller has no host id, so one is looked up by name.
        if (id <= 0) {
            normalIndex = resources.getIdentifier(entryName, entryType, context.packageName)
        }
        if (sIndex > 0 && null != skin) {
            return skin?.getDrawable(sIndex)
        } else if (normalIndex > 0) {
            return resources.getDrawable(normalIndex, theme)
        } else if (normalIndex > 0) {
            return resources.getDrawable(normalIndex)
        }
        return null
    }

    override fun getString(entryName: String, entryType: String, id: Int): String? {
        SkinCore.loge("$entryName  $entryType $id")
        val sIndex = getId(entryName, entryType)
        if (sIndex > 0 && null != skin) {
            return skin?.getString(sIndex)
        } else {
            try {
                return resources.getString(id)
            } catch (e: Exception) {
            }
        }
        return null
    }

    override fun getString(entryName: String, entryType: String, id: Int, def: String): String? {
        val sIndex = getId(entryName, entryType)
        if (sIndex > 0 && null != skin) {
            return skin?.getString(sIndex, def)
        } else {
            try {
                return resources.getString(id)
            } catch (e: Exception) {
            }
        }
        // Reached only when the host lookup threw.
        return def
    }

    override fun getColor(entryName: String, entryType: String, id: Int): Int? {
        val sIndex = getId(entryName, entryType)
        if (sIndex > 0 && null != skin) {
            return skin?.getColor(sIndex)
        } else {
            try {
                // Without a skin entry, a color is read from the host only for a positive id,
                // resolved against the context theme; otherwise the result is null.
                if (id > 0) return resources.getColor(id, theme)
                else if (id > 0) return resources.getColor(id)
            } catch (e: Exception) {
            }
        }
        return null
    }

    override fun getColorStateList(entryName: String, entryType: String, id: Int): ColorStateList? {
        val sIndex = getId(entryName, entryType)
        if (sIndex > 0 && null != skin) {
            return skin?.getColorStateList(sIndex)
        } else {
            try {
                return resources.getColorStateList(id, theme)
            } catch (e: Exception) {
            }
        }
        return null
    }

    override fun getDimension(entryName: String, entryType: String, id: Int): Float? {
        val sIndex = getId(entryName, entryType)
        // Unlike the other fallbacks here, the host value is found by name in the host package
        // rather than by the given id.
        val normalIndex = resources.getIdentifier(entryName, entryType, context.packageName)
        if (sIndex > 0 && null != skin) {
            return skin?.getDimension(sIndex)
        } else if (normalIndex > 0) {
            try {
                return resources.getDimension(normalIndex)
            } catch (e: Exception) {
            }
        }
        return null
    }

    override fun getDimensionPixelSize(entryName: String, entryType: String, id: Int): Int? {
        val sIndex = getId(entryName, entryType)
        if (sIndex > 0 && null != skin) {
            return skin?.getDimensionPixelSize(sIndex)
        } else {
            try {
                return resources.getDimensionPixelSize(id)
            } catch (e: Exception) {
            }
        }
        return null
    }

    fun getId(entryName: String, entryType: String): Int {
        // This is 0 whenever no skin is set, so each getter then takes its host branch.
        return skin?.getId(entryName, entryType) ?: 0
    }

    fun getResource(): Resources? {
        return skin?.getResource()
    }

    /**
     * True exactly while a skin is set; skinPath reports "Def" otherwise.
     */
    val isSkinUsing: Boolean
        get() = null != skin

    fun skinPath(): String {
        return skin?.path ?: "Def"
    }

    override fun toString(): String {
        return "SkinDelegate: [${skinPath()}]"
    }
}
