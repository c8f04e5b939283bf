/*
 * Wraps a Resources object built from an external package archive, together with that archive's
 * package name and path, and reads strings, colors, dimensions and drawables from it by id.
 * loadSkin builds the instance, and ids come from getId, which resolves an entry name and type
 * within the archive's package. Most getters print and swallow any lookup exception and return
 * null, or a given default, in its place.
 */
package qin.skin

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.AssetManager
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.util.DisplayMetrics

import java.nio.file.Files
import java.nio.file.Paths

import syu.reflex.ReflexConstructor
import syu.reflex.ReflexMethod

class Skin(
    val resources: Resources,
    val packageName: String,
    val path: String
) {

    /**
     * A failed lookup is printed, then repeated after the try, where the failure reaches the
     * caller.
     */
    fun getString(id: Int): String {
        try {
            resources.getString(id)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return  resources.getString(id)
    }
    /**
     * Returns def instead of throwing when the lookup fails.
     */
    fun getString(id: Int, def:String): String? {
        var result :String?
        try {
            result = resources.getString(id)
        } catch (e: Exception) {
            result=def
            e.printStackTrace()
        }
        return result
    }

    fun getColor(id: Int): Int?{
        try {
            // A null theme means theme attributes referenced by the skin's colors are not
            // resolved.
            return resources.getColor(id,null)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }
    fun getColorStateList(id: Int): ColorStateList?{
        try {
            return resources.getColorStateList(id,null)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }
    fun getDimension(id: Int): Float? {
        try {
            return resources.getDimension(id)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }
    fun getDimensionPixelSize(id: Int): Int? {
        try {
            return resources.getDimensionPixelSize(id)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }


    fun getDrawable(id: Int): Drawable? {
        try {
            return resources.getDrawable(id, null)         //避免报错
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Resolves by name inside the skin's own package and returns 0 when the entry is absent or the
     * lookup throws; SkinDelegate treats any value above 0 as found.
     */
    fun getId(entryName: String, entryType: String): Int {
        var result :Int
        try {
            result = resources.getIdentifier(entryName,entryType,packageName)
        } catch (e: Exception) {
            result=0
            e.printStackTrace()
        }
        return result
    }

    fun getResource(): Resources = resources

    override fun toString(): String = "Skin [path: $path, packageName: $packageName] "

    companion object {

        /**
         * 加载资源文件
         *
         * @param skinPath Skin Path
         */
        fun loadSkin(context: Context, skinPath: String): Skin? {
            // A missing file yields null before the package manager is asked to parse it.
            if (!Files.exists(Paths.get(skinPath))) {
                return null
            }
            var resource: Resources?=null
            var packageName: String?=null

            // This is null when the archive cannot be parsed, which also ends in a null result.
            val packageArchiveInfo =
                context.applicationContext.packageManager.getPackageArchiveInfo(skinPath, PackageManager.GET_ACTIVITIES)

            if(null!=packageArchiveInfo){
                try {
                    // A blank AssetManager is made through ReflexConstructor, and addAssetPath is
                    // called on it through ReflexMethod so it reads resources from the archive at
                    // skinPath.
                    val assetManager =
                        ReflexConstructor(AssetManager::class.java).params().newInstance() as AssetManager
                    SkinCore.loge("created assertManager $assetManager")
                    ReflexMethod("addAssetPath").target(assetManager).params(skinPath).call()
                    val superRes = context.applicationContext.resources
                    val superDisplayMetrics: DisplayMetrics = superRes.displayMetrics
                    val densityDpi = superDisplayMetrics.densityDpi
                    val density = superDisplayMetrics.density
                    val scaledDensity = superDisplayMetrics.scaledDensity
                    SkinCore.loge(
                        "copy superRes config :" + superDisplayMetrics.widthPixels + " x " + superDisplayMetrics.heightPixels + " " + superDisplayMetrics.densityDpi + "  " + superDisplayMetrics.density + "  " + superDisplayMetrics.scaledDensity
                    )
                    val metrics = superRes.displayMetrics
                    val configuration = superRes.configuration
                    // Built with the host's display metrics and configuration so that qualifiers
                    // such as locale, orientation and night mode select the same variants as in
                    // the host.
                    resource = Resources(assetManager, metrics, configuration)
                    val skinMetrics: DisplayMetrics = resource.displayMetrics
                    //densityDpi、density、scaledDensity 与 superRes 不一致时，用 superRes 的值替换
                    if (skinMetrics.densityDpi != densityDpi || skinMetrics.density != density || skinMetrics.scaledDensity != scaledDensity) {
                        // Keeps dimensions read through getDimension and getDimensionPixelSize
                        // scaled for the host screen.
                        skinMetrics.density = density
                        skinMetrics.scaledDensity = scaledDensity
                        skinMetrics.densityDpi = densityDpi
                    }
                    packageName = packageArchiveInfo.packageName
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // Both values are set only if every step above succeeded; an exception after resource
            // is built but before packageName is read still returns null.
            return if(packageName!=null&&resource!=null) Skin(resource,packageName,skinPath) else null

        }
    }

}
