/*
 * Runs LauncherApplication under Robolectric and checks the skin wallpapers, the saved wallpaper
 * and vehicle colour after a second start, the night-mode skin switch, the launcher app list, and
 * the last-app record. The helpers drive the simulated loopers; `awaitSkin` polls because the skin
 * arrives from a real background thread. `startAgain` builds a second application on the same base
 * context, so it reads what the first one wrote. The theme property, SkinCore and the hidden-app
 * list outlive a single test, so tests that change them set them back before they end.
 */
package com.valdetra.launcher

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.drawable.LayerDrawable
import android.net.Uri
import android.os.Looper
import com.valdetra.launcher.apps.AppMetaData
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystemProperties
import org.robolectric.util.ReflectionHelpers
import qin.skin.SkinCore

/** The application as the next start of the process makes it, on the same files (also the start command's restart). */
fun startAgain(base: Context) = LauncherApplication().also {
    // attachBaseContext is protected, hence reflection; it must run before onCreate so the new
    // application opens the same preferences and files as `base`.
    ReflectionHelpers.callInstanceMethod<Any>(it, "attachBaseContext",
        ReflectionHelpers.ClassParameter.from(Context::class.java, base))
    it.onCreate()
}

@RunWith(RobolectricTestRunner::class)
class LauncherApplicationTest {
    /**
     * The application Robolectric created for this test, already through onCreate.
     */
    private val app = RuntimeEnvironment.getApplication() as LauncherApplication

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The skin is copied and loaded on an IO thread, then handed over on the main thread. */
    private fun awaitSkin(app: LauncherApplication) {
        // At most 500 rounds of 10 ms, about five seconds of real time: the loading thread is
        // real, so idling the paused main looper alone would never let it finish.
        repeat(500) {
            idle()
            if (app.appModel.skinReady.value) return
            Thread.sleep(10)
        }
        throw AssertionError("skin never ready")
    }

    /** The work thread of LauncherApplication runs its delayed tasks once the clock has passed them. */
    private fun runWorkThread(forMillis: Long) {
        ShadowLooper.idleMainLooper(forMillis, java.util.concurrent.TimeUnit.MILLISECONDS)
        // Every looper other than the main one is drained once the clock has moved, so delayed
        // tasks posted to the work thread that are now due run.
        ShadowLooper.getAllLoopers().filter { it != Looper.getMainLooper() }.forEach { shadowOf(it).idle() }
        idle()
    }

