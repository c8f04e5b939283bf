/*
 * Robolectric tests of the screens inside the home screen's media panel. Each test starts
 * MainActivity as the home activity with the car on one source and opens the panel. The
 * MediaExpand fragment inside StyleMain then shows a content fragment chosen by that source: 8
 * music, 1 radio, 3 Bluetooth, 7 online radio, and any other value a third-party screen. State
 * goes in through the presenters, the Bluetooth and radio models, the provider lists and
 * MediaManager. Results are read from the rows of the screen's list, from AutoManager's commands
 * and from the presenters' calls. The @Before and @After methods reset the state shared across
 * tests.
 */
package com.valdetra.launcher.style.media.content

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.util.SparseIntArray
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.valdetra.launcher.LauncherApplication
import com.valdetra.launcher.MainActivity
import com.valdetra.launcher.R
import com.valdetra.launcher.ShadowDrawableWallpaperManager
import com.valdetra.launcher.media.MediaApp
import com.valdetra.launcher.media.MediaManager
import com.valdetra.launcher.style.StyleMain
import com.valdetra.launcher.style.StyleModel
import com.valdetra.launcher.style.idleFrames
import com.valdetra.launcher.style.media.MediaExpand
import com.valdetra.manger.AutoManager
import com.valdetra.manger.module.bt.BluetoothModel
import com.valdetra.manger.module.bt.SlaveDevice
import com.valdetra.manger.module.radio.RadioModel
import com.valdetra.manger.module.radio.RadioUtils
import com.valdetra.media.entities.AudioSource
import com.valdetra.media.entities.RadioSource
import com.valdetra.media.player.PlayMode
import com.valdetra.media.provider.MediaProviderUtils
import com.valdetra.radio.entities.RadioStation
import com.valdetra.radio.provider.RadioProviderUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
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
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi", shadows = [ShadowDrawableWallpaperManager::class])
class ContentScreensTest {
    private val app = RuntimeEnvironment.getApplication() as LauncherApplication
    /**
     * The tests write to these instances and expect the screens to see the values, so their state
     * is shared.
     */
    private val bt = BluetoothModel()
    private val radio = RadioModel()
    /**
     * A getter, so each read goes through requestInstance() again.
     */
    private val commands get() = AutoManager.requestInstance().commands
    /**
     * Null until open() runs and again after a test destroys the home screen itself, so close()
     * skips it.
     */
    private var home: ActivityController<MainActivity>? = null

    /** Runs the work thread of MusicRes/RadioRes, IO coroutines and the main thread until [done]. */
    private fun await(what: String, done: () -> Boolean) {
        repeat(300) {
            ShadowLooper.getAllLoopers().filter { it != Looper.getMainLooper() }.forEach { shadowOf(it).idle() }
            // idleFrames(16) stands in for a plain main-looper idle here, so view updates tied to
            // frames run too.
            idleFrames(16)
            if (done()) return
            Thread.sleep(5)
        }
        throw AssertionError("never: $what")
    }

    /** The car's state and the PiP flag outlive a test: each starts without a call, the card shown. */
    @Before
    fun noCall() {
        bt.isCalling.value = false
        // Each test starts with no call and with the PiP flag true, as it stands before the panel
        // opens.
        StyleModel.pipWindowShowing.value = true
    }

    /** The panel closes with the screen, and the stand-ins' lists go, as other tests expect. */
    @After
    fun close() {
        // The home activity goes first, so its screens stop observing before the provider lists
        // are emptied.
        home?.pause()?.stop()?.destroy()
        StyleModel.pipWindowShowing.value = true
        MediaProviderUtils.sPlayList.clear()
        MediaProviderUtils.sFavorites.clear()
        MediaProviderUtils.sOnlineRadios.clear()
        RadioProviderUtils.sStations.clear()
    }

