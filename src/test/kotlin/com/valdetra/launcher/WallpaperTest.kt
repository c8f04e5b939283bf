/*
 * Robolectric tests of how the launcher shows and sets its wallpaper by day and by night. Before
 * each test the skin is waited for and day mode forced. The tests then drive the app through the
 * model's defWallpaper value, the picker, the launcher-choose broadcast or the theme system
 * properties. Results are read from the model's drawable and the home's image switcher, the saved
 * preference, and the shadowed WallpaperManager. Day pictures are the app's 64 px resources and
 * night ones the skin's 32 px pictures, so width and centre colour tell them apart. Each step is
 * followed by an idle, because the app posts its work to the main looper.
 */
package com.valdetra.launcher

import android.app.WallpaperManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Looper
import android.view.View
import android.widget.ImageSwitcher
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.valdetra.launcher.style.WallpaperData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystemProperties
import org.robolectric.shadows.ShadowWallpaperManager
import qin.skin.SkinCore
import syu.recyclerview.NodeAdapter
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the wallpapers are told apart by their colours
@Config(qualifiers = "w1280dp-h720dp-land-mdpi", shadows = [ShadowDrawableWallpaperManager::class])
class WallpaperTest {
    private val app = RuntimeEnvironment.getApplication() as LauncherApplication
    /**
     * These are getters rather than stored values, so each read goes to the manager and
     * preferences of the running test's application.
     */
    private val wm get() = WallpaperManager.getInstance(app)
    private val prefs get() = app.getSharedPreferences("CarLauncher", Context.MODE_PRIVATE)
    /**
     * The system wallpaper's id, read before and after a step: an unchanged value means no
     * wallpaper was set in between, and a larger one means one was.
     */
    private val pushes get() = wm.getWallpaperId(WallpaperManager.FLAG_SYSTEM)
    /**
     * The bitmap the shadowed manager holds for the system wallpaper; the tests read it after a
     * bitmap set and check resource sets with hasResourceWallpaper instead.
     */
    private val systemBitmap: Bitmap?
        get() = Shadow.extract<ShadowWallpaperManager>(wm).getBitmap(WallpaperManager.FLAG_SYSTEM)

    /** Colours of the placeholders: the app's day wallpapers (64 px wide) and the skin's night ones (32 px). */
    private val day = mapOf("wallpaper_def" to 0xFF3A6EA5.toInt(), "w0" to 0xFF2E7D32.toInt(), "w1" to 0xFF6A1B9A.toInt())
    /**
     * Keyed by wallpaper title, the same keys the picker rows are looked up by.
     */
    private val night = mapOf("wallpaper_def" to 0xFF101830.toInt(), "w0" to 0xFF0B2E10.toInt(), "w1" to 0xFF2A0838.toInt())

    /**
     * Moves the main looper's clock forward by ms, running what falls due, then runs anything
     * still queued at that time.
     */
    private fun idle(ms: Long = 600) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Forces the theme through system properties with automatic theming off, then hands the
     * application a copy of its current configuration so that it rereads them.
     */
    private fun nightMode(on: Boolean) {
        ShadowSystemProperties.override("persist.syu.autotheme", "0")
        ShadowSystemProperties.override("persist.syu.thememode", if (on) "1" else "0")
        app.onConfigurationChanged(Configuration(app.resources.configuration))
        idle()
    }

    @Before
    fun dayWithTheSkinLoaded() {
        // the skin is copied and loaded on an IO thread, then handed over on the main thread
        for (i in 0 until 500) {
            idle(10)
            if (app.appModel.skinReady.value) break
            Thread.sleep(10)
        }
        assertTrue(app.appModel.skinReady.value)
        // SkinCore and the last day/night state outlive a test's application
        LauncherApplication.currentNightMode = null
        SkinCore.skinCore().clear()
        // Whatever the previous test left, each test starts in day mode.
        nightMode(false)
    }

