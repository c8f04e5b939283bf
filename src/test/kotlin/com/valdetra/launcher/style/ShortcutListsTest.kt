/*
 * Tests the launcher's app-slot lists: the hotseat on page 1 and the dashboard list on page 0.
 * Tests cover filling an empty slot from the picker, starting a filled slot's app, removing an app
 * with a confirm dialog, keeping the saved slots in Settings across a restart, rebuilding a list's
 * view, and redrawing the icons after a skin change. start opens the chosen pager page, and grid
 * lays a RecyclerView out at 600 x 600 so that its rows exist as children. tap and longPress act
 * on a child by index and then idle so that dialogs and reloads have run.
 */
package com.valdetra.launcher.style

import android.content.ComponentName
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.valdetra.launcher.LauncherApplication
import com.valdetra.launcher.MainActivity
import com.valdetra.launcher.R
import com.valdetra.launcher.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystemProperties
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
class ShortcutListsTest {
    private val app = RuntimeEnvironment.getApplication() as LauncherApplication

    private fun idle(ms: Long = 600) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Before
    fun showEveryApp() {
        // the hidden apps are car state that outlives a test; the launcher applies them on its work thread
        app.mainModel.hideApps.value = emptyList()
        // Clock time first, then every non-main looper, so the work thread applies the cleared
        // list before the main looper handles what it posts.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS)
        ShadowLooper.getAllLoopers().filter { it != Looper.getMainLooper() }.forEach { shadowOf(it).idle() }
        idle()
    }

    /** Installed apps with a launcher activity whose title is their label; the launcher reloads. */
    private fun install(vararg apps: Pair<String, String>) {
        for ((pkg, label) in apps) installApp(pkg, label)
        // One broadcast naming the first package is enough for the launcher to reload all
        // installed apps.
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:${apps[0].first}")))
        idle()
    }

