/*
 * Robolectric tests of the home page's compass and Bluetooth cards. Each test starts MainActivity
 * as the home, finds its StyleHome fragment and the card in the cl_compass container. It then
 * drives them through the trip manager, the app model, new BluetoothModel instances and clicks.
 * The compass and the trip settings take turns in that container, so the card is looked up again
 * after each switch. Started activities are drained from the shadow application before a tap, so
 * only the intent that tap starts remains.
 */
package com.valdetra.launcher.style

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.flask.colorpicker.ColorPickerView
import com.valdetra.launcher.LauncherApplication
import com.valdetra.launcher.MainActivity
import com.valdetra.launcher.R
import com.valdetra.launcher.views.CompassView
import com.valdetra.manger.module.bt.BluetoothModel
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
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
class CompassCardsTest {
    private val app = RuntimeEnvironment.getApplication() as LauncherApplication

    private fun idle(ms: Long = 600) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The home screen on its home page, where the compass and Bluetooth cards are. */
    private fun start(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME))
            .setup().also { idle() }

    /**
     * This fails with NoSuchElementException if no StyleHome fragment is attached.
     */
    private val ActivityController<MainActivity>.home
        get() = get().supportFragmentManager.fragments.first { it is StyleHome }

    /** The card in the compass's place: the compass or the trip settings. */
    private val ActivityController<MainActivity>.compassCard: Fragment
        get() = home.childFragmentManager.findFragmentById(R.id.cl_compass)!!

    private fun Fragment.tap(id: Int) {
        requireView().findViewById<View>(id).performClick()
        idle()
    }

    /**
     * The cast fails the test if the tap left the compass in place.
     */
    private fun ActivityController<MainActivity>.openSettings(): StyleSettings {
        compassCard.tap(R.id.trip_settings_btn)
        return compassCard as StyleSettings
    }

    /**
     * Drains the shadow's queue of started activities. Called with its result unused, it clears
     * earlier starts so that the next call sees only new ones.
     */
    private fun startedIntents() = generateSequence { shadowOf(app).nextStartedActivity }.toList()

    @Test
    fun compassTurnsToTheBearingAndNamesTheHeadingWithItsDegrees() {
        val home = start()
        val compass = home.compassCard as StyleCompass
        val dial = compass.requireView().findViewById<CompassView>(R.id.compass_info)
        fun title() = compass.requireView().findViewById<TextView>(R.id.compass_bearing_title).text.toString()
        // With no bearing set yet, the heading is north at 0°, with four spaces between the name
        // and the degrees.
        assertEquals("N    0°", title())

        // A bearing of 100 is named E; after a second of looper time the dial's bearing and its
        // private tickPosition, read by reflection, are checked.
        app.mTripManager.setBearing(100)
        idle(1000)
        assertEquals(100f, dial.bearing)
        assertEquals(1000, ReflectionHelpers.getField<Int>(dial, "tickPosition"))
        assertEquals("E    100°", title())

        // the heading turns to the next name half-way between two names, and a bearing a turn off
        // is named as the same direction
        for ((bearing, name) in listOf(22 to "N    22°", 23 to "NE    23°", 337 to "NW    337°",
                338 to "N    338°", 370 to "N    10°", -10 to "N    350°")) {
            // No idle is needed here, since the title follows the bearing at once. For example, 22
            // is nearer N than NE at 45, 23 passes 22.5 and turns to NE, and 370 less one turn is
            // 10.
            app.mTripManager.setBearing(bearing)
            assertEquals(name, title())
        }
    }

    @Test
    fun settingsButtonOpensTheTripSettingsInTheCompassPlaceAndTheTitleReturns() {
        val home = start()
        val compass = home.compassCard
        val settings = home.openSettings()
        assertTrue(settings.requireView().isShown)
        // While the settings show, the compass fragment is removed from the manager but not
        // discarded.
        assertFalse(compass.isAdded)

        settings.tap(R.id.style_settings_title)
        // The title brings back the same compass instance, not a new one.
        assertTrue(home.compassCard === compass)
        assertTrue(compass.requireView().findViewById<View>(R.id.compass_info).isShown)
        // the compass hears the car again
        app.mTripManager.setBearing(180)
        assertEquals("S    180°", compass.requireView().findViewById<TextView>(R.id.compass_bearing_title).text)
    }

    @Test
    fun tripHistoryButtonStartsItsApp() {
        val component = ComponentName("com.valdetra.vehiclehistory", "com.valdetra.vehiclehistory.Main")
        // A launcher activity is registered for the trip-history package so that the tap's start
        // resolves to it.
        shadowOf(app.packageManager).addActivityIfNotPresent(component)
        shadowOf(app.packageManager).addIntentFilterForActivity(component,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        val home = start()
        // This clears the starts left from setting up the home.
        startedIntents()
        home.compassCard.tap(R.id.trip_record_btn)
        assertEquals(component, startedIntents().single().component)
    }

    @Test
    fun autoPagingSwitchStoresItsValueInTheAppModel() {
        val home = start()
        var switch = home.openSettings().requireView().findViewById<Switch>(R.id.style_settings_auto)
        assertTrue(switch.isChecked)
        switch.performClick()
        idle()
        // The switch writes straight to the model's mTripAutoPager value.
        assertEquals(false, app.appModel.mTripAutoPager.value)

        // opened again, the switch shows the stored value
        home.compassCard.tap(R.id.style_settings_title)
        // A new settings view reads the stored value, so the switch now starts off.
        switch = home.openSettings().requireView().findViewById(R.id.style_settings_auto)
        assertFalse(switch.isChecked)
        switch.performClick()
        idle()
        assertEquals(true, app.appModel.mTripAutoPager.value)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the swatch is drawn
    fun vehicleColourSwatchShowsTheSavedColourAndThePickedColourIsSavedAndShown() {
        val home = start()
        // The colour is set before the settings open, so the swatch is drawn with it.
        app.appModel.mVehicleColor.value = Color.RED
        val swatch = home.openSettings().requireView().findViewById<View>(R.id.style_settings_vehicle_color)
        fun shown() = (swatch.background as BitmapDrawable).bitmap.let { it.getPixel(it.width / 2, it.height / 2) }
        assertEquals(Color.RED, shown())

        swatch.performClick()
        idle()
        // The colour picker is shown on the activity as a fragment tagged Confirm.
        val picker = home.get().supportFragmentManager.findFragmentByTag("Confirm") as ColorPicker
        val wheel = picker.requireView().findViewById<ColorPickerView>(R.id.color_picker_view)
        // left of the centre, at the rim or beyond, is cyan at full saturation
        val now = SystemClock.uptimeMillis()
        // A down and an up at x 0, half-way down the wheel, pick its left rim; both events share
        // one timestamp.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 0f, wheel.height / 2f, 0))
        }
        idle()
        assertEquals(Color.CYAN, app.appModel.mVehicleColor.value)
        // The pick is saved in the app's preferences as well as the model, and the swatch is
        // redrawn with it.
        assertEquals(Color.CYAN, app.getSharedPreferences(LauncherApplication.NAME_SP, Context.MODE_PRIVATE)
            .getInt(LauncherApplication.DEF_VEHICLE_COLOR, 0))
        assertEquals(Color.CYAN, shown())
    }

    @Test
    fun btCardShowsTheConnectedPhoneAndStartsTheBtAppsDialAndContacts() {
        // This instance is set before the home starts and the card still shows its name, so the
        // value is shared across BluetoothModel instances.
        BluetoothModel().connectedDevName.value = "Pixel 7"
        val home = start()
        val card = home.home.childFragmentManager.findFragmentById(R.id.bt_info) as StyleBtInfo
        val name = card.requireView().findViewById<TextView>(R.id.bt_device_name)
        assertEquals("Pixel 7", name.text.toString())
        BluetoothModel().connectedDevName.value = "Galaxy"
        idle()
        assertEquals("Galaxy", name.text.toString())

        startedIntents()
        // Taps a button and returns the action and component of the one activity it started;
        // single fails if there are none or several.
        fun tap(id: Int) = card.tap(id).let { startedIntents().single().let { it.action to it.component } }
        assertEquals("com.valdetra.bt.act" to ComponentName("com.valdetra.bt", "com.valdetra.bt.act.ActBtDial"), tap(R.id.btn_bt_call))
        assertEquals("com.valdetra.bt.act" to ComponentName("com.valdetra.bt", "com.valdetra.bt.act.ActBtContact"), tap(R.id.btn_bt_contact))
    }
}
