/*
 * Builds a lookup from component names to skin icon entries by parsing an XML resource once at
 * construction, then serves as the launcher model's filter. fixIcon swaps in a drawable from the
 * skin delegate when a component has an entry. hiddeApp hides two fixed browser packages when a
 * system property is on, and fixTitle relabels two voice activities using system properties. The
 * map is filled only in init and is only read after that.
 */
package com.valdetra.launcher1

import android.content.ComponentName
import android.content.Context
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.util.Xml
import com.valdetra.utils.Utils
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import qin.skin.SkinCore
import java.io.IOException

class SkinIconFilter(private val mContext: Context, customIcons: Int) : LauncherModel.Filter {
    /**
     * Keyed by component; the first entry for a component wins and later duplicates are skipped.
     */
    private val mIconMap = HashMap<ComponentName, IconInfo>()

    init {
        // Any exception during parsing is swallowed, keeping whatever entries were added before
        // it, so a malformed resource gives a partial or empty map.
        try {
            val r = mContext.resources
            val xml = r.getXml(customIcons)
            val attrs = Xml.asAttributeSet(xml)
            beginDocument(xml, "customicons")
            val depth = xml.depth
            var type: Int
            // Runs until the end tag at the root's depth closes the root element, or the document
            // ends; deeper nested tags keep the loop going.
            while (((xml.next().also { type = it }) != XmlPullParser.END_TAG || xml.depth > depth) && type != XmlPullParser.END_DOCUMENT) {
                if (type != XmlPullParser.START_TAG) {
                    continue
                }
                val value = xml.name
                // Styled attributes are obtained for every start tag, entry or not, so each path
                // must recycle them before the next iteration.
                val a = mContext.obtainStyledAttributes(attrs, R.styleable.Entry)
                if (TAG_ENTRY == value) {
                    val pkg = a.getString(R.styleable.Entry_pkg)
                    val cls = a.getString(R.styleable.Entry_clazz)
                    val icon = a.getResourceId(R.styleable.Entry_icon, 0)
                    val resName = a.getString(R.styleable.Entry_resName)
                    // Entries missing package or class are dropped; a missing icon becomes id 0
                    // and a missing resName becomes an empty string.
                    if (Utils.isEmptyStr(pkg) || Utils.isEmptyStr(cls)) {
                        a.recycle()
                        continue
                    }
                    val comp = ComponentName(pkg!!, cls!!)
                    if (mIconMap.containsKey(comp)) {
                        a.recycle()
                        continue
                    }
                    mIconMap[comp] = IconInfo(comp, resName ?: "", icon)
                }
                a.recycle()
            }
        } catch (ignored: Exception) {
        }
    }

    override fun hiddeApp(pkg: String): Boolean {
        // Hiding is off unless the persisted property is true; then only the two fixed browser
        // packages are hidden.
        if (!Utils.getPropForBoolean("persist.syu.browser_hide", false)) {
            return false
        }
        return "com.baidu.browser.apps" == pkg || CHROME == pkg
    }

    override fun fixIcon(componentName: ComponentName, icon: Drawable?): Drawable? {
        val skin = mIconMap[componentName]
        if (null != skin) {
            // The skin delegate looks up resName in the drawable type with defId as the fallback
            // id; if it returns null, the caller's icon is kept.
            val drawable = SkinCore.skinCore().skinDelegate.getDrawable(skin.resName, "drawable", skin.defId)
            if (drawable != null) {
                return drawable
            }
        }
        return icon
    }
    override fun fixTitle(componentName: ComponentName): String? {
        // Only these two voice activities get a new title, and the persisted new name takes
        // precedence over the default name. If both are empty, null is returned.
        if ("com.valdetra.voice.VoiceLaunch" == componentName.className || "com.valdetra.voice.Launch" == componentName.className) {
            val def = Utils.getPropForString("syu.voicename", "")
            val new = Utils.getPropForString("persist.syu.voice.newname", "")
            if (!TextUtils.isEmpty(new)) {
                return "车助理·$new"
            }
            if (!TextUtils.isEmpty(def)) {
                return "车助理·$def"
            }
        }
        return null
    }

    @Throws(IOException::class, XmlPullParserException::class)
    private fun beginDocument(parser: XmlPullParser, firstElementName: String) {
        var type: Int
        // Skips everything before the first start tag; reaching the end of the document first, or
        // a root with another name, throws.
        while ((parser.next().also { type = it }) != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT) {
        }
        if (type != XmlPullParser.START_TAG) {
            throw XmlPullParserException("No start tag found")
        }
        if (parser.name != firstElementName) {
            throw XmlPullParserException("Unexpected start tag: found " + parser.name + ", expected " + firstElementName)
        }
    }

    data class IconInfo(val comp: ComponentName, val resName: String, val defId: Int)

    companion object {
        private const val TAG_ENTRY = "entry"
        private const val CHROME = "com.android.chrome"
    }
}