    /**
     * The centre pixel is taken as the picture's colour.
     */
    private fun colourOf(bitmap: Bitmap) = bitmap.getPixel(bitmap.width / 2, bitmap.height / 2)
    /**
     * Only a BitmapDrawable is accepted; any other drawable fails the cast.
     */
    private fun colourOf(drawable: Drawable?) = colourOf((drawable as BitmapDrawable).bitmap)

    /**
     * setup takes the activity through create, start, post-create and resume, and the idle lets
     * the work it posted run.
     */
    private fun <T : android.app.Activity> start(cls: Class<T>): ActivityController<T> =
        Robolectric.buildActivity(cls, Intent(app, cls)).setup().also { idle() }

    /** The drawable the home shows, in its switcher (the host's ViewAnimator keeps its own current child). */
    private fun assertHomeShows(home: MainActivity, width: Int, colour: Int) {
        // The model's drawable must match by width and colour, and that very instance, compared
        // with ===, must sit in one of the switcher's children.
        val shown = app.appModel.mWallPaperDrawable.value!!
        assertEquals(width, shown.intrinsicWidth)
        assertEquals(colour, colourOf(shown))
        assertTrue(home.findViewById<ImageSwitcher>(R.id.home_wallpaper).let { sw ->
            (0 until sw.childCount).any { (sw.getChildAt(it) as ImageView).drawable === shown }
        })
    }

    /**
     * Colours of the switcher children that hold a drawable, in child order.
     */
    private fun previewColours(picker: WallpaperActivity) = picker.findViewById<ImageSwitcher>(R.id.home_wallpaper)
        .let { sw -> (0 until sw.childCount).mapNotNull { (sw.getChildAt(it) as ImageView).drawable?.let(::colourOf) } }

    /** The picker's rows by the title of their wallpaper. */
    private fun rows(picker: WallpaperActivity): Map<String, ImageView> {
        // Only rows laid out on screen are found, and each is matched to its node through its
        // adapter position, so the map keeps the on-screen order.
        val list = picker.findViewById<RecyclerView>(R.id.wallpapers_list)
        val nodes = (list.adapter as NodeAdapter).mData.children
        return (0 until list.childCount).map { list.getChildAt(it) }.associate {
            (nodes[list.getChildAdapterPosition(it)].data as WallpaperData).title to it as ImageView
        }
    }

    /** The colour of a row's frame at its left edge: amber marks the current wallpaper, grey the others. */
    private fun frames(rows: Map<String, ImageView>) = rows.mapValues { (_, row) ->
        Bitmap.createBitmap(row.width, row.height, Bitmap.Config.ARGB_8888).also { row.draw(Canvas(it)) }.getPixel(1, row.height / 2)
    }
    private val marked = 0xFFFFC107.toInt()
    private val unmarked = 0xFF9E9E9E.toInt()

    @Test
    fun pickerListsTheWallpapersAndMarksTheCurrentOne() {
        // This is set before the picker starts, so the picker opens with w0 as the current
        // wallpaper.
        app.appModel.defWallpaper.value = "w0"
        val picker = start(WallpaperActivity::class.java).get()
        val rows = rows(picker)
        assertEquals(listOf("wallpaper_def", "w0", "w1"), rows.keys.toList())
        // each row shows its thumbnail under the frame; only the current one is marked
        rows.forEach { (title, row) -> assertEquals(title, day[title], colourOf(row.background)) }
        assertEquals(mapOf("wallpaper_def" to unmarked, "w0" to marked, "w1" to unmarked), frames(rows))
        // The preview opens on the current wallpaper's day picture.
        assertEquals(day["w0"], previewColours(picker).last())

        // Clicking a row moves the mark to w1 and brings its picture into the preview.
        rows.getValue("w1").performClick()
        idle()
        assertEquals(mapOf("wallpaper_def" to unmarked, "w0" to unmarked, "w1" to marked), frames(rows(picker)))
        assertTrue(day["w1"] in previewColours(picker))
    }

