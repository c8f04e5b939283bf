/*
 * Robolectric tests of MainActivity in a 1280×720 dp landscape configuration. start launches the
 * activity as a home launch and lets the main looper run, and idle advances the looper clock so
 * delayed work completes. startedIntents drains the queue of activities the app tried to start, so
 * each check sees only what its last action started. The tests cover the pager's pages and how
 * back and new intents move it, the home buttons' intents and car commands, debounced swapping of
 * the media cards, the wallpaper following the system one, and the notification access check.
 */
package com.valdetra.launcher

import android.app.NotificationManager
import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.ImageSwitcher
import android.widget.ImageView
import androidx.viewpager2.widget.ViewPager2
import com.valdetra.launcher.media.MediaManager
import com.valdetra.launcher.style.StyleAppsActivity
import com.valdetra.launcher.style.NegativeScreen
import com.valdetra.launcher.style.StyleHome
import com.valdetra.launcher.style.StyleHost
import com.valdetra.manger.AutoManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWallpaperManager
import java.util.concurrent.TimeUnit

/**
 * The host's WallpaperManager keeps the bitmap set but can't draw it back, and keeps only the id
 * of a resource set; this one draws it and keeps the resource's picture.
 */
@Implements(WallpaperManager::class)
class ShadowDrawableWallpaperManager : ShadowWallpaperManager() {
    /**
     * Built from the system wallpaper bitmap the shadow keeps; null when none was set.
     */
    @Implementation
    fun getDrawable(): Drawable? = getBitmap(WallpaperManager.FLAG_SYSTEM)?.let { BitmapDrawable(null, it) }

    @Implementation
    override fun setResource(resid: Int, which: Int): Int = super.setResource(resid, which).also {
        setBitmap(BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().resources, resid), null, true, which)
    }
}

