/*
 * Robolectric tests of the all-apps screen. Apps are faked in the shadow package manager, reported
 * through a package-added broadcast, and read back from the page fragments inside the ViewPager2.
 * Each page holds 3 rows of 5 apps, sorted by label. The tests check taps and long presses, the
 * page count as apps come and go, back handling, and the dot indicator's fields and touch
 * handling. installApp must run before packagesChanged, and packagesChanged before the activity is
 * built, or the list comes up empty.
 */
package com.valdetra.launcher.style

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.valdetra.launcher.LauncherApplication
import com.valdetra.launcher.R
import com.valdetra.launcher.views.Indicator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.TimeUnit

/** An installed app with a launcher activity PKG.Main whose title is its label (also the start command's app step). */
fun installApp(pkg: String, label: String, system: Boolean = false) {
    // The launcher activity is always the package name plus ".Main"; the second test removes
    // exactly this component to take an app off the list.
    val component = ComponentName(pkg, "$pkg.Main")
    shadowOf(RuntimeEnvironment.getApplication().packageManager).apply {
        installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply {
                packageName = pkg
                nonLocalizedLabel = label
                // Only system = true sets FLAG_SYSTEM; the first test gives it to "B app" to check
                // that a system app gets no uninstall screen.
                flags = if (system) ApplicationInfo.FLAG_SYSTEM else 0
            }
        })
        // The activity carries the same label and a MAIN/LAUNCHER filter, so a query for launcher
        // activities finds it under that title.
        addActivityIfNotPresent(component).nonLocalizedLabel = label
        addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
