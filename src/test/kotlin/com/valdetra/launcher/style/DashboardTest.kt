/*
 * Robolectric tests of the home's dashboard page: trip figures and units, the compass dial, the
 * speed-driven road animation, volume, Bluetooth, the digit-image clock and the receivers the page
 * registers. Each test opens MainActivity as the home, switches its ViewPager2 to page 0 and idles
 * past the trip listener's 1500 ms wait. It then feeds values through the trip manager, the sound
 * and Bluetooth models or broadcasts. The animation and clock tests pause the shadow Choreographer
 * so that frames advance only with the looper clock. The clock tests change the default time zone
 * and restore it in finally.
 */
package com.valdetra.launcher.style

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.valdetra.launcher.LauncherApplication
import com.valdetra.launcher.MainActivity
import com.valdetra.launcher.R
import com.valdetra.launcher.ShadowDrawableWallpaperManager
import com.valdetra.launcher.WallpaperActivity
import com.valdetra.launcher.views.TimeView
import com.valdetra.manger.AutoManager
import com.valdetra.manger.module.bt.BluetoothModel
import com.valdetra.manger.module.sound.SoundModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import java.util.Calendar
import java.util.SimpleTimeZone
import java.util.TimeZone
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi", shadows = [ShadowDrawableWallpaperManager::class])
class DashboardTest {
    private val app = RuntimeEnvironment.getApplication() as LauncherApplication
    /**
     * A getter, so each use reads the trip manager of the current application.
     */
    private val trip get() = app.mTripManager