    private fun start(page: Int = 1): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME))
            .setup().also {
                idle()
                // No smooth scroll, so there is no page animation to wait for; page 1 is the
                // hotseat's, page 0 the dashboard's.
                it.get().findViewById<ViewPager2>(R.id.viewPager).setCurrentItem(page, false)
                idle()
            }

    /** The grid of a slot list (by its fragment's id) or of a dialog, laid out. */
    private fun grid(root: android.view.View, listId: Int): RecyclerView =
        root.findViewById<RecyclerView>(listId).apply { measure(600, 600); layout(0, 0, 600, 600) }

    private fun hotseat(home: ActivityController<MainActivity>) =
        grid(home.get().findViewById(R.id.hotseat_app_list), R.id.recent_apps_list)

    private fun dashboard(home: ActivityController<MainActivity>) =
        grid(home.get().findViewById(R.id.nagative_app_list), R.id.recent_apps_list)

    /**
     * Only laid-out children are read, so the titles are those of the slots on screen.
     */
    private fun titles(list: RecyclerView) =
        (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.app_title).text.toString() }

    private fun dialog(home: ActivityController<MainActivity>, tag: String) =
        home.get().supportFragmentManager.findFragmentByTag(tag) as DialogFragment?

    private fun tap(list: RecyclerView, position: Int) {
        // position is an index among the laid-out children.
        list.getChildAt(position).performClick()
        idle()
    }

    private fun longPress(list: RecyclerView, position: Int) {
        list.getChildAt(position).performLongClick()
        idle()
    }

    /**
     * Installed apps have an activity named after the package with ".Main".
     */
    private fun component(pkg: String) = ComponentName(pkg, "$pkg.Main")
    /**
     * An empty slot is saved as this NULL component.
     */
    private val empty = ComponentName("NULL", "NULL")

    @Test
    fun aTapOnAnEmptySlotPicksFromAllAppsInFiveColumnsAndTheAppFillsTheSlotAndIsSaved() {
        install("com.example.maps" to "Maps", "com.example.weather" to "Weather")
        val home = start()
        // none of the six default apps is installed: three free slots in three columns
        val hotseat = hotseat(home)
        // The hotseat grid has 3 columns and the picker has 5.
        assertEquals(3, (hotseat.layoutManager as GridLayoutManager).spanCount)
        assertEquals(listOf("Add", "Add", "Add"), titles(hotseat))

        tap(hotseat, 1)
        val picker = grid(dialog(home, "Selection")!!.requireView(), R.id.all_apps_list)
        assertEquals(5, (picker.layoutManager as GridLayoutManager).spanCount)
        val names = (0 until picker.childCount).map { picker.getChildAt(it).findViewById<TextView>(R.id.app_name).text.toString() }
        assertEquals(setOf("Maps", "Weather"), names.toSet())
        // Picker order is not checked (the names are compared as a set), so the row is found by
        // its name.
        tap(picker, names.indexOf("Weather"))

        assertNull(dialog(home, "Selection"))
        assertEquals(listOf("Add", "Weather", "Add"), titles(hotseat(home)))
        // The saved list keeps slot positions: only index 1 changes and the empties stay in place.
        assertEquals(listOf(empty, component("com.example.weather"), empty), Settings(app).commonApps)
    }

    @Test
    fun aTapOnAFilledSlotStartsItsApp() {
        // a default of the dashboard: the media app
        install("com.valdetra.media" to "Media")
        val home = start(page = 0)
        val dashboard = dashboard(home)
        assertEquals(4, (dashboard.layoutManager as GridLayoutManager).spanCount)
        // Drains launches made during start, so the next started activity is the tap's.
        generateSequence { shadowOf(app).nextStartedActivity }.toList()

        tap(dashboard, 0)
        assertEquals(component("com.valdetra.media"), shadowOf(app).nextStartedActivity.component)
    }

    @Test
    fun aLongPressOnAFilledSlotAsksThenEmptiesTheSlotAndSavesIt() {
        // the dashboard's defaults are media and gallery; only gallery is installed
        install("com.valdetra.gallery" to "Gallery")
        val home = start(page = 0)
        val gallery = dashboard(home).getChildAt(0).findViewById<ImageView>(R.id.app_icon).drawable
        // Three slots are shown with gallery first; the saved list at the end has four entries,
        // the first being the media app, which is not installed and not shown.
        assertEquals(3, dashboard(home).childCount)

        longPress(dashboard(home), 0)
        // Cancel leaves the slot as it was: the same drawable instance stays on the icon.
        dialog(home, "Confirm")!!.requireView().findViewById<TextView>(R.id.confirm_cancel_btn).performClick()
        idle()
        assertNull(dialog(home, "Confirm"))
        assertEquals(gallery, dashboard(home).getChildAt(0).findViewById<ImageView>(R.id.app_icon).drawable)

        longPress(dashboard(home), 0)
        val confirm = dialog(home, "Confirm")!!.requireView()
        assertEquals("Remove this app?", confirm.findViewById<TextView>(R.id.confirm_msg_tv).text.toString())
        confirm.findViewById<TextView>(R.id.confirm_ok_btn).performClick()
        idle()
        // three add icons (64 px)
        val icons = (0 until 3).map { dashboard(home).getChildAt(it).findViewById<ImageView>(R.id.app_icon).drawable.intrinsicWidth }
        // At mdpi the add icon is 64 px wide.
        assertEquals(List(3) { 64 }, icons)
        // the gallery's own slot is emptied, not the slot of the media app that is not installed
        assertEquals(listOf(ComponentName("com.valdetra.media", "com.valdetra.media.MainAct"), empty, empty, empty),
            Settings(app).commonApps1)
    }

    @Test
    fun aSlotListWhoseViewIsMadeAgainShowsEachSlotOnce() {
        for ((page, id) in listOf(1 to R.id.hotseat_app_list, 0 to R.id.nagative_app_list)) {
            val home = start(page)
            // Finds the fragment that owns the container view.
            val list = FragmentManager.findFragment<Fragment>(home.get().findViewById(id))
            fun slots() = list.requireView().findViewById<RecyclerView>(R.id.recent_apps_list).adapter!!.itemCount
            val before = slots()
            // the screen that holds the list makes its view again, and the list with it
            val screen = list.requireParentFragment()
            // Detach then attach destroys and rebuilds the screen's view and the list's with it;
            // the slot count must be the same, with no slot added twice.
            screen.parentFragmentManager.beginTransaction().detach(screen).commitNow()
            screen.parentFragmentManager.beginTransaction().attach(screen).commitNow()
            idle()
            assertEquals(before, slots())
        }
    }

    @Test
    fun theSlotsComeBackAfterARestart() {
        // two of the hotseat's six defaults are installed; the first of the six is not
        install("com.valdetra.carlink" to "CarLink", "com.valdetra.eq" to "EQ")
        val first = start()
        // Five slots are shown here; the two installed defaults come first and the rest are add
        // slots.
        assertEquals(listOf("CarLink", "EQ", "Add", "Add", "Add"), titles(hotseat(first)))
        longPress(hotseat(first), 0)
        dialog(first, "Confirm")!!.requireView().findViewById<TextView>(R.id.confirm_ok_btn).performClick()
        idle()
        // Destroying and starting again rebuilds the hotseat from the saved slots alone.
        first.pause().stop().destroy()

        // the kept app comes back, the removed one stays out
        val next = start()
        assertEquals(listOf("Add", "EQ", "Add", "Add", "Add"), titles(hotseat(next)))
    }

    @Test
    fun aSkinChangeRedrawsTheIcons() {
        val home = start()
        // the skin is copied and loaded on an IO thread
        var waited = 0
        // Up to 500 rounds of 10 ms of looper time and 10 ms of real sleep while the IO thread
        // copies and loads the skin.
        while (!app.appModel.skinReady.value && waited++ < 500) {
            idle(10)
            Thread.sleep(10)
        }
        fun iconWidths() = hotseat(home).let { list ->
            (0 until list.childCount).map { list.getChildAt(it).findViewById<ImageView>(R.id.app_icon).drawable.intrinsicWidth }
        }
        assertEquals(listOf(64, 64, 64), iconWidths())

        // night: the add icon of the skin
        ShadowSystemProperties.override("persist.syu.thememode", "1")
        app.onConfigurationChanged(Configuration(app.resources.configuration))
        idle()
        assertEquals(listOf(32, 32, 32), iconWidths())

        // Back to mode 0 brings the default 64 px add icon back.
        ShadowSystemProperties.override("persist.syu.thememode", "0")
        app.onConfigurationChanged(Configuration(app.resources.configuration))
        idle()
        assertEquals(listOf(64, 64, 64), iconWidths())
    }
}
