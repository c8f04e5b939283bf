/*
 * Tests the main card's media area on a home screen built by Robolectric: the source tabs, their
 * lock during a call, the expand button's widening animation and the expanded panel. Each test
 * builds the activity through start, which waits 600 ms of clock so that the card has settled
 * before its fragment is looked up. idleFrames moves the main looper's clock in frame-sized
 * slices, so animations run frame by frame rather than in one jump. The car's source, the call
 * flag and the PiP flag are held outside the activity, so @Before sets them and @After puts the
 * PiP flag back.
 */
package com.valdetra.launcher.style

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.RadioButton
import androidx.fragment.app.Fragment
import com.valdetra.launcher.LauncherApplication
import com.valdetra.launcher.MainActivity
import com.valdetra.launcher.R
import com.valdetra.launcher.ShadowDrawableWallpaperManager
import com.valdetra.launcher.style.media.MediaExpand
import com.valdetra.launcher.style.media.StyleMusicWidget
import com.valdetra.launcher.style.media.StyleRadioWidget
import com.valdetra.launcher.style.media.content.RadioContent
import com.valdetra.manger.AutoManager
import com.valdetra.manger.module.bt.BluetoothModel
import java.util.concurrent.TimeUnit
import org.junit.After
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
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper

/** Runs the main thread while the clock moves on by ms, a frame at a time (also ContentScreensTest's). */
fun idleFrames(ms: Long = 0) {
    // Counts down the milliseconds still to run; with ms = 0 the do-while still runs once with a
    // zero step, which just runs the tasks already due.
    var left = ms
    do {
        // Slices of at most 16 ms, about one frame; 600 ms runs as 37 steps of 16 ms and a last
        // step of 8 ms, 38 in all.
        val step = minOf(left, 16L)
        ShadowLooper.idleMainLooper(step, TimeUnit.MILLISECONDS)
        // Runs the tasks that are due after the clock moved, including those posted by the frame
        // that just ran.
        shadowOf(Looper.getMainLooper()).idle()
        left -= step
    } while (left > 0)
}

