/*
 * Tests the PiP area beside the media card: the car-speed screen with its lane animation, the
 * saved choice between that screen and an embedded app window, the list of PiP apps with its add
 * and remove flows, apps started on the embedded display, and the relaunch of the default app.
 * Tests write the saved list and preferences before start, then reach the area through main_card's
 * child fragment pip_content. Lists are driven by laying RecyclerViews out by hand and tapping
 * their rows. Started activities are drained from the shadow application, so each check sees only
 * the launches since the last drain.
 */
package com.valdetra.launcher.style

import android.app.ActivityManager
import android.app.ActivityOptions
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.drawable.LevelListDrawable
import android.net.Uri
import android.os.Looper
import android.view.Display
import android.view.SurfaceView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.valdetra.embed.TaskView
import com.valdetra.launcher.LauncherApplication
import com.valdetra.launcher.MainActivity
import com.valdetra.launcher.R
import com.valdetra.launcher.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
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
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystemProperties
import java.util.concurrent.TimeUnit

/** The host's part: the compositor gives the task view its surface (also the start command's). */
fun createSurface(taskView: TaskView) {
    // TaskView is used here as a SurfaceView, and the shadow's fake holder stands in for the
    // surface.
    val holder = shadowOf(taskView as SurfaceView).fakeSurfaceHolder
    // Iterates over a copy of the callbacks, so a callback that changes the holder's list does not
    // disturb the loop.
    holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
class PipAreaTest {
    private val app = RuntimeEnvironment.getApplication() as LauncherApplication
    private val nav = ComponentName("com.example.nav", "com.example.nav.Main")
    private val music = ComponentName("com.example.music", "com.example.music.Main")
    /**
     * Not an installed app: the tile that opens the speed screen, titled "Car speed" in the lists
     * below.
     */
    private val carSpeed = ComponentName("carSpeed", "carSpeed")
    private val add = ComponentName("NULL", "NULL")

    @Before
    fun installApps() {
        // The overlay flag is held outside the activity, so it is reset before each test.
        StyleModel.pipOverlayShowing.value = false
        installApp(nav.packageName, "Nav")
        installApp(music.packageName, "Music")
        // settings is in LauncherConstant.pipfilter: never a PiP app
        installApp("com.android.settings", "Settings")
        // One PACKAGE_ADDED broadcast makes the launcher reload, and the tests then find all three
        // installed apps.
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.nav")))
        idle()
    }

    private fun idle(ms: Long = 600) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun start(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME))
            .setup().also { idle() }

    private fun ActivityController<MainActivity>.finish() {
        pause().stop().destroy()
        idle()
    }

    /**
     * The saved order gives the tile order: Car speed, Nav, Music, Add.
     */
    private fun savePipApps() = Settings(app).setComponentNames(Settings.KEY_EMBEDDED_APPS_NAME, listOf(carSpeed, nav, music, add))

    /** The saved PiP list and a saved choice of the embedded window with nav as its app. */
    private fun saveEmbeddedNav() {
        savePipApps()
        // false here stands for the embedded window as the saved choice, and the AppCard entries
        // make nav its app.
        app.getSharedPreferences("CarLauncher", Context.MODE_PRIVATE).edit().putBoolean("WINDOW_SELECT_STYLE", false).commit()
        app.getSharedPreferences("AppCard", Context.MODE_PRIVATE).edit()
            .putString("embedded_app", nav.packageName).putString("embedded_class", nav.className).commit()
    }

    private val ActivityController<MainActivity>.pip
        get() = get().supportFragmentManager.findFragmentById(R.id.main_card)!!
            .childFragmentManager.findFragmentById(R.id.pip_content) as StyleWindowModeChange

    private fun StyleWindowModeChange.shown(): Fragment? = currentShowFragment(childFragmentManager, R.id.replace_content)

    /** The rows after a layout (a hidden list is not laid out) and its item animations. */
    private fun RecyclerView.rows(): List<View> {
        // Two passes: rows bound in the first layout and the item animations started during the
        // idle are settled by the second.
        repeat(2) {
            // 800 px wide exactly and at most 600 px tall; only rows that fit become children.
            measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.AT_MOST))
            layout(0, 0, 800, measuredHeight)
            idle()
        }
        return (0 until childCount).map { getChildAt(it) }
    }

    private fun StyleWindowModeChange.tiles() = requireView().findViewById<RecyclerView>(R.id.pip_apps_list).rows()

    private fun List<View>.titles() = map { it.findViewById<TextView>(R.id.app_title).text.toString() }

    private fun StyleWindowModeChange.tile(title: String) = tiles().first { it.findViewById<TextView>(R.id.app_title).text == title }

    private fun savedPipApps() = Settings(app).getComponentNames(Settings.KEY_EMBEDDED_APPS_NAME)

    /** The activities started since the last call, with their launch options. */
    private fun launches() = generateSequence { shadowOf(app).nextStartedActivityForResult }.toList()

    private fun displayOf(launch: org.robolectric.shadows.ShadowActivity.IntentForResult) =
        launch.options?.let { ActivityOptions.fromBundle(it).launchDisplayId } ?: Display.INVALID_DISPLAY

    private fun ActivityController<MainActivity>.openOverlay() {
        get().findViewById<View>(R.id.pip_apps_button).performClick()
        idle()
    }

    private val ActivityController<MainActivity>.overlay get() = pip.requireView().findViewById<View>(R.id.apps_list_layout)

    private fun StyleCarSpeed.lane() = requireView().findViewById<ImageView>(R.id.car_speed_lane)

    /** The skin loads on another thread; the lane's drawable comes with it. */
    private fun awaitLane(speed: StyleCarSpeed) {
        // Up to 200 rounds of 20 ms of real sleep for the skin thread, plus 50 ms of looper time
        // for the posts it makes.
        repeat(200) {
            if (speed.lane().drawable is LevelListDrawable) return
            Thread.sleep(20)
            idle(50)
        }
        throw AssertionError("no lane animation")
    }

    /** The lane's level steps in 5 ticks (50 ms each), around the 21 levels. */
    private fun StyleCarSpeed.laneStepsIn5Ticks(): Int {
        val before = lane().drawable.level
        repeat(5) { idle(50) }
        // Adding 21 before the modulo handles the wrap: level 19 before and 3 after gives (3 - 19
        // + 21) % 21 = 5; more than 20 steps would wrap unseen.
        return (lane().drawable.level - before + 21) % 21
    }

    @Test
    fun theAreaShowsTheCarSpeedWithItsUnitAndALaneThatRunsWithTheSpeed() {
        val home = start()
        val speed = home.pip.shown() as StyleCarSpeed
        awaitLane(speed)
        fun text(id: Int) = speed.requireView().findViewById<TextView>(id).text.toString()

        app.mTripManager.setSpeed(60)
        assertEquals("60", text(R.id.auto_car_speed))
        assertEquals("km/h", text(R.id.auto_car_unit))
        // At speed 60 the lane steps 5 levels in 5 ticks, one per 50 ms tick; at 150 it steps 15,
        // three per tick.
        assertEquals(5, speed.laneStepsIn5Ticks())
        app.mTripManager.setSpeed(150)
        assertEquals(15, speed.laneStepsIn5Ticks())
        app.mTripManager.setUnit(1)
        assertEquals("mi/h", text(R.id.auto_car_unit))
        app.mTripManager.setSpeed(0)
        assertEquals("0", text(R.id.auto_car_speed))
        // After speed 0 one more tick lets the lane stop, so the next 5 ticks show no step.
        idle(50)
        assertEquals(0, speed.laneStepsIn5Ticks())
    }

    @Test
    fun theSpeedAndTheLaneRateFollowASpeedThatComesBack() {
        val home = start()
        val speed = home.pip.shown() as StyleCarSpeed
        awaitLane(speed)
        app.mTripManager.setSpeed(60)
        app.mTripManager.setSpeed(150)
        // After the speed rises and falls back, text and lane rate follow the latest value, 60,
        // and give 5 steps again.
        app.mTripManager.setSpeed(60)
        assertEquals("60", speed.requireView().findViewById<TextView>(R.id.auto_car_speed).text.toString())
        assertEquals(5, speed.laneStepsIn5Ticks())
    }

    @Test
    fun theChoiceBetweenSpeedAndAppIsSavedAndRestored() {
        savePipApps()
        var home = start()
        assertTrue(home.pip.shown() is StyleCarSpeed)
        home.openOverlay()
        home.pip.tile("Music").performClick()
        idle()
        assertTrue(home.pip.shown() is StyleEmbeddedWindow)
        // Finishing and restarting shows that the choice is saved: the new activity opens on the
        // embedded window.
        home.finish()

        home = start()
        assertTrue(home.pip.shown() is StyleEmbeddedWindow)
        home.openOverlay()
        home.pip.tile("Car speed").performClick()
        idle()
        assertTrue(home.pip.shown() is StyleCarSpeed)
        home.finish()

        // The third start restores the speed screen picked last.
        assertTrue(start().pip.shown() is StyleCarSpeed)
    }

    @Test
    fun aTapOnAnAppTileShowsTheEmbeddedWindowAndStartsTheAppOnItsDisplay() {
        savePipApps()
        val home = start()
        home.openOverlay()
        // Launches from start are thrown away, so only the tile's launches are checked.
        shadowOf(app).clearNextStartedActivities()
        home.pip.tile("Nav").performClick()
        // A short wait: the window and its task view exist, but nothing is shown until
        // createSurface supplies the surface.
        idle(10)
        val window = home.pip.shown() as StyleEmbeddedWindow
        val taskView = window.embeddedTaskView!!
        createSurface(taskView)
        idle()

        val display = taskView.displayId
        assertNotEquals(Display.INVALID_DISPLAY, display)
        // The task view has its own display, neither invalid nor the default screen.
        assertNotEquals(Display.DEFAULT_DISPLAY, display)
        val started = launches()
        assertTrue(started.isNotEmpty())
        started.forEach {
            assertEquals(nav, it.intent.component)
            assertEquals(display, displayOf(it))
        }
        // The tapped app becomes the window's default app and class.
        assertEquals(nav.packageName, window.defLaunchApp())
        assertEquals(nav.className, window.defClazz())
    }

    @Test
    fun theAddTileOffersThePipAppsAndTheChosenOneJoinsTheListAndIsSaved() {
        val home = start()
        home.openOverlay()
        // With no saved list the tiles are just the speed tile and the add tile.
        assertEquals(listOf("Car speed", "Add"), home.pip.tiles().titles())
        // the add tile ("NULL") shows the skinnable empty icon
        val addIcon = home.pip.tile("Add").findViewById<ImageView>(R.id.app_icon).drawable
        assertEquals(R.drawable.icon_style_empty, shadowOf(addIcon).createdFromResId)

        home.pip.tile("Add").performClick()
        idle()
        val picker = home.get().supportFragmentManager.findFragmentByTag("Selection") as AppSelectionDialog
        // The picker opens in embedded mode and lists Music and Nav but not the installed Settings
        // app.
        assertTrue(picker.embedded)
        val apps = picker.requireView().findViewById<RecyclerView>(R.id.all_apps_list).rows()
        assertEquals(setOf("Music", "Nav"), apps.map { it.findViewById<TextView>(R.id.app_name).text.toString() }.toSet())
        apps.first { it.findViewById<TextView>(R.id.app_name).text == "Music" }.performClick()
        idle()

        assertNull(home.get().supportFragmentManager.findFragmentByTag("Selection"))
        // The chosen app goes in before the add tile, and the saved list keeps the same order.
        assertEquals(listOf("Car speed", "Music", "Add"), home.pip.tiles().titles())
        assertEquals(listOf(carSpeed, music, add), savedPipApps())
        // the add tile leaves the list open
        assertTrue(home.overlay.isShown)
    }

    @Test
    fun fourSavedAppsFillTheListWithoutAnAddTile() {
        val maps = ComponentName("com.example.maps", "com.example.maps.Main")
        val radio = ComponentName("com.example.radio", "com.example.radio.Main")
        installApp(maps.packageName, "Maps")
        installApp(radio.packageName, "Radio")
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.maps")))
        idle()
        // Four apps besides the speed tile fill the list, so no add tile is shown.
        Settings(app).setComponentNames(Settings.KEY_EMBEDDED_APPS_NAME, listOf(carSpeed, nav, music, maps, radio))
        assertEquals(listOf("Car speed", "Nav", "Music", "Maps", "Radio"), start().pip.tiles().titles())
    }

    @Test
    fun aLongPressOnAnAppOtherThanTheDefaultAsksAndRemovesIt() {
        saveEmbeddedNav()
        val home = start()
        assertEquals(listOf("Car speed", "Nav", "Music", "Add"), home.pip.tiles().titles())

        // Nav is the saved default of the window, so a long press on it opens no confirm dialog.
        home.pip.tile("Nav").performLongClick()
        idle()
        assertNull(home.get().supportFragmentManager.findFragmentByTag("Confirm"))

        home.pip.tile("Music").performLongClick()
        idle()
        val confirm = home.get().supportFragmentManager.findFragmentByTag("Confirm") as ConfirmDialog
        // Confirming removes Music from the tiles and from the saved list; the add tile stays.
        confirm.requireView().findViewById<View>(R.id.confirm_ok_btn).performClick()
        idle()
        assertEquals(listOf("Car speed", "Nav", "Add"), home.pip.tiles().titles())
        assertEquals(listOf(carSpeed, nav, add), savedPipApps())
    }

    @Test
    fun thePipAppsButtonOpensTheListAndATapOnItOrATileHidesIt() {
        val home = start()
        assertFalse(home.overlay.isShown)
        home.openOverlay()
        assertTrue(home.overlay.isShown)
        // A tap on the list's own background hides it, as does a tap on a tile below.
        home.overlay.performClick()
        idle()
        assertFalse(home.overlay.isShown)

        home.openOverlay()
        assertTrue(home.overlay.isShown)
        home.pip.tile("Car speed").performClick()
        idle()
        assertFalse(home.overlay.isShown)

        // the list shows as soon as it starts to fade in
        ShadowChoreographer.setPaused(true) // frames wait for the clock
        home.get().findViewById<View>(R.id.pip_apps_button).performClick()
        // With frames paused the fade-in cannot finish within 20 ms, yet the list already counts
        // as shown.
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
        assertTrue(home.overlay.isShown)
        idle()
    }

    @Test
    fun withTouchPassThroughOffATapOnTheWindowOpensTheAppFullScreen() {
        // The property switches off touch pass-through, so the window does not handle touch and a
        // tap opens nav full screen.
        ShadowSystemProperties.override("persist.launcher.embedded_notouch", "true")
        saveEmbeddedNav()
        val home = start()
        val window = home.pip.shown() as StyleEmbeddedWindow
        assertFalse(window.isHandleTouch)
        shadowOf(app).clearNextStartedActivities()
        window.requireView().performClick()
        val started = launches().single()
        assertEquals(nav, started.intent.component)
        // A single launch with no display option: it goes to the normal screen, not the embedded
        // display.
        assertEquals(Display.INVALID_DISPLAY, displayOf(started))
    }

    @Test
    fun theKeepAliveRelaunchesTheDefaultAppWhenAnotherTaskTookItsDisplay() {
        saveEmbeddedNav()
        val home = start()
        val taskView = (home.pip.shown() as StyleEmbeddedWindow).embeddedTaskView!!
        createSurface(taskView)
        idle()
        val display = taskView.displayId
        // A fake running task whose base activity is the given component, placed on the embedded
        // display.
        fun task(component: ComponentName) = ActivityManager.RunningTaskInfo().apply {
            baseActivity = component
            displayId = display
        }
        val activityManager = shadowOf(app.getSystemService(ActivityManager::class.java))

        activityManager.setTasks(listOf(task(music)))
        // Throws away the launches made so far, so only those from the 10 s of clock below are
        // checked.
        launches()
        idle(10_000)
        // With only music on its display, nav is started again on that same display.
        val started = launches()
        assertTrue(started.isNotEmpty())
        started.forEach {
            assertEquals(nav, it.intent.component)
            assertEquals(display, displayOf(it))
        }

        // With nav still on the display, 10 s pass with no launch.
        activityManager.setTasks(listOf(task(nav), task(music)))
        launches()
        idle(10_000)
        assertEquals(emptyList<Any>(), launches())
    }
}