/**
 * At mdpi one dp is one pixel, so the window is 1280×720 pixels.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi", shadows = [ShadowDrawableWallpaperManager::class])
class HomeScreenTest {
    /**
     * The cast requires the manifest to declare LauncherApplication.
     */
    private val app = RuntimeEnvironment.getApplication() as LauncherApplication
    /**
     * The settings action expected when notification access is missing.
     */
    private val settingsAction = "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"

    private fun idle(ms: Long = 600) {
        // Advances the clock by ms, running delayed tasks that fall due, then runs anything posted
        // meanwhile.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * setup drives create, start and resume; the default intent is a home launch.
     */
    private fun start(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { idle() }

    private val ActivityController<MainActivity>.pager get() = get().findViewById<ViewPager2>(R.id.viewPager)

    /**
     * nextStartedActivity yields null when the queue is empty, which ends the sequence.
     */
    private fun startedIntents() = generateSequence { shadowOf(app).nextStartedActivity }.toList()

    @Test
    fun startsOnTheHomePageOverTheWallpaperAndBackOrHomeReturnThere() {
        val home = start()
        assertTrue(home.get().supportFragmentManager.findFragmentById(R.id.host_fragment) is StyleHost)
        // Page 1 is the home page; page 0 holds the compass and page 2 the app list.
        assertEquals(1, home.pager.currentItem)
        // (the host's ViewAnimator keeps its own current child, so the switcher's children are searched)
        val shown = app.appModel.mWallPaperDrawable.value!!
        // The shown drawable is a different instance from a freshly loaded one, so their widths
        // are compared.
        assertEquals(app.resources.getDrawable(R.drawable.wallpaper_def, null).intrinsicWidth, shown.intrinsicWidth)
        assertTrue(home.get().findViewById<ImageSwitcher>(R.id.home_wallpaper).let { sw ->
            (0 until sw.childCount).any { (sw.getChildAt(it) as ImageView).drawable === shown }
        })

        home.pager.setCurrentItem(0, false)
        idle()
        assertTrue(home.get().findViewById<View>(R.id.style_compass).isShown)
        // Back on page 0 returns to the home page rather than finishing.
        home.get().onBackPressed()
        idle()
        assertEquals(1, home.pager.currentItem)

        home.pager.setCurrentItem(2, false)
        idle()
        assertTrue(home.get().findViewById<View>(R.id.all_apps_layout).isShown)
        // A new home intent returns to the home page and keeps the activity.
        home.newIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME))
        idle()
        assertEquals(1, home.pager.currentItem)
        assertTrue(!home.get().isFinishing)

        // This action opens the app page instead.
        home.newIntent(Intent("com.valdetra.home"))
        idle()
        assertEquals(2, home.pager.currentItem)
    }

    @Test
    fun homeButtonsStartTheirAppsIntentsAndCarCommands() {
        // Each package gets a launcher activity so its launch intent resolves; without one, the
        // tap would start nothing.
        for (pkg in listOf("com.valdetra.bt", "com.android.settings", "com.valdetra.carlink", "com.valdetra.fourcamera2")) {
            val component = ComponentName(pkg, "$pkg.Main")
            shadowOf(app.packageManager).addActivityIfNotPresent(component)
            shadowOf(app.packageManager).addIntentFilterForActivity(component,
                IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        val home = start()
        // Drains what setup started, so tap sees only its own intent.
        startedIntents()
        val commands = AutoManager.requestInstance().commands
        fun tap(id: Int): Intent? {
            home.get().findViewById<View>(id).performClick()
            idle()
            // singleOrNull gives null both for no intent and for more than one.
            return startedIntents().singleOrNull()
        }
        assertEquals("com.valdetra.bt", tap(R.id.btn_bt)!!.component!!.packageName)
        tap(R.id.btn_music)!!.let {
            assertEquals("com.valdetra.music", it.action)
            assertEquals("com.valdetra.media", it.`package`)
        }
        // Navigation starts no activity and sends a car command instead.
        assertEquals(null, tap(R.id.btn_navi))
        assertEquals("command(0,24,0)", commands.last())
        assertEquals(StyleAppsActivity::class.java.name, tap(R.id.btn_allapps)!!.component!!.className)
        assertEquals("com.android.settings", tap(R.id.btn_set)!!.component!!.packageName)
        // The sound button shows the volume bar through a command, not an activity.
        assertEquals(null, tap(R.id.btn_sound))
        assertEquals("volBarUi(true)", commands.last())
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, tap(R.id.btn_wifi)!!.action)
        assertEquals(ComponentName("com.valdetra.bt", "com.valdetra.bt.act.ActBtDial"), tap(R.id.btn_call)!!.component)
        assertEquals("com.valdetra.carlink", tap(R.id.btn_carlink)!!.component!!.packageName)
        assertEquals("com.valdetra.fourcamera2", tap(R.id.btn_fourcamera)!!.component!!.packageName)

        // A long press on the home fragment's root opens WallpaperActivity.
        home.get().supportFragmentManager.fragments.first { it is StyleHome }.requireView().performLongClick()
        idle()
        assertEquals(WallpaperActivity::class.java.name, startedIntents().single().component!!.className)
    }

    @Test
    fun aBurstOfSourceChangesSwapsTheCardsOnceToTheLastSource() {
        // Set before start so the first cards come from this value.
        app.mainModel.appId.value = 8
        val home = start()
        home.pager.setCurrentItem(0, false)
        idle()
        fun cards(page: Class<*>) = home.get().supportFragmentManager.fragments.first { page.isInstance(it) }
            .childFragmentManager.fragments.filter { it.id == R.id.media_widget }.map { it.javaClass.simpleName }
        assertEquals(listOf("StyleMusicWidget"), cards(StyleHome::class.java))
        assertEquals(listOf("NegativeMusic"), cards(NegativeScreen::class.java))
        // Four changes, 100 ms apart.
        for (source in listOf(3, 7, 10, 1)) {
            app.mainModel.appId.value = source
            idle(100)
        }
        // 400 ms after the first change, nothing has swapped yet.
        assertEquals(listOf("NegativeMusic"), cards(NegativeScreen::class.java))
        idle(600)
        // After a quiet 600 ms, one swap adds the card for the last value; the earlier card stays
        // in the fragment list beside it.
        assertEquals(listOf("NegativeMusic", "NegativeRadio"), cards(NegativeScreen::class.java))
        // the home page, not resumed behind the dashboard, swaps when it is shown
        assertEquals(listOf("StyleMusicWidget"), cards(StyleHome::class.java))
        home.pager.setCurrentItem(1, false)
        idle()
        // Showing the home page triggers its pending swap.
        assertEquals(listOf("StyleMusicWidget", "StyleRadioWidget"), cards(StyleHome::class.java))
        // currentShowFragment confirms which of the two cards is shown.
        assertEquals("StyleRadioWidget", home.get().supportFragmentManager.fragments.first { it is StyleHome }
            .let { (it as StyleHome).currentShowFragment(it.childFragmentManager, R.id.media_widget)!!.javaClass.simpleName })
    }

    @Test
    fun wallpaperFollowsTheSystemWallpaper() {
        val home = start()
        // A 40×30 bitmap is set, and the broadcast tells the app the wallpaper changed.
        WallpaperManager.getInstance(app).setBitmap(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888))
        app.sendBroadcast(Intent(Intent.ACTION_WALLPAPER_CHANGED))
        idle()
        val shown = app.appModel.mWallPaperDrawable.value!!
        // The width of 40 proves the shown drawable is the new bitmap.
        assertEquals(40, shown.intrinsicWidth)
        assertTrue(home.get().findViewById<ImageSwitcher>(R.id.home_wallpaper).let { sw ->
            (0 until sw.childCount).any { (sw.getChildAt(it) as ImageView).drawable === shown }
        })
    }

    @Test
    fun startGrantsNotificationAccessAndOpensItsSettingsWhenNotGranted() {
        val listener = ComponentName(app, MediaManager::class.java)
        start()
        // After the first start, access is granted, yet the settings screen still opens while
        // enabled_notification_listeners does not list the listener.
        assertTrue(app.getSystemService(NotificationManager::class.java).isNotificationListenerAccessGranted(listener))
        assertEquals(listOf(settingsAction), startedIntents().map { it.action })

        // Once the secure setting lists the listener, a second start opens nothing.
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", listener.flattenToString())
        start()
        assertEquals(emptyList<String>(), startedIntents().map { it.action })
    }
}
