/*
 * Reads a custom-icon XML resource once and uses it to decorate launcher entries: hides some
 * packages, replaces icons and renames the voice entry. The constructor fills mIconMap from each
 * "entry" element. fixIcon checks mIconMap first for a skin drawable and otherwise falls back to a
 * composite icon cached in mCustomIconMap. Visibility and title rules read system properties on
 * each call, so they follow property changes without rebuilding the filter.
 */
package com.valdetra.launcher

import android.content.ComponentName
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.text.TextUtils
import android.util.Xml
import android.view.Gravity
import com.valdetra.utils.BitmapUtils
import com.valdetra.utils.Utils
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import qin.skin.SkinCore
import java.io.IOException
import java.util.Random

class SkinIconFilter(private val mContext: Context, customIcons: Int) : LauncherModel.Filter {
    /**
     * Keyed by component and filled only in the constructor; when two entries name the same
     * component, the first one read is kept.
     */
    private val mIconMap = HashMap<ComponentName, IconInfo>()
    /**
     * Caches the background-plus-icon composite for each component, so it is built only on the
     * first call that supplies a non-null icon.
     */
    private val mCustomIconMap = HashMap<ComponentName, Drawable>()

    data class IconInfo(val comp: ComponentName, val resName: String, val defId: Int)

    init {
        try {
            val xml = mContext.resources.getXml(customIcons)
            val attrs = Xml.asAttributeSet(xml)

            beginDocument(xml, "customicons")
            val depth = xml.depth

            var type: Int
            // Stops at the end tag of the root element (depth back to the root's) or at end of
            // document, so nested end tags do not end the loop.
            while ((xml.next().also { type = it } != XmlPullParser.END_TAG
                    || xml.depth > depth) && type != XmlPullParser.END_DOCUMENT) {
                if (type != XmlPullParser.START_TAG) {
                    continue
                }

                val name = xml.name
                // Attributes are fetched for every start tag, not only entries, so the recycle at
                // the end of the loop must run for each one.
                val array = mContext.obtainStyledAttributes(attrs, R.styleable.Entry)

                if ("entry" == name) {
                    val pkg = array.getString(R.styleable.Entry_pkg)
                    val cls = array.getString(R.styleable.Entry_clazz)
                    val defId = array.getResourceId(R.styleable.Entry_icon, 0)
                    val resName = array.getString(R.styleable.Entry_resName)

                    // Entries missing either package or class are skipped, and a missing resName
                    // is stored as an empty string.
                    if (!Utils.isEmptyStr(pkg) && !Utils.isEmptyStr(cls)) {
                        val comp = ComponentName(pkg!!, cls!!)
                        if (!mIconMap.containsKey(comp)) {
                            mIconMap[comp] = IconInfo(comp, resName ?: "", defId)
                        }
                    }
                }
                array.recycle()
            }
        } catch (ex: Exception) {
        }
    }

    override fun hiddeApp(pkg: String): Boolean {
        // When browser_hide is set, hide_via is never consulted; the two hide lists do not
        // combine.
        val hide = Utils.getPropForBoolean("persist.syu.browser_hide", false)
        val hideVia = Utils.getPropForBoolean("persist.syu.hide_via", false)
        if (hide) {
            if (pkg == "com.baidu.browser.apps" || "com.android.chrome" == pkg) {
                return true
            }
        } else if (hideVia) {
            if ("com.valdetra.vehiclehistory" == pkg || "com.valdetra.doublecamera" == pkg || "com.valdetra.av" == pkg) {
                return true
            }
        }

        return false
    }

    override fun fixIcon(componentName: ComponentName, icon: Drawable?): Drawable? {
        val info = mIconMap[componentName]
        // Picks one of four consecutive ids counted from icon_bg, chosen anew on each call.
        val bg = mContext.resources.getDrawable(R.drawable.icon_bg + Random().nextInt(4))

        if (icon != null && null == mCustomIconMap[componentName]) {
            val size = mContext.resources.getDimensionPixelSize(R.dimen.style_host_all_apps_size)
            // The icon is scaled to 70% of the tile, e.g. a 100 px tile gives a 70 px icon centred
            // on a 100 px background.
            val iconSize = (size * 0.7).toInt()

            val newIcon = scaleDrawableToSize(mContext, icon, iconSize, iconSize)
            val newBg = scaleDrawableToSize(mContext, bg, size, size)

            val newDraw = LayerDrawable(arrayOf(newBg, newIcon))
            newDraw.setLayerGravity(1, Gravity.CENTER)

            mCustomIconMap[componentName] = newDraw
        }

        // A skin drawable for a mapped component takes priority over the cached composite; if the
        // skin returns null, the composite is used. That composite is null when no icon was ever
        // supplied.
        if (info != null) {
            val draw = SkinCore.skinCore().skinDelegate.getDrawable(info.resName, "drawable", info.defId)
            if (draw != null) {
                return draw
            }
        }

        return mCustomIconMap[componentName]
    }

    /**
     * Rasterizes the drawable and rescales the bitmap, so the result has exactly the requested
     * pixel size whatever the source's aspect ratio.
     */
    private fun scaleDrawableToSize(context: Context, drawable: Drawable, newWidth: Int, newHeight: Int): Drawable {
        // 将Drawable转换为Bitmap
        val bitmap = BitmapUtils.drawable2Bitmap(drawable)

        // 缩放Bitmap到指定尺寸
        val scaledBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true)

        // 将缩放后的Bitmap转换为Drawable
        return BitmapDrawable(context.resources, scaledBitmap)
    }

    override fun fixTitle(componentName: ComponentName): String? {
        if ("com.valdetra.voice.VoiceLaunch" == componentName.className || "com.valdetra.voice.Launch" == componentName.className) {
            val name = Utils.getPropForString("syu.voicename", "")
            val newName = Utils.getPropForString("persist.syu.voice.newname", "")

            // The persisted new name takes priority over syu.voicename; with both empty, null is
            // returned, as for every other component.
            if (!TextUtils.isEmpty(newName)) return "车助理·$newName"
            if (!TextUtils.isEmpty(name)) return "车助理·$name"
        }
        return null
    }

    @Throws(IOException::class, XmlPullParserException::class)
    private fun beginDocument(parser: XmlPullParser, firstElementName: String) {
        var type: Int
        while ((parser.next().also { type = it } != XmlPullParser.START_TAG)
            && type != XmlPullParser.END_DOCUMENT) {
            // Empty loop
        }
        if (type != XmlPullParser.START_TAG) {
            throw XmlPullParserException("No start tag found")
        }
        if (parser.name != firstElementName) {
            throw XmlPullParserException("Unexpected start tag: found " + parser.name
                    + ", expected " + firstElementName)
        }
    }
}