    @Test
    fun choosingAWallpaperSavesItAndTheHomeShowsAndSetsIt() {
        val home = start(MainActivity::class.java)
        // The home goes to the background while the picker is used and is brought back afterwards.
        home.pause().stop()
        val picker = start(WallpaperActivity::class.java)
        rows(picker.get()).getValue("w1").performClick()
        idle()
        picker.get().findViewById<View>(R.id.setup_wallpaper).performClick()
        idle()
        assertTrue(picker.get().isFinishing)
        // The choice is saved under DEF_WALLPAPER in the CarLauncher preferences.
        assertEquals("w1", prefs.getString(LauncherApplication.DEF_WALLPAPER, null))
        // the picker sets the day bitmap at once
        assertEquals(day["w1"], colourOf(systemBitmap!!))

        // Back in front, the home reads the saved name, then shows and sets the day resource.
        home.restart().resume()
        idle()
        assertHomeShows(home.get(), 64, day.getValue("w1"))
        // The home sets the day picture as a resource wallpaper, not as a bitmap.
        assertTrue(wm.hasResourceWallpaper(R.drawable.w1))
        // the same name again is shown but not pushed again
        val pushed = pushes
        app.appModel.defWallpaper.value = "w1"
        idle()
        assertEquals(pushed, pushes)
        assertHomeShows(home.get(), 64, day.getValue("w1"))
    }

    @Test
    fun launcherChooseSetsTheSavedWallpaperExceptTheFirstTime() {
        // Night is on for the first two broadcasts and stays on for the night check after them.
        app.appModel.defWallpaper.value = "w1"
        nightMode(true)
        val choose = Intent("android.intent.LAUNCHER.LauncherChoose").putExtra("msg", app.packageName)
        val before = pushes
        app.sendBroadcast(choose)
        idle()
        // The first matching broadcast sets no wallpaper; it only clears the first-time flag
        // checked next.
        assertEquals(before, pushes)
        assertFalse(prefs.getBoolean("FIRST_CHANGE_WALLPAPER_RECEIVER", true))
        // A broadcast that names another package sets nothing either.
        app.sendBroadcast(Intent(choose).putExtra("msg", "com.example.other"))
        idle()
        assertEquals(before, pushes)

        // night: the skin's own picture
        app.sendBroadcast(choose)
        idle()
        // A width of 32 shows that the skin's night picture was set.
        assertEquals(32, systemBitmap!!.width)
        assertEquals(night["w1"], colourOf(systemBitmap!!))
        // day: the app's
        nightMode(false)
        app.sendBroadcast(choose)
        idle()
        assertTrue(wm.hasResourceWallpaper(R.drawable.w1))
        // at night a picture that the skin lacks is the app's
        app.appModel.defWallpaper.value = "w0_small"
        nightMode(true)
        app.sendBroadcast(choose)
        idle()
        assertTrue(wm.hasResourceWallpaper(R.drawable.w0_small))
    }

    @Test
    fun switchingBetweenDayAndNightShowsAndSetsTheMatchingVersion() {
        app.appModel.defWallpaper.value = "w0"
        val home = start(MainActivity::class.java).get()
        assertHomeShows(home, 64, day.getValue("w0"))
        assertTrue(wm.hasResourceWallpaper(R.drawable.w0))

        // Turning night on swaps both the shown picture and the system one to the 32 px skin
        // version.
        nightMode(true)
        assertHomeShows(home, 32, night.getValue("w0"))
        assertEquals(night["w0"], colourOf(systemBitmap!!))

        val pushed = pushes
        nightMode(false)
        assertHomeShows(home, 64, day.getValue("w0"))
        // Back in day mode the id grows, so the day resource was set again.
        assertTrue(pushes > pushed && wm.hasResourceWallpaper(R.drawable.w0))
    }
}