    /** Starts the home screen with the car on this source, opens the media panel: its screen. */
    private fun open(source: Int): Fragment {
        // The source is set before the activity is built, so the panel opens on the matching
        // screen.
        app.mainModel.appId.value = source
        home = Robolectric.buildActivity(MainActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup()
        idleFrames(600)
        val main = home!!.get().supportFragmentManager.findFragmentById(R.id.main_card) as StyleMain
        // The closed panel's expand control opens MediaExpand; the frames that follow let it
        // create its content fragment.
        main.requireView().findViewById<View>(R.id.media_expand_closed).performClick()
        idleFrames(1000)
        return screen(main)
    }

    private fun screen(main: StyleMain = home!!.get().supportFragmentManager.findFragmentById(R.id.main_card) as StyleMain) =
        (main.childFragmentManager.fragments.first { it is MediaExpand } as MediaExpand)
            .childFragmentManager.findFragmentById(R.id.media_content)!!

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Every click or long press is followed by one round of frames, so the screen's reaction shows
     * before the next assert.
     */
    private fun View.click(id: Int) = findViewById<View>(id).performClick().also { idleFrames() }
    private fun View.longClick(id: Int) = findViewById<View>(id).performLongClick().also { idleFrames() }
    private fun View.iconRes(id: Int) = shadowOf(findViewById<ImageView>(id).drawable).createdFromResId
    /**
     * Throws when the row at i is not bound yet; call it only after an await has seen every row
     * bound.
     */
    private fun View.row(i: Int) = findViewById<RecyclerView>(R.id.style_radio_list).findViewHolderForAdapterPosition(i)!!.itemView
    private fun View.rows() = findViewById<RecyclerView>(R.id.style_radio_list).let { list ->
        (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)?.itemView }
    }

    /**
     * Each song's file is named after its title and its artist is "Singer " plus the title; every
     * song is 185_000 ms long.
     */
    private fun song(id: Long, title: String) = AudioSource(id, "/music/$title.mp3").apply {
        displayName = title; artist = "Singer $title"; duration = 185_000
    }

    @Test
    fun musicScreenListsThePlayListPlaysASongAndChangesItsFavouriteAndThePlayMode() {
        val songs = listOf(song(1, "A"), song(2, "B"), song(3, "C"))
        MediaProviderUtils.sPlayList.apply { clear(); addAll(songs) }
        // Only C is a favourite, so only row 2 shows the favourite mark.
        MediaProviderUtils.sFavorites.apply { clear(); add(songs[2]) }
        app.musicPresenter.setPlayList(songs)
        app.musicPresenter.setState(false, songs[0])
        val view = (open(8) as MusicContent).requireView()
        // Three rows, all bound, before any row is read.
        await("play list") { view.rows().size == 3 && view.rows().all { it != null } }
        assertEquals(listOf("A", "B", "C"), view.rows().map { it!!.text(R.id.music_item_title) })
        assertEquals("Singer B", view.row(1).text(R.id.music_item_artist))
        assertEquals(View.GONE, view.findViewById<View>(R.id.style_music_no_data_msg).visibility)
        // a favourite shows its mark, the others their cover
        await("covers") { view.row(0).findViewById<ImageView>(R.id.music_item_cover).drawable is BitmapDrawable }
        assertEquals(View.VISIBLE, view.row(2).findViewById<View>(R.id.style_music_favorite).visibility)
        assertEquals(View.GONE, view.row(0).findViewById<View>(R.id.style_music_favorite).visibility)

        view.row(1).performClick()
        idleFrames()
        // The second argument is the tapped song's id: 2 for B.
        assertEquals("playPlayListWithId(1,2)", app.musicPresenter.calls.last())
        assertEquals("B", view.text(R.id.style_radio_freq_title))
        assertTrue(view.row(1).isSelected)
        // The playing row is selected and its index background is an animation.
        assertTrue(view.row(1).findViewById<View>(R.id.music_item_index).background is AnimationDrawable)

        // MusicRes shows B's stored flag first
        await("the work thread") { ShadowLooper.getAllLoopers().all { shadowOf(it).isIdle } }
        view.click(R.id.style_music_favorite)
        assertTrue(songs[1].favorite)
        assertTrue(MediaProviderUtils.sFavorites.contains(songs[1]))

        val mode = app.musicPresenter.playMode
        // Worked: the expected mode is the next in PlayMode's declared order, wrapping from the
        // last to the first through the modulo.
        val next = PlayMode.values()[(mode.ordinal + 1) % PlayMode.values().size]
        view.click(R.id.music_loop_mode)
        assertEquals(next, app.musicPresenter.playMode)
        val icons = mapOf(PlayMode.LOOP to R.drawable.style_media_expand_loop, PlayMode.SINGLE to R.drawable.style_media_expand_single,
            PlayMode.SHUFFLE to R.drawable.style_media_expand_shuff, PlayMode.ORDER to R.drawable.style_media_expand_list)
        assertEquals(icons[next], view.iconRes(R.id.music_loop_mode))

        view.click(R.id.style_media_eq)
        // The equaliser key sends the same command from the music, radio and online screens.
        assertEquals("sendCmd(133,545)", commands.last())
    }

