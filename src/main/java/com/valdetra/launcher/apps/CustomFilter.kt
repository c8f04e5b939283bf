/*
 * Builds a lookup from app component to a drawable resource by parsing an XML resource whose root
 * element must be customicons, then uses that lookup to swap launcher icons. It also hides the
 * packages in LauncherConstant.BROWSER_APPS when a system property asks for it, and never changes
 * titles. The constructor fills mIconMap once. After that, fixIcon only reads it.
 */
package com.valdetra.launcher.apps

import android.content.ComponentName
import android.content.Context
import android.content.res.TypedArray
import android.graphics.drawable.Drawable
import android.util.Xml
import com.valdetra.launcher.LauncherConstant
import com.valdetra.launcher.LauncherModel
import com.valdetra.launcher.R
import com.valdetra.utils.Utils
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import java.io.IOException

class CustomFilter(private val mContext: Context, customIcons: Int) : LauncherModel.Filter {
    /**
     * Holds one resource id per component, as parsed from the entry elements. It is filled only
     * during construction.
     */
    private val mIconMap: MutableMap<ComponentName, Int> = HashMap()

    init {
        try {
            // init custom icon
            val parser = mContext.resources.getXml(customIcons)
            val attrs = Xml.asAttributeSet(parser)
            // Moves the parser onto the root element and throws if that element is not
            // customicons. A throw skips all parsing, so the map stays empty.
            beginDocument(parser, "customicons")
            val currentDepth = parser.getDepth()
            var type = 0
            // The loop stops at the end tag whose depth equals the root's, or at the end of the
            // document. For example, with the root at depth 1, the end tag of each entry is at
            // depth 2 and the loop keeps going; the root's own end tag is at depth 1 and ends the
            // loop.
            while ((parser.next().also { type = it } != XmlPullParser.END_TAG || parser.getDepth() > currentDepth)
                && type != XmlPullParser.END_DOCUMENT
            ) {
                if (type != XmlPullParser.START_TAG) {
                    continue
                }
                val name = parser.getName()
                // Attributes are read for every start tag but used only for entry tags. The array
                // is recycled at the end of each pass either way.
                val array: TypedArray = mContext.obtainStyledAttributes(attrs, R.styleable.Entry)
                if ("entry" == name) {
                    val pkg = array.getString(R.styleable.Entry_pkg)
                    val clazz = array.getString(R.styleable.Entry_clazz)
                    // A missing icon attribute yields 0, which fixIcon treats as "keep the
                    // original icon".
                    val icon = array.getResourceId(R.styleable.Entry_icon, 0)
                    if (!Utils.isEmptyStr(pkg) && !Utils.isEmptyStr(clazz)) {
                        val key = ComponentName(pkg!!, clazz!!)
                        // If two entries name the same component, the first one wins.
                        if (!mIconMap.containsKey(key)) {
                            mIconMap[key] = icon
                        }
                    }
                }
                array.recycle()
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Returns true only when the browser_hide property is on (default false) and pkg equals one of
     * the listed browser packages.
     */
    override fun hiddeApp(pkg: String): Boolean {
        val hideBrowser = Utils.getPropForBoolean("persist.syu.browser_hide", false)
        if (hideBrowser) {
            for (browser in LauncherConstant.BROWSER_APPS) {
                if (browser != pkg) {
                } else {
                    return true
                }
            }
        }
        return false
    }

    override fun fixTitle(componentName: ComponentName): String? {
        return null
    }

    override fun fixIcon(componentName: ComponentName, icon: Drawable?): Drawable? {
        val iconRes = mIconMap[componentName]
        // A null or 0 resource id returns the incoming icon unchanged, which may be null.
        return if ((iconRes ?: 0) > 0) mContext.resources.getDrawable(iconRes!!, null) else icon
    }

    @Throws(IOException::class, XmlPullParserException::class)
    private fun beginDocument(parser: XmlPullParser, firstElementName: String) {
        var type = 0
        // Skips everything before the first start tag, such as comments or processing
        // instructions.
        while (((parser.next().also { type = it }) != XmlPullParser.START_TAG) && type != XmlPullParser.END_DOCUMENT) {
        }
        if (type != XmlPullParser.START_TAG) {
            throw XmlPullParserException("No start tag found")
        }
        if (parser.name != firstElementName) {
            throw XmlPullParserException("Unexpected start tag: found " + parser.name + ", expected " + firstElementName)
        }
    }
}
