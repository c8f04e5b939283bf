/*
 * Runs the skin library under Robolectric against a skin file copied from the app's assets into
 * filesDir before each test. One test resolves values directly through Skin and SkinDelegate, by
 * name, with fallback to the app. The others go through the SkinCore singleton: they inflate
 * layouts and register attributes, then switch the skin on and off. Each setupNewSkin or clear is
 * followed by idling the main looper before any assertion. The singleton is reset by reflection,
 * so every test starts from a fresh initialize.
 */
package qin.skin

import android.app.Application
import android.graphics.drawable.Drawable
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.valdetra.launcher.R
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import qin.skin.item.attr.base.DrawableSkinAttr
import qin.skin.lisenter.OnSkinAttrLoadedCompletedListener

@RunWith(RobolectricTestRunner::class)
class SkinCoreTest {
    private lateinit var app: Application
    /**
     * Path of the copied skin file; it is rewritten for every test, so loadSkin and setupNewSkin
     * always read a real file.
     */
    private lateinit var skinPath: String

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        // The reset runs before anything touches SkinCore, so no instance from an earlier test
        // carries over.
        forgetSkinCore()
        // The build packs the night skin into the app's assets, as LauncherApplication copies it.
        skinPath = File(app.filesDir, "test01.skin").apply {
            app.assets.open("test01.skin").use { input -> outputStream().use { input.copyTo(it) } }
        }.path
    }

    /**
     * Runs every task pending on the main looper; skin changes are only asserted after this.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** SkinCore is a process-wide singleton; each test, and each new start, makes it anew for its application. */
    private fun forgetSkinCore() =
        SkinCore::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)

    /**
     * Drawables are told apart by intrinsic width: the skin's versions are asserted at half the
     * app's width, so a width shows which source supplied the drawable.
     */
    private fun widthOf(drawable: Drawable?) = drawable!!.intrinsicWidth

    /**
     * Read straight from the app's resources on every access, so it is always the unskinned
     * reference width.
     */
    private val appWallpaperWidth get() = app.resources.getDrawable(R.drawable.wallpaper_def, null).intrinsicWidth

    @Test
    fun skinResolvesByNameAndFallsBackToTheApp() {
        val skin = Skin.loadSkin(app, skinPath)!!
        val delegate = SkinDelegate(app, skin)
        assertTrue(delegate.isSkinUsing)
        // The skin supplies wallpaper_def, so the drawable comes back at half the app's width.
        assertEquals(appWallpaperWidth / 2, widthOf(delegate.getDrawable("wallpaper_def", "drawable")))
        assertEquals("Unknown title (night)", delegate.getString("title_unknown", "string", R.string.title_unknown))
        assertEquals(0xFF5A6E8C.toInt(), delegate.getColor("text_color_02", "color", R.color.text_color_02))
        assertEquals(44f, delegate.getDimension("style_time_num_width", "dimen", R.dimen.style_time_num_width)!!, 0f)
        // names the skin lacks come from the app
        assertEquals("Car Launcher", delegate.getString("app_name", "string", R.string.app_name))
        // The app has a real id for app_name while the skin reports 0 for it, which is the case
        // that makes the delegate use the app's value.
        assertEquals(R.string.app_name, app.resources.getIdentifier("app_name", "string", app.packageName))
        assertEquals(0, skin.getId("app_name", "string"))

        // Without a skin, this delegate answers every lookup from the app's resources.
        val plain = SkinDelegate(app)
        assertFalse(plain.isSkinUsing)
        assertEquals(appWallpaperWidth, widthOf(plain.getDrawable("wallpaper_def", "drawable")))
        assertEquals(0xFFB4B4B4.toInt(), plain.getColor("text_color_02", "color", R.color.text_color_02))
        // a caller's id of 0 still finds the app's value by name, and a missing string gives the default
        assertEquals(app.resources.getDimension(R.dimen.style_time_num_width), plain.getDimension("style_time_num_width", "dimen", 0)!!, 0f)
        assertEquals("none", plain.getString("no_such_string", "string", 0, "none"))
        assertEquals("none", skin.getString(0, "none"))
        // A path with no file behind it gives null instead of a Skin.
        assertEquals(null, Skin.loadSkin(app, File(app.filesDir, "none.skin").path))
    }

    @Test
    fun inflatedViewsFollowTheSkinAndComeBackAfterClear() {
        val core = SkinCore.initialize(app)
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // Both layouts are inflated before any skin is set; the later assertions show their views
        // still change when the skin does.
        val root = activity.layoutInflater.inflate(R.layout.wallpaper_activity, null)
        val item = activity.layoutInflater.inflate(R.layout.wallpaper_item_layout, null) as ImageView
        val setup = root.findViewById<TextView>(R.id.setup_wallpaper)
        assertEquals(0xFFB4B4B4.toInt(), setup.currentTextColor)
        // Kept from before the skin is set, because the skinned frame is expected at exactly half
        // this width.
        val appFrameWidth = widthOf(item.drawable)

        core.setupNewSkin(skinPath)
        idle()
        assertTrue(core.isSkinUsing())
        assertEquals(appWallpaperWidth / 2, widthOf(root.background))
        assertEquals(0xFF5A6E8C.toInt(), setup.currentTextColor)
        assertEquals(appFrameWidth / 2, widthOf(item.drawable))
        // inflated while the skin is in use: skinned at once
        val later = activity.layoutInflater.inflate(R.layout.wallpaper_activity, null)
        assertEquals(appWallpaperWidth / 2, widthOf(later.background))

        // Clearing puts the existing views back to the app's values: full-width drawables and the
        // app's text colour.
        core.clear()
        idle()
        assertFalse(core.isSkinUsing())
        assertEquals(appWallpaperWidth, widthOf(root.background))
        assertEquals(0xFFB4B4B4.toInt(), setup.currentTextColor)
        assertEquals(appFrameWidth, widthOf(item.drawable))
    }

    @Test
    fun listenersHearEachLoadAndDrawableAttrsApplyByNameOrDefault() {
        val core = SkinCore.initialize(app)
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val heard = mutableListOf<Boolean>()
        // The listener records isSkinUsing from each completion, so the list shows both that a
        // load was heard and which state it reported.
        core.addOnSkinAttrLoadedCompletedListener(activity, object : OnSkinAttrLoadedCompletedListener {
            override fun onCompleted(delegate: SkinDelegate) {
                heard.add(delegate.isSkinUsing)
            }
        })
        val named = ImageView(activity)
        val unnamed = ImageView(activity)
        activity.setContentView(named)
        // The second argument is the app drawable used when the name resolves nowhere, as the
        // unnamed view's full-width result shows.
        class Icon(title: String) : DrawableSkinAttr(title, R.drawable.wallpaper_def) {
            override fun apply(view: View, newDrawable: Drawable) {
                (view as ImageView).setImageDrawable(newDrawable)
            }
        }
        core.addSkinAttr(named, Icon("wallpaper_def"))
        core.addSkinAttr(unnamed, Icon("no_such_drawable"))
        unnamed.id = View.generateViewId()
        (named.parent as android.view.ViewGroup).addView(unnamed)

        core.setupNewSkin(skinPath)
        idle()
        assertTrue(heard.isNotEmpty() && heard.all { it })
        assertEquals(appWallpaperWidth / 2, widthOf(named.drawable))
        assertEquals(appWallpaperWidth, widthOf(unnamed.drawable))
        // the skin in use is not loaded again, and a new start restores it
        heard.clear()
        // Setting up the path already in use fires no listener.
        core.setupNewSkin(skinPath)
        idle()
        assertTrue(heard.isEmpty())
        // Dropping the singleton and initializing again acts as a new start; the new instance
        // reports the skin in use without any setupNewSkin call.
        forgetSkinCore()
        SkinCore.initialize(app)
        idle()
        assertTrue(SkinCore.skinCore().isSkinUsing())

        heard.clear()
        // Clear on the first instance still reaches its registered listener, which now hears only
        // false. The named view returns to full width.
        core.clear()
        idle()
        assertTrue(heard.isNotEmpty() && heard.none { it })
        assertEquals(appWallpaperWidth, widthOf(named.drawable))
        // The unnamed view still holds a drawable after the clear.
        assertNotNull(unnamed.drawable)
    }
}