    private fun addLaunchable(pkg: String, cls: String) {
        val component = ComponentName(pkg, cls)
        shadowOf(app.packageManager).apply {
            addActivityIfNotPresent(component)
            // The MAIN/LAUNCHER filter is what makes the activity show up in launcher queries.
            addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
    }

    @Test
    fun firstStartLoadsTheSkinAndANextStartRestoresTheChoices() {
        awaitSkin(app)
        val wallpapers = app.appModel.skinWallpaper.value!!
        for (name in listOf("wallpaper_def", "w0", "w1")) {
            // Keys are the name followed by the Boolean, for example "w0true" and "w0false"; each
            // name needs both.
            assertTrue(name, wallpapers[name + false] != null && wallpapers[name + true] != null)
        }
        // the day and night bitmaps are the app's and the skin's own
        assertEquals(2 * wallpapers["w0true"]!!.width, wallpapers["w0false"]!!.width)
        assertEquals("wallpaper_def", app.appModel.defWallpaper.value)

        app.appModel.defWallpaper.value = "w1"
        app.appModel.mVehicleColor.value = 0xFF112233.toInt()
        // Lets the observers store the new values before the second start reads them.
        idle()

        val next = startAgain(app.baseContext)
        awaitSkin(next)
        idle()
        assertEquals("w1", next.appModel.defWallpaper.value)
        assertEquals(0xFF112233.toInt(), next.appModel.mVehicleColor.value)
    }

    @Test
    fun nightModeAppliesTheSkinAndDayClearsIt() {
        awaitSkin(app)
        // The assertions treat "1" as night and "0" as day; onConfigurationChanged is what makes
        // the application read the property again.
        ShadowSystemProperties.override("persist.syu.thememode", "1")
        app.onConfigurationChanged(Configuration(app.resources.configuration))
        idle()
        assertTrue(SkinCore.skinCore().isSkinUsing())

        ShadowSystemProperties.override("persist.syu.thememode", "0")
        app.onConfigurationChanged(Configuration(app.resources.configuration))
        idle()
        assertFalse(SkinCore.skinCore().isSkinUsing())
    }

    @Test
    fun aStartAtNightAppliesTheSkinOnceItIsReady() {
        awaitSkin(app)
        // Clearing first means the assertion below can only pass if the new start applied the skin
        // itself.
        SkinCore.skinCore().clear()
        ShadowSystemProperties.override("persist.syu.thememode", "1")
        val next = startAgain(app.baseContext)
        awaitSkin(next)
        idle()
        assertTrue(SkinCore.skinCore().isSkinUsing())
        // back to day for the other tests
        ShadowSystemProperties.override("persist.syu.thememode", "0")
        // SkinCore is reached through a static accessor and persists across tests, so day is
        // restored here.
        next.onConfigurationChanged(Configuration(next.resources.configuration))
    }

    @Test
    fun appListFollowsThePackagesTheFilterAndTheHiddenApps() {
        // With browser_hide set to "1", chrome is expected to be missing from the list.
        ShadowSystemProperties.override("persist.syu.browser_hide", "1")
        ShadowSystemProperties.override("syu.voicename", "Max")
        addLaunchable("com.android.settings", "com.android.settings.Settings")
        addLaunchable("com.valdetra.voice", "com.valdetra.voice.VoiceLaunch")
        addLaunchable("com.android.chrome", "com.google.Main")
        addLaunchable("com.example.maps", "com.example.maps.Main")
        // Every delivered list is kept; the last one is the current state.
        var lists = mutableListOf<List<AppMetaData>>()
        app.mLauncherModel.registerOnAppsChangedListenerForAllApps(object : LauncherModel.OnAppsChangedListener {
            override fun onChanged(apps: MutableList<AppMetaData>) {
                lists.add(apps)
            }
        })
        // The broadcast names only maps, but the expected set has all three visible apps, so the
        // whole list is rebuilt.
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.maps")))
        idle()
        val apps = lists.last().associateBy { it.componentName.packageName }
        assertEquals(setOf("com.android.settings", "com.valdetra.voice", "com.example.maps"), apps.keys)
        assertEquals("车助理·Max", apps["com.valdetra.voice"]!!.mDisplayName)
        // a fixed icon for settings, a composite on a random background for the others
        assertEquals(app.resources.getDrawable(R.drawable.icon_app_settings, null).intrinsicWidth,
            apps["com.android.settings"]!!.mIcon!!.intrinsicWidth)
        assertTrue(apps["com.example.maps"]!!.mIcon is LayerDrawable)

        lists.clear()
        app.mainModel.hideApps.value = listOf("com.android.settings")
        app.mainModel.hideApps.value = listOf("com.example.maps")
        app.mainModel.hideApps.value = listOf("com.example.maps", "com.valdetra.voice")
        // Three quick changes produce a single callback, which reflects only the last value: maps
        // and voice are hidden and settings is left.
        runWorkThread(400)
        assertEquals(1, lists.size)
        assertEquals(listOf("com.android.settings"), lists[0].map { it.componentName.packageName })
        // the car's state is shared by every start: nothing hidden for the other tests
        app.mainModel.hideApps.value = emptyList()
    }

    @Test
    fun lastAppSkipsTheLauncherItself() {
        app.mainModel.topApp.value = "com.example.maps"
        idle()
        app.mainModel.topApp.value = app.packageName
        idle()
        // Setting the launcher's own package as topApp must leave mLastApp at the previous app.
        assertEquals("com.example.maps", app.appModel.mLastApp.value)
    }
}