    private fun idle(ms: Long = 600) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The home screen swiped to the dashboard, with the trip listener attached (1500 ms). */
    private fun dashboard(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup().also {
            idle()
            // Page 0 is the dashboard, and false switches to it without the scroll animation. The
            // 2000 ms idle outlasts the trip listener's 1500 ms wait.
            it.get().findViewById<ViewPager2>(R.id.viewPager).setCurrentItem(0, false)
            idle(2000)
        }

    /** The road animation, once its frames have loaded off the main thread. */
    private fun road(home: ActivityController<MainActivity>): ImageView =
        home.get().findViewById<ImageView>(R.id.style_driving_animation).also { road ->
            for (i in 0 until 100) {
                if (road.drawable != null) break
                Thread.sleep(20)
                idle(20)
            }
        }

    private fun ActivityController<MainActivity>.text(id: Int) = get().findViewById<TextView>(id).text.toString()

    private fun startedIntents() = generateSequence { shadowOf(app).nextStartedActivity }.toList()

    @Test
    fun tripDataShowsInKilometresOrMiles() {
        val home = dashboard()
        trip.setSpeed(0)
        trip.setMileage(12.345f)
        trip.setTotalMileage(1024.5f)
        trip.setAltitude(88.0)
        // 5 400 000 ms is 90 minutes, shown below as 01 hours and 30 minutes.
        trip.setDuration(5_400_000L)
        // Unit 0 gives the km labels and unit 1 the mi ones, as the asserts show.
        trip.setUnit(0)
        idle()
        assertEquals("0", home.text(R.id.speed_value))
        assertEquals("km/h", home.text(R.id.style_negative_speed_unit))
        // Trip, total and altitude figures are shown with two decimals.
        assertEquals("12.35", home.text(R.id.style_negative_mileage))
        assertEquals("km", home.text(R.id.style_negative_mileage_unit))
        assertEquals("1024.50", home.text(R.id.auto_negative_total_mileage))
        assertEquals("km", home.text(R.id.auto_negative_total_mileage_unit))
        assertEquals("88.00", home.text(R.id.auto_negative_altitude))
        assertEquals("km", home.text(R.id.auto_negative_altitude_unit))
        assertEquals("01", home.text(R.id.style_negative_mileage_duration))
        assertEquals("30", home.text(R.id.style_negative_mileage_duration_min))

        // Switching the unit relabels speed, trip, total and altitude together.
        trip.setUnit(1)
        trip.setSpeed(55)
        idle()
        assertEquals("55", home.text(R.id.speed_value))
        assertEquals("mi/h", home.text(R.id.style_negative_speed_unit))
        for (id in listOf(R.id.style_negative_mileage_unit, R.id.auto_negative_total_mileage_unit, R.id.auto_negative_altitude_unit)) {
            assertEquals("mi", home.text(id))
        }
        trip.setSpeed(0)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the dial is drawn
    fun compassDialTurnsToTheBearingAndTheHeadingNameShows() {
        val home = dashboard()
        val compass = home.get().findViewById<View>(R.id.style_compass)
        // Draws the compass view into a bitmap and reads a pixel two in from its bottom-left
        // corner. The square dial covers that corner only when it is square to the axes.
        fun corner(): Int = Bitmap.createBitmap(compass.width, compass.height, Bitmap.Config.ARGB_8888)
            .also { compass.draw(Canvas(it)) }.getPixel(2, compass.height - 2)

        trip.setBearing(0)
        idle()
        // When the dial is not turned, its colour fills the corner.
        assertEquals(Color.rgb(0x26, 0x38, 0x59), corner())
        assertEquals("0°\nN", home.text(R.id.compass_bearing_title))

        // turned by 45° the square dial leaves its corners empty
        trip.setBearing(45)
        idle()
        assertEquals(Color.TRANSPARENT, corner())
        assertEquals("45°\nNE", home.text(R.id.compass_bearing_title))

        // -90 is named and shown as 270°, so the heading is reduced into 0..359. At that bearing
        // the dial is square to the axes again and fills the corner.
        trip.setBearing(-90)
        idle()
        assertEquals(Color.rgb(0x26, 0x38, 0x59), corner())
        assertEquals("270°\nW", home.text(R.id.compass_bearing_title))
        trip.setBearing(350)
        idle()
        // 350 is nearer N than NW, so the name is N.
        assertEquals("350°\nN", home.text(R.id.compass_bearing_title))
    }

    @Test
    fun roadAnimationRunsAtARateThatFollowsTheSpeedAndStopsWhenTheCarStands() {
        trip.setSpeed(0)
        val home = dashboard()
        ShadowChoreographer.setPaused(true) // frames wait for the clock, so a redraw doesn't move it
        val road = road(home)
        // The drawable's level marks which road frame is shown; it is tracked here to measure each
        // tick's advance.
        var level = road.drawable.level
        // the frames advanced in each 40 ms tick, 23 levels round
        fun steps(ticks: Int) = (0 until ticks).map {
            idle(40)
            val now = road.drawable.level
            ((now - level + 23) % 23).also { level = now }
        }
        assertEquals(listOf(0, 0), steps(2))

        trip.setSpeed(40)
        // The first tick after the change is dropped; after it the road advances 2 levels a tick
        // at a speed of 40.
        assertEquals(listOf(2, 2, 2), steps(4).drop(1))
        // the step eases one a tick to the new speed's, and back
        trip.setSpeed(120)
        // From 2 at a speed of 40, the step rises to 3 and then 4 at 120 and holds there. Back at
        // 40 it falls to 3 and then 2.
        assertEquals(listOf(3, 4, 4), steps(3))
        trip.setSpeed(40)
        assertEquals(listOf(3, 2, 2), steps(3))
        assertEquals("40", home.text(R.id.speed_value))

        trip.setSpeed(0)
        // One tick is let pass while the step eases down, and after it the road must stand still.
        steps(1)
        assertEquals(listOf(0, 0), steps(2))
    }

    @Test
    fun leavingTheDashboardStopsTheRoadAndTheTripUpdatesUntilItIsBack() {
        trip.setSpeed(0)
        val home = dashboard()
        val road = road(home)
        trip.setSpeed(40)
        idle(100)
        // Reads the level, idles 200 ms and reports whether the level changed.
        fun moves(): Boolean = road.drawable.level.let { idle(200); it != road.drawable.level }
        assertTrue(moves())
        home.pause()
        assertFalse(moves())
        home.resume()
        // The 2000 ms idle outlasts the listener's 1500 ms wait before the road is expected to run
        // again.
        idle(2000)
        assertTrue(moves())
        // closed within the 1500 ms that the trip listener waits, nothing comes back to it
        home.pause().resume().pause().stop().destroy()
        idle(2000)
        // Nothing is asserted here; the test passes if a trip update after destruction throws
        // nothing.
        trip.setMileage(1f)
        idle()
    }

    @Test
    fun aClosedHomeLeavesNoReceiverForTheWallpaperOrTheClock() {
        val home = dashboard()
        fun receivers(action: String) = shadowOf(app).registeredReceivers.count { it.intentFilter.hasAction(action) }
        // While the home is open, exactly one receiver listens for wallpaper changes and at least
        // one for clock ticks.
        assertEquals(1, receivers(Intent.ACTION_WALLPAPER_CHANGED))
        assertTrue(receivers(Intent.ACTION_TIME_TICK) > 0)
        home.pause().stop().destroy()
        idle()
        assertEquals(0, receivers(Intent.ACTION_WALLPAPER_CHANGED))
        assertEquals(0, receivers(Intent.ACTION_TIME_TICK))
    }

    @Test
    fun volumeShowsTwoDigitsRedAtZeroOrMutedAndATapAsksForTheVolumeBar() {
        // This instance is set before the home starts and the page follows it, so the values are
        // shared across SoundModel instances.
        val sound = SoundModel()
        sound.isMute().value = false
        sound.mCurrentVol.value = 7
        val home = dashboard()
        val vol = home.get().findViewById<TextView>(R.id.style_negative_vol)
        assertEquals("07", vol.text.toString())
        assertEquals(Color.WHITE, vol.currentTextColor)

        // No idle is needed, since the text and its colour follow the model at once.
        sound.mCurrentVol.value = 0
        assertEquals("00", vol.text.toString())
        assertEquals(Color.RED, vol.currentTextColor)

        sound.mCurrentVol.value = 25
        // When muted, the volume shows 00 in red whatever the stored value. Unmuting brings back
        // 25 in white.
        sound.isMute().value = true
        assertEquals("00", vol.text.toString())
        assertEquals(Color.RED, vol.currentTextColor)
        sound.isMute().value = false
        assertEquals("25", vol.text.toString())
        assertEquals(Color.WHITE, vol.currentTextColor)

        home.get().findViewById<View>(R.id.style_negative_vol_layout).performClick()
        // The tap sends a command through AutoManager, and its last recorded command is checked.
        assertEquals("volBarUi(true)", AutoManager.requestInstance().commands.last())
    }

    @Test
    fun bluetoothIconShowsConnectedOrNot() {
        val bt = BluetoothModel()
        bt.bluetoothState.value = 0
        val home = dashboard()
        val icon = home.get().findViewById<ImageView>(R.id.style_negative_bt_status)
        // The icon is identified by the resource it was created from.
        fun shown() = shadowOf(icon.drawable).createdFromResId
        for ((state, res) in listOf(2 to R.drawable.style_negative_bt_p, 1 to R.drawable.style_negative_bt_n,
            4 to R.drawable.style_negative_bt_p, 6 to R.drawable.style_negative_bt_n, 0 to R.drawable.style_negative_bt_n)) {
            bt.bluetoothState.value = state
            assertEquals("state $state", res, shown())
        }
    }

    @Test
    fun longPressOpensTheWallpaperPicker() {
        val home = dashboard()
        startedIntents()
        // The long press goes to the NegativeScreen fragment's root view.
        home.get().supportFragmentManager.fragments.first { it is NegativeScreen }.requireView().performLongClick()
        idle()
        assertEquals(WallpaperActivity::class.java.name, startedIntents().single().component!!.className)
    }

    @Test
    fun clockShowsTheTimeAsDigitImagesTurnsThemOnTicksAndChangesAndATapOpensDateSettings() {
        val zone = TimeZone.getDefault()
        // This forces 24-hour display; the previous time zone is restored in finally.
        Settings.System.putString(app.contentResolver, Settings.System.TIME_12_24, "24")
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+00:00"))
            val home = dashboard()
            val clock = home.get().findViewById<TimeView>(R.id.time_view)
            ShadowChoreographer.setPaused(true) // frames wait for the clock, so the turn can be seen
            assertTrue(clock.isShown)
            // Maps each time_N drawable id to N; time_10 is the separator that now() puts between
            // hours and minutes.
            val digits = (0..10).associateBy { app.resources.getIdentifier("time_$it", "drawable", app.packageName) }
            fun images() = (0 until clock.childCount).map { digits[shadowOf((clock.getChildAt(it) as ImageView).drawable).createdFromResId] }
            fun now() = Calendar.getInstance().let {
                val h = it.get(Calendar.HOUR_OF_DAY)
                val m = it.get(Calendar.MINUTE)
                // For example, 09:47 gives [0, 9, 10, 4, 7].
                listOf(h / 10, h % 10, 10, m / 10, m % 10)
            }
            fun assertShowsNow(before: List<Int>) {
                val shown = images()
                // The expected digits or the current ones are both accepted, so a minute passing
                // during the test does not fail it.
                assertTrue("$shown", shown == before || shown == now())
            }
            assertShowsNow(now())

            // Each zone differs from the one before by a shift that is not a whole number of days,
            // so at least one digit changes. For example, 10:07 in GMT becomes 15:37 at +05:30,
            // which changes index 1 from 0 to 5.
            for ((action, offset) in listOf(Intent.ACTION_TIME_TICK to "GMT+05:30", Intent.ACTION_TIME_CHANGED to "GMT-03:15",
                Intent.ACTION_TIMEZONE_CHANGED to "GMT+11:45")) {
                val old = images()
                TimeZone.setDefault(TimeZone.getTimeZone(offset))
                val expected = now()
                app.sendBroadcast(Intent(action))
                // About 192 ms in, the turn is under way.
                repeat(12) { idle(16) } // frame by frame
                // a changed digit turns about the X axis and shows its new image when the turn ends
                val changed = (0..4).first { old[it] != expected[it] }
                val turning = clock.getChildAt(changed)
                assertTrue(action, turning.rotationX > 0f && turning.rotationX < 360f)
                assertEquals(old[changed], images()[changed])
                // After another 600 ms the turn is over, and the new image shows.
                idle(600)
                assertShowsNow(expected)
            }

            startedIntents()
            // A tap on the clock starts the system date settings.
            clock.performClick()
            assertEquals(Settings.ACTION_DATE_SETTINGS, startedIntents().single().action)
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun inTwelveHourModeNoonShowsTwelve() {
        val zone = TimeZone.getDefault()
        Settings.System.putString(app.contentResolver, Settings.System.TIME_12_24, "12")
        try {
            // a zone where it is now about 12:30
            val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).let { it.get(Calendar.HOUR_OF_DAY) * 60 + it.get(Calendar.MINUTE) }
            // The offset is chosen so that local time is 750 minutes, which is 12:30, and the
            // extra 720 wraps it into -720..719 minutes. For example, at 10:00 UTC utc is 600, and
            // (750 - 600 + 2160) % 1440 - 720 = 150, an offset of +2:30 that gives 12:30.
            TimeZone.setDefault(SimpleTimeZone(((750 - utc + 2160) % 1440 - 720) * 60_000, "noon"))
            // The view is built directly and its first two digit images are checked at once.
            val clock = TimeView(app)
            // At 12:xx in 12-hour mode, the hour digits show 1 and 2 rather than 0 and 0.
            assertEquals((1..2).map { app.resources.getIdentifier("time_$it", "drawable", app.packageName) },
                (0..1).map { shadowOf((clock.getChildAt(it) as ImageView).drawable).createdFromResId })
        } finally {
            TimeZone.setDefault(zone)
        }
    }
}