    private fun tuneRadio() {
        radio.mBand.value = RadioUtils.BAND_FM
        radio.supportAm.value = true
        // Keys 65536 to 65539 are the FM channels 0 to 3 in order; the last has frequency 0 and is
        // expected not to be listed, giving three FM rows.
        radio.mFmChannels.value = SparseIntArray().apply { put(65536, 8750); put(65537, 9750); put(65538, 10110); put(65539, 0) }
        radio.mAmChannels.value = SparseIntArray().apply { put(0, 531); put(1, 1008) }
        radio.mFreq.value = 9750
        radio.mChannel.value = 1
        radio.mStereo.value = 1
        app.mainModel.city.value = "Berlin"
        RadioProviderUtils.sStations.apply { clear(); add(RadioStation("Berlin", 9750, "Radio One", null)) }
    }

    @Test
    fun radioScreenShowsTheStationStepsSeeksScansAndTogglesStereo() {
        tuneRadio()
        val view = (open(1) as RadioContent).requireView()
        await("station") { view.text(R.id.style_radio_title) == "Radio One" }
        assertEquals("97.5", view.text(R.id.style_radio_freq_title))
        assertEquals("MHz", view.text(R.id.style_radio_unit))
        assertEquals("FM", view.text(R.id.style_radio_band))
        // the favourite mark stores the station's flag with the radio app
        assertFalse(view.findViewById<CheckBox>(R.id.style_radio_favorite).isChecked)
        view.click(R.id.style_radio_favorite)
        // The tap stores the favourite flag on the provider's station itself.
        assertTrue(RadioProviderUtils.sStations.single().favorite)

        view.click(R.id.style_radio_prev)
        assertEquals("prevStation()", commands.last())
        view.click(R.id.style_radio_next)
        assertEquals("nextStation()", commands.last())
        view.longClick(R.id.style_radio_prev)
        assertEquals("seekPrevStation()", commands.last())
        view.longClick(R.id.style_radio_next)
        assertEquals("seekNextStation()", commands.last())
        // A short press on search sends scanStation(), a long press searchStation().
        view.click(R.id.style_radio_search)
        assertEquals("scanStation()", commands.last())
        view.longClick(R.id.style_radio_search)
        assertEquals("searchStation()", commands.last())

        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.style_radio_stereo_text).visibility)
        view.click(R.id.style_radio_stereo)
        assertEquals("stereo(false)", commands.last())
        radio.mStereo.value = 0
        idleFrames()
        assertEquals(View.GONE, view.findViewById<View>(R.id.style_radio_stereo_text).visibility)
        view.click(R.id.style_radio_stereo)
        assertEquals("stereo(true)", commands.last())

        view.click(R.id.style_media_eq)
        assertEquals("sendCmd(133,545)", commands.last())
    }

    @Test
    fun radioScreenListsTheChannelsOfTheBandSwitchesBandsAndATapTunes() {
        tuneRadio()
        val view = (open(1) as RadioContent).requireView()
        await("FM channels") { view.rows().size == 3 && view.rows().all { it != null } }
        // Worked: 8750, 9750 and 10110 show as 87.5, 97.5 and 101.1; the fourth channel, with
        // frequency 0, is left out.
        assertEquals(listOf("87.5", "97.5", "101.1"), view.rows().map { it!!.text(R.id.music_item_title) })
        assertEquals("MHz", view.row(0).text(R.id.music_item_unit))
        // mChannel is 1, so only the second row is selected.
        assertEquals(listOf(false, true, false), view.rows().map { it!!.isSelected })
        view.row(2).performClick()
        // The row's position is the channel number sent: row 2 tunes channel 2.
        assertEquals("toChannel(2)", commands.last())

        view.click(R.id.radio_list_band_am)
        assertEquals("toBand(0)", commands.last())
        // The AM tab only sends toBand(0); the test sets the band itself, as the car's reply
        // would, before the list changes.
        radio.mBand.value = 0
        await("AM channels") { view.rows().size == 2 && view.rows().all { it != null } }
        assertEquals(listOf("531", "1008"), view.rows().map { it!!.text(R.id.music_item_title) })
        // AM frequencies are listed as stored, with the unit "KHz".
        assertEquals("KHz", view.row(0).text(R.id.music_item_unit))

        val sent = commands.size
        view.click(R.id.radio_list_favorites)
        // The favourites tab sends no command.
        assertEquals(sent, commands.size)
        view.click(R.id.radio_list_band_fm)
        assertEquals("toBand(65536)", commands.last())
        radio.mBand.value = RadioUtils.BAND_FM
        await("FM channels again") { view.rows().size == 3 && view.rows().all { it != null } }
        // the rows of every list shown leave the app-wide radio state with the screen
        home!!.pause().stop().destroy()
        home = null
        // After the screen is destroyed, no row of any list still observes the app-wide channel
        // value.
        assertFalse(app.radioModel.mChannel.hasObservers())
    }

    @Test
    fun radioFavouritesTabListsTheFavouriteStationsOfTheBandAndATapTunes() {
        tuneRadio()
        RadioProviderUtils.sStations.add(RadioStation("Berlin", 10110, "Radio Two", null).apply { favorite = true })
        // Of the three stations only "Radio Two" is both a favourite and in Berlin: Radio One is
        // not a favourite and Radio Three is in Munich.
        RadioProviderUtils.sStations.add(RadioStation("Munich", 8750, "Radio Three", null).apply { favorite = true })
        val view = (open(1) as RadioContent).requireView()
        view.click(R.id.radio_list_favorites)
        await("favourites") { view.rows().size == 1 && view.rows().all { it != null } }
        assertEquals("101.1", view.row(0).text(R.id.music_item_title))
        view.row(0).performClick()
        // 10110 is channel 2 of the FM table, so tapping its row sends toChannel(2).
        assertEquals("toChannel(2)", commands.last())
    }

    @Test
    fun radioScreenReloadsAnAmTableThatArrivesOnAm() {
        tuneRadio()
        radio.mBand.value = 0
        val view = (open(1) as RadioContent).requireView()
        await("AM channels") { view.rows().size == 2 }
        radio.mAmChannels.value = SparseIntArray().apply { put(0, 531); put(1, 1008); put(2, 1440) }
        // The new AM table arrives while the band is AM; the flag set here is expected to make the
        // screen reload the list and then reset the flag to false.
        radio.amChannelsChanged.value = true
        await("the new AM table") { view.rows().size == 3 }
        assertFalse(radio.amChannelsChanged.value!!)
    }

    @Test
    fun btScreenShowsThePhonesTrackNameAndBatteryAndItsKeysGoToTheCar() {
        bt.isMultiDevice.value = false
        bt.isA2dpConnected.value = true
        bt.title.value = "Track"
        bt.artist.value = "Artist"
        bt.connectedDevName.value = "Phone"
        bt.phoneBattery.value = "3"
        bt.totalTime.value = 200_000
        bt.playTime.value = 65_000
        val view = (open(3) as BtMusicContent).requireView()
        assertEquals("Track", view.text(R.id.style_btav_title))
        assertEquals("Artist", view.text(R.id.style_btav_artist))
        assertEquals("Connected", view.text(R.id.style_btav_conection))
        assertEquals("Phone", view.text(R.id.style_btav_device))
        assertEquals("60%", view.text(R.id.style_btav_battery_value))
        assertEquals("01:05", view.text(R.id.style_btav_play_time))
        // The second time field shows the full 200_000 ms as "03:20", while the position 65_000 ms
        // shows as "01:05".
        assertEquals("03:20", view.text(R.id.style_btav_play_remine))
        assertEquals(65_000, view.findViewById<ProgressBar>(R.id.style_btav_seekbar).progress)

        view.click(R.id.style_btav_prev)
        assertEquals("command(0,133,88)", commands.last())
        view.click(R.id.style_btav_play_pause)
        assertEquals("command(0,133,85)", commands.last())
        view.click(R.id.style_btav_next)
        assertEquals("command(0,133,87)", commands.last())
        view.click(R.id.style_btav_device_manager)
        // The device-manager key sends sendOnClick(514).
        assertEquals("sendOnClick(514)", commands.last())
    }

    @Test
    fun btScreenWithSeveralPhonesShowsTheOneThatPlaysEvenWhenTheFirstPhoneReportsLater() {
        bt.isMultiDevice.value = false
        bt.isA2dpConnected.value = true
        bt.connectedDevName.value = "Phone"
        bt.phoneBattery.value = "3"
        val view = (open(3) as BtMusicContent).requireView()
        assertEquals("60%", view.text(R.id.style_btav_battery_value))

        // Of the two devices, Tablet is the one built with true; the screen is expected to show it
        // and its level 4 as "80%".
        bt.mDevices.value = listOf(SlaveDevice("Phone", 3, false), SlaveDevice("Tablet", 4, true))
        bt.isMultiDevice.value = true
        idleFrames()
        assertEquals("Tablet", view.text(R.id.style_btav_device))
        assertEquals("80%", view.text(R.id.style_btav_battery_value))
        // With several devices, the screen no longer observes the single phone's signal value.
        assertFalse(AutoManager.requestInstance().bluetoothModel.phoneSignal.hasObservers())
        // the first phone's own reports no longer reach the screen
        bt.phoneBattery.value = "1"
        bt.connectedDevName.value = "Phone"
        idleFrames()
        assertEquals("Tablet", view.text(R.id.style_btav_device))
        assertEquals("80%", view.text(R.id.style_btav_battery_value))
    }

    @Test
    fun onlineScreenListsTheStationsAndATapPlaysOne() {
        val stations = listOf(
            RadioSource("http://radio/alpha").apply { id = 11; title = "Alpha"; country = "DE"; local = "Berlin"; type = "Pop" },
            RadioSource("http://radio/beta").apply { id = 12; title = "Beta"; country = "NL"; local = "Amsterdam"; type = "Jazz" })
        MediaProviderUtils.sOnlineRadios.apply { clear(); addAll(stations) }
        app.onlinePresenter.setPlayList(stations)
        app.onlinePresenter.setOnlineState(0)
        app.onlinePresenter.setState(false, stations[0])
        val view = (open(7) as OnlineContent).requireView()
        await("stations") { view.rows().size == 2 && view.rows().all { it != null } }
        await("Alpha") { view.text(R.id.style_radio_freq_title) == "Alpha" }

        view.row(1).performClick()
        assertEquals("playPlayListWithId(8,12)", app.onlinePresenter.calls.last())
        await("Beta") { view.text(R.id.style_radio_freq_title) == "Beta" }
        // Country, place and type are joined with single spaces.
        assertEquals("NL Amsterdam Jazz", view.text(R.id.song_artist))
        assertTrue(view.row(1).isSelected)
        // Many frames run before the icon check, so the playing state reaches the key.
        idleFrames(200)
        assertEquals(R.drawable.icon_style_media_pause, view.iconRes(R.id.music_play_pause))
        // while the stream loads, the play key shows the loading animation
        app.onlinePresenter.setOnlineState(1)
        idleFrames()
        assertTrue(view.findViewById<ImageView>(R.id.music_play_pause).drawable is AnimationDrawable)

        view.click(R.id.style_media_eq)
        assertEquals("sendCmd(133,545)", commands.last())

        // a new station in the media app's list shows once the app reports the change
        MediaProviderUtils.sOnlineRadios.add(RadioSource("http://radio/gamma").apply { id = 13; title = "Gamma" })
        // The screen reloads only after a change is reported on the media app's list URI; adding
        // to the list alone does not show Gamma.
        app.contentResolver.notifyChange(Uri.parse("content://com.valdetra.media/list/8"), null)
        await("three stations") { view.rows().size == 3 }
    }

    @Test
    fun thirdPartyScreenShowsTheAppsMediaAndItsKeysWorkOnlyWhileThatAppIsTheSource() {
        MediaManager.mId3.value = MediaManager.Id3("Tune", "Band")
        MediaManager.mMediaApp.value = MediaApp("com.example.player", "Player", ColorDrawable(0xFF00FF00.toInt()))
        MediaManager.mPlayTime.value = MediaManager.PlayTime(185_000, 65_000)
        MediaManager.mIcon.value = null
        tuneRadio()
        // The panel is opened on radio first, then switched to source 5, which has no screen of
        // its own, so the third-party screen takes its place.
        open(1)
        // another source that the panel has no tab for
        app.mainModel.appId.value = 5
        idleFrames(600)
        val view = (screen() as ThirdContent).requireView()
        assertTrue(view.isShown)
        assertEquals("Tune", view.text(R.id.style_radio_freq_title))
        assertEquals("Band", view.text(R.id.song_artist))
        assertEquals("Player", view.text(R.id.style_media_app_title))
        assertEquals("01:05", view.text(R.id.play_time))
        // The full 185_000 ms shows as "03:05", the position 65_000 ms as "01:05".
        assertEquals("03:05", view.text(R.id.totle_time))
        val sent = commands.size
        view.click(R.id.music_play_pause)
        // While the source is 5, the keys send no command.
        assertEquals(sent, commands.size)

        // With the source 10 the same keys send commands, in the order pressed.
        app.mainModel.appId.value = 10
        idleFrames()
        view.click(R.id.music_prev)
        assertEquals("command(0,133,88)", commands.last())
        view.click(R.id.music_play_pause)
        assertEquals("command(0,133,85)", commands.last())
        view.click(R.id.music_next)
        assertEquals("command(0,133,87)", commands.last())

        // with no app and no media app installed, a tap on the icon starts nothing
        shadowOf(app).checkActivities(true)
        MediaManager.mMediaApp.value = MediaApp("", "", null)
        view.click(R.id.media_icon)
        // the icon's work ends with the view: a later icon never reaches the old view
        val icon = view.findViewById<ImageView>(R.id.media_icon)
        val shown = icon.drawable
        MediaManager.mIcon.value = ColorDrawable(Color.RED)
        // The screen is detached right after a new icon is published; 50 rounds of sleep and
        // frames give any late work time to land on the old view.
        screen().let { it.parentFragmentManager.beginTransaction().detach(it).commitNow() }
        repeat(50) { Thread.sleep(5); idleFrames() }
        assertSame(shown, icon.drawable)
    }
}