class StyleAppsTest {
    private val app = RuntimeEnvironment.getApplication() as LauncherApplication

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun packagesChanged() {
        // The URI always names com.example.a0, whichever package changed; the tests also send it
        // after removals and expect the pages to match the package manager's current state
        // afterwards.
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, android.net.Uri.parse("package:com.example.a0")))
        idle()
    }

    private fun start(): StyleAppsActivity {
        // The broadcast goes first, so the installed apps are reported before the activity is
        // created.
        packagesChanged()
        // setup() creates, starts and resumes the activity; the trailing idle runs the work it
        // posted to the main looper.
        return Robolectric.buildActivity(StyleAppsActivity::class.java).setup().get().also { idle() }
    }

    /** The titles on the page shown (the resumed one), after a layout. */
    private fun pageTitles(activity: StyleAppsActivity): List<String> {
        // Neighbouring pages can be kept as fragments too; only the resumed one holding the list
        // is the page on screen, and last picks the latest such fragment.
        val page = activity.supportFragmentManager.fragments.last { it.isResumed && it.view?.findViewById<RecyclerView>(R.id.all_apps_one_recycler_view) != null }
        val list = page.requireView().findViewById<RecyclerView>(R.id.all_apps_one_recycler_view)
        // A RecyclerView binds no children until it is measured and laid out; without this,
        // childCount could be zero and the list empty.
        list.measure(1280, 600); list.layout(0, 0, 1280, 600)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.app_name).text.toString() }
    }

    @Test
    fun allAppsAreInPagesFromAToZAndStartOrUninstall() {
        // 3 rows x 5 columns a page: 17 apps make two pages
        val labels = ('A'..'Q').map { "$it app" }.shuffled()
        labels.forEachIndexed { i, label -> installApp("com.example.a$i", label, system = label == "B app") }
        val activity = start()
        val pager = activity.findViewById<ViewPager2>(R.id.all_apps_layout)
        // 17 apps at 15 a page give 2 pages.
        assertEquals(2, pager.adapter!!.itemCount)

        assertEquals(('A'..'O').map { "$it app" }, pageTitles(activity))

        val rows = activity.supportFragmentManager.fragments.mapNotNull { it.view?.findViewById<RecyclerView>(R.id.all_apps_one_recycler_view) }.first()
        rows.getChildAt(0).performClick()
        assertEquals("com.example.a${labels.indexOf("A app")}", shadowOf(app).nextStartedActivity.component!!.packageName)
        // Child 2 is "C app", which is not a system app, so its long press starts DELETE for its
        // own package.
        rows.getChildAt(2).performLongClick()
        val delete = shadowOf(app).nextStartedActivity
        assertEquals("android.intent.action.DELETE", delete.action)
        assertEquals("package:com.example.a${labels.indexOf("C app")}", delete.dataString)
        // a system app is not offered for uninstall
        rows.getChildAt(1).performLongClick()
        assertNull(shadowOf(app).nextStartedActivity)

        pager.setCurrentItem(1, false)
        idle()
        // The second page holds the 17 − 15 = 2 apps left over.
        assertEquals(listOf("P app", "Q app"), pageTitles(activity))
        val indicator = activity.findViewById<Indicator>(R.id.indicator)
        assertEquals(2, ReflectionHelpers.getField<Int>(indicator, "total"))
        // total and current are read by reflection: 2 dots, the second (index 1) marked.
        assertEquals(1, ReflectionHelpers.getField<Int>(indicator, "current"))

        activity.onBackPressed()
        assertTrue(activity.isFinishing)
        // Back finishes the activity, yet the adapter keeps its pages.
        assertFalse(pager.adapter!!.itemCount == 0)
    }

    @Test
    fun removingAppsDropsAPageAndAPageMadeAgainShowsItsOwnApps() {
        // Here install order is alphabetical: pkgs[14] is "O app", pkgs[15] "P app", pkgs[16] "Q
        // app".
        val pkgs = ('A'..'Q').mapIndexed { i, c -> "com.example.a$i".also { installApp(it, "$c app") } }
        val activity = start()
        val pager = activity.findViewById<ViewPager2>(R.id.all_apps_layout)
        pager.setCurrentItem(1, false)
        idle()
        // takeLast(3) removes O, P and Q, leaving 14 apps, which fit on one page.
        pkgs.takeLast(3).forEach { shadowOf(app.packageManager).removeActivity(ComponentName(it, "$it.Main")) }
        packagesChanged()
        assertEquals(1, pager.adapter!!.itemCount)
        // the second page comes back, then takes one more app
        installApp(pkgs[15], "P app")
        installApp(pkgs[16], "Q app")
        packagesChanged()
        pager.setCurrentItem(1, false)
        idle()
        installApp("com.example.r", "R app")
        packagesChanged()
        assertEquals(listOf("Q app", "R app"), pageTitles(activity))
        // with no app left, no page is left
        (pkgs + "com.example.r").forEach { shadowOf(app.packageManager).removeActivity(ComponentName(it, "$it.Main")) }
        packagesChanged()
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS) // a frame
        // A ViewPager2's first child is its own RecyclerView; no children there means no page is
        // laid out.
        assertEquals(0, (pager.getChildAt(0) as RecyclerView).childCount)
    }

    @Test
    fun aTapOnADotTurnsThePagerToItsPage() {
        ('A'..'Q').forEachIndexed { i, c -> installApp("com.example.a$i", "$c app") }
        val activity = start()
        val indicator = activity.findViewById<Indicator>(R.id.indicator)
        // The indicator is drawn once, into a bitmap of its own size, before it is touched; xindex
        // is read after that draw.
        indicator.draw(Canvas(Bitmap.createBitmap(indicator.width, indicator.height, Bitmap.Config.ARGB_8888)))
        // the right end of the row of dots is the second dot
        val x = indicator.width - ReflectionHelpers.getField<Int>(indicator, "xindex") - 2f
        val now = SystemClock.uptimeMillis()
        // DOWN and UP at the same point, 50 ms apart, make a tap.
        indicator.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5f, 0))
        indicator.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 5f, 0))
        idle()
        assertEquals(1, activity.findViewById<ViewPager2>(R.id.all_apps_layout).currentItem)
    }
}