/**
 * At mdpi one dp is one pixel, so the 1280 x 720 landscape screen is 1280 x 720 px and the widths
 * below compare directly in pixels.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi", shadows = [ShadowDrawableWallpaperManager::class])
class MainCardTest {
    private val app = RuntimeEnvironment.getApplication() as LauncherApplication
    private val bt = BluetoothModel()
    /**
     * A getter, so each read returns the manager's current command list; tests compare its last
     * entry, or its size before and after a tap.
     */
    private val commands get() = AutoManager.requestInstance().commands
    /**
     * Set only by start; close reads it, so every test has to call start.
     */
    private lateinit var home: ActivityController<MainActivity>

    /** The car's state and the PiP flag outlive a test: each starts from local music, no call. */
    @Before
    fun carPlaysLocalMusic() {
        // appId 8 is the starting source the tests treat as local music: under it the card first
        // shows StyleMusicWidget.
        app.mainModel.appId.value = 8
        bt.isCalling.value = false
        // With the flag set the PiP card is shown, which
        // theExpandButtonWidensTheMediaCardOverThePipCardAndBack checks before and after
        // expanding.
        StyleModel.pipWindowShowing.value = true
    }

    /** The panel closes with the screen, as other tests expect. */
    @After
    fun close() {
        // Expanding hides the PiP card, so the flag is put back for the next test.
        home.pause().stop().destroy()
        StyleModel.pipWindowShowing.value = true
    }

    private fun start(): StyleMain {
        home = Robolectric.buildActivity(MainActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup()
        idleFrames(600)
        // The cast throws if main_card holds some other fragment.
        return home.get().supportFragmentManager.findFragmentById(R.id.main_card) as StyleMain
    }

    private fun StyleMain.view(id: Int): View = requireView().findViewById(id)
    /**
     * The fragment currentShowFragment reports for media_widget; tests check its type to tell
     * which card is up.
     */
    private val StyleMain.card: Fragment? get() = currentShowFragment(childFragmentManager, R.id.media_widget)
    /**
     * first throws NoSuchElementException until the panel has been added, so read it only after
     * the card has been expanded.
     */
    private val StyleMain.panel get() = childFragmentManager.fragments.first { it is MediaExpand } as MediaExpand

    /** A finger's tap: it reaches the view only if the view takes taps. */
    private fun touch(view: View) {
        val now = SystemClock.uptimeMillis()
        // Goes through dispatchTouchEvent rather than performClick, so a view that is not
        // clickable never gets the click; theTabsAreLockedDuringACall depends on this.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        // Same down time and an up 50 ms later: a short tap, not a long press, at (5, 5) inside
        // the view.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5f, 5f, 0))
        idleFrames()
    }

    @Test
    fun aTabOpensItsSourceThroughTheCarAndShowsItsCard() {
        val main = start()
        assertTrue(main.card is StyleMusicWidget)
        assertEquals(View.GONE, main.view(R.id.tab_layout).visibility)

        // The tab bar starts hidden; this button shows it, and 300 ms lets it animate in.
        main.view(R.id.media_check_show_btn).performClick()
        idleFrames(300)
        assertEquals(View.VISIBLE, main.view(R.id.tab_layout).visibility)
        touch(main.view(R.id.style_media_radio))
        // The tab asks the car to switch through a command, and the card changes at once, before
        // the car reports the new source.
        assertEquals("openAppId(1)", commands.last())
        assertTrue(main.card is StyleRadioWidget)
        assertEquals(View.GONE, main.view(R.id.tab_layout).visibility)

        // the car switches over: the card stays
        app.mainModel.appId.value = 1
        // The car's report of source 1 matches the picked tab, so the card stays and the radio tab
        // is checked.
        idleFrames(300)
        assertTrue(main.card is StyleRadioWidget)
        assertTrue(main.view(R.id.style_media_radio).let { it is RadioButton && it.isChecked })
    }

    @Test
    fun aTabPickedWhileAnotherAppPlaysMakesItTheCarsSourceAndShowsTheExpandButton() {
        app.mainModel.appId.value = 10
        val main = start()
        assertEquals(View.GONE, main.view(R.id.media_expand_closed).visibility)
        main.view(R.id.media_check_show_btn).performClick()
        idleFrames(300)
        touch(main.view(R.id.style_media_radio))
        assertEquals("openAppId(1)", commands.last())
        idleFrames(300)
        assertEquals(View.VISIBLE, main.view(R.id.media_expand_closed).visibility)
    }

    @Test
    fun theTabsAreLockedDuringACall() {
        val main = start()
        main.view(R.id.media_check_show_btn).performClick()
        idleFrames(300)
        bt.isCalling.value = true
        idleFrames()
        val tabs = listOf(R.id.style_media_music, R.id.style_media_radio, R.id.style_media_btav, R.id.style_media_fm)
        // During a call every tab is unclickable, so a touch sends no command and the size of the
        // command list stays the same.
        assertTrue(tabs.none { main.view(it).isClickable })
        val sent = commands.size
        touch(main.view(R.id.style_media_btav))
        assertEquals(sent, commands.size)
        // a source change reported during the call leaves the card as it is
        app.mainModel.appId.value = 3
        idleFrames(300)
        assertTrue(main.card is StyleMusicWidget)

        bt.isCalling.value = false
        idleFrames(300)
        assertTrue(tabs.all { main.view(it).isClickable })
    }

    @Test
    fun theExpandButtonWidensTheMediaCardOverThePipCardAndBack() {
        val main = start()
        val media = main.view(R.id.media_card)
        val pip = main.view(R.id.pip_app_card)
        val narrow = app.resources.getDimensionPixelSize(R.dimen.auto_style_host_widget_width)
        // Expanded, the media card takes its own width plus the gap and the PiP card's width.
        val wide = narrow + app.resources.getDimensionPixelSize(R.dimen.auto_style_host_space_min) +
            app.resources.getDimensionPixelSize(R.dimen.auto_style_host_pip_width)
        assertEquals(narrow, media.width)
        assertTrue(pip.isShown)
        // frames come with the clock, so that the animation can be seen halfway
        ShadowChoreographer.setPaused(true)

        main.view(R.id.media_expand_closed).performClick()
        idleFrames(300)
        // Midway the width lies strictly between narrow and wide, and the PiP card is already
        // hidden.
        assertTrue(media.width in (narrow + 1) until wide)
        assertFalse(pip.isShown)
        // 900 ms after the click the animation has ended at the full width, and the media slot
        // shows MediaExpand.
        idleFrames(600)
        assertEquals(wide, media.width)
        assertTrue(main.card is MediaExpand)

        // The same button closes the panel: the width shrinks back and the PiP card and the music
        // card return.
        main.view(R.id.media_expand_closed).performClick()
        idleFrames(300)
        assertTrue(media.width in (narrow + 1) until wide)
        idleFrames(600)
        assertEquals(narrow, media.width)
        assertTrue(pip.isShown)
        assertTrue(main.card is StyleMusicWidget)
    }

    @Test
    fun thePanelShowsTheScreenOfTheActiveSourceAndClosingReturnsToItsCard() {
        app.mainModel.appId.value = 1
        val main = start()
        assertTrue(main.card is StyleRadioWidget)
        // the radio card's own expand button opens the panel too
        (main.card as StyleRadioWidget).requireView().findViewById<View>(R.id.media_expand).performClick()
        idleFrames(1000)
        assertTrue(main.card is MediaExpand)
        // The panel's content follows the active source: source 1 gives RadioContent, the radio
        // tab checked and the radio list shown.
        assertTrue(main.panel.childFragmentManager.findFragmentById(R.id.media_content) is RadioContent)
        assertTrue(main.panel.requireView().findViewById<RadioButton>(R.id.style_media_radio).isChecked)
        assertTrue(main.panel.requireView().findViewById<View>(R.id.style_radio_list).isShown)

        main.view(R.id.media_expand_closed).performClick()
        idleFrames(1000)
        assertTrue(main.card is StyleRadioWidget)
        assertTrue(main.card!!.requireView().isShown)
    }

    @Test
    fun theMarkOfThePanelStandsUnderTheCheckedTabOnceTheCardIsWide() {
        app.mainModel.appId.value = 1
        val main = start()
        main.view(R.id.media_expand_closed).performClick()
        idleFrames(1000)
        val tab = main.panel.requireView().findViewById<View>(R.id.style_media_radio)
        val mark = main.panel.requireView().findViewById<View>(R.id.menu_indicator)
        // Centres compared to within 1 px; the 1000 ms wait lets the indicator move once the card
        // has reached its full width.
        assertEquals(tab.x + tab.width / 2, mark.x + mark.width / 2, 1f)
    }
}
