/*
 * Robolectric tests of the media cards: the home-screen Style*Widget fragments and the dashboard
 * Negative* fragments. Each card is hosted, resumed, in an activity of its own. State goes in
 * through the app's music and online presenters, the Bluetooth, main and radio models, the
 * provider lists, and MediaManager's shared values, and a media session drives the third-party
 * cards. Results are read from the card views, from the presenters' calls list, from AutoManager's
 * commands list and from the intents the activity started. Because that state outlives a test,
 * every host is destroyed afterwards, and each test sets the values it depends on itself.
 */
package com.valdetra.launcher.style.media

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.media.AudioManager
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.valdetra.launcher.LauncherApplication
import com.valdetra.launcher.R
import com.valdetra.launcher.media.MediaApp
import com.valdetra.launcher.media.MediaManager
import com.valdetra.launcher.style.StyleModel
import com.valdetra.launcher.style.negative.NegativeBtMusic
import com.valdetra.launcher.style.negative.NegativeMedia
import com.valdetra.launcher.style.negative.NegativeMusic
import com.valdetra.launcher.style.negative.NegativeOnline
import com.valdetra.launcher.style.negative.NegativeRadio
import com.valdetra.manger.AutoManager
import com.valdetra.manger.module.bt.BluetoothModel
import com.valdetra.manger.module.main.MainModel
import com.valdetra.manger.module.radio.RadioModel
import com.valdetra.media.MediaFiles
import com.valdetra.media.entities.MediaSource
import com.valdetra.media.entities.RadioSource
import com.valdetra.media.provider.MediaProviderUtils
import com.valdetra.radio.entities.RadioStation
import com.valdetra.radio.provider.RadioProviderUtils
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MediaCardsTest {
    private val app = RuntimeEnvironment.getApplication() as LauncherApplication
    /**
     * A getter, so every read goes through requestInstance() again rather than keeping one
     * reference.
     */
    private val commands get() = AutoManager.requestInstance().commands
    /**
     * A fresh BluetoothModel; the cards are expected to see the values set on it, so its values
     * are shared beyond this instance.
     */
    private val bt = BluetoothModel()
    private val hosts = mutableListOf<ActivityController<AppCompatActivity>>()
    /**
     * The activity of the card hosted most recently; startedAction reads its started intents.
     */
    private val activity get() = hosts.last().get()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the work thread of MusicRes/RadioRes, IO coroutines and the main thread until [done]. */
    private fun await(what: String, done: () -> Boolean) {
        // At most 300 rounds, each idling every looper other than the main one and then the main
        // looper; the 5 ms sleep gives real background threads time. The wait stops at the first
        // round where done() holds, and fails with the given name after about 1.5 s of sleeping.
        repeat(300) {
            ShadowLooper.getAllLoopers().filter { it != Looper.getMainLooper() }.forEach { shadowOf(it).idle() }
            idle()
            if (done()) return
            Thread.sleep(5)
        }
        throw AssertionError("never: $what")
    }

    /** The car's state outlives a test: its cards go, so that they no longer observe it. */
    @After
    fun closeCards() = hosts.forEach { it.pause().stop().destroy() }

    /** The card in an activity of its own, resumed. */
    private fun <T : Fragment> host(card: T): View {
        // setup() takes the activity to resumed, so a card added to it is resumed as well.
        hosts.add(Robolectric.buildActivity(AppCompatActivity::class.java).setup())
        // A generated id keeps the container's id unique, so the fragment can be added to it.
        val container = FrameLayout(activity).apply { id = View.generateViewId() }
        activity.setContentView(container)
        // commitNow attaches the card and creates its view at once; the idle that follows delivers
        // values posted to the main looper.
        activity.supportFragmentManager.beginTransaction().add(container.id, card).commitNow()
        idle()
        return card.requireView()
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * The resource id the shown drawable was created from, as Robolectric recorded it.
     */
    private fun View.iconRes(id: Int) = shadowOf(findViewById<ImageView>(id).drawable).createdFromResId
    /**
     * Null when the image is not a bitmap drawable, so an await on a width keeps waiting until a
     * bitmap arrives.
     */
    private fun View.bitmapWidth(id: Int) = (findViewById<ImageView>(id).drawable as? BitmapDrawable)?.bitmap?.width
    private fun View.click(id: Int) = findViewById<View>(id).performClick()

    private fun song(path: String, title: String, artist: String) =
        MediaSource(path).apply { displayName = title; this.artist = artist; duration = 185_000 }

    private fun startedAction(): Pair<String?, String?> =
        shadowOf(activity).nextStartedActivity.let { it.action to (it.`package` ?: it.component?.packageName) }

    @Test
    fun musicCardShowsTheSongItsCoverAndThePlayState() {
        app.musicPresenter.setState(true, song("/music/a.mp3", "Song A", "Singer"))
        val card = host(StyleMusicWidget())
        assertEquals("Music", card.text(R.id.style_media_type_name))
        assertEquals("Song A", card.text(R.id.media_title))
        assertEquals("Singer", card.text(R.id.media_artist))
        assertEquals(R.drawable.icon_style_media_pause, card.iconRes(R.id.media_play_pause))
        // a song without a cover gets one of the random music icons, rounded to 240 px
        await("cover") { card.bitmapWidth(R.id.media_icon) == 240 }

        // With MediaFiles.UNKNOWN as the name, the title falls back to the card's type name
        // "Music" and the artist to "Unknown artist".
        app.musicPresenter.setState(false, MediaSource("/music/b.mp3").apply { displayName = MediaFiles.UNKNOWN })
        assertEquals("Music", card.text(R.id.media_title))
        assertEquals("Unknown artist", card.text(R.id.media_artist))
        assertEquals(R.drawable.icon_style_media_play, card.iconRes(R.id.media_play_pause))
    }

    @Test
    fun musicAndOnlineKeysGoToTheirPlaybackService() {
        val a = song("/music/a.mp3", "Song A", "Singer")
        val b = song("/music/b.mp3", "Song B", "Singer")
        for (card in listOf(StyleMusicWidget(), NegativeMusic(), StyleOnlineWidget(), NegativeOnline())) {
            // Both music cards use the music presenter and both online cards the online one; each
            // presenter starts paused on song a with the list [a, b].
            val presenter = if (card is StyleMusicWidget || card is NegativeMusic) app.musicPresenter else app.onlinePresenter
            presenter.setPlayList(listOf(a, b))
            presenter.setState(false, a)
            val view = host(card)
            // Counting the calls made so far means only the three clicks below are compared.
            val calls = presenter.calls.size
            view.click(R.id.media_play_pause)
            view.click(R.id.media_next)
            view.click(R.id.media_prev)
            assertEquals(card.javaClass.simpleName, listOf("play()", "next()", "prev()"), presenter.calls.drop(calls))
            // The presenter is expected to be playing after play, next and prev.
            assertTrue(presenter.isPlaying)
        }
        // the music card shows the song that the service went on to
        val view = host(StyleMusicWidget())
        // The music presenter is playing again from the loop above, so next moves it to "Song B"
        // and the pause icon shows.
        view.click(R.id.media_next)
        assertEquals("Song B", view.text(R.id.media_title))
        assertEquals(R.drawable.icon_style_media_pause, view.iconRes(R.id.media_play_pause))
    }

    @Test
    fun tappingTheCoverOpensTheScreenOfItsSource() {
        // An empty package, empty label and no icon stand for no media session.
        MediaManager.mMediaApp.value = MediaApp("", "", null)
        val cards = listOf(
            StyleMusicWidget() to "com.valdetra.music", NegativeMusic() to "com.valdetra.music",
            StyleBtMusicWidget() to "com.valdetra.btav", NegativeBtMusic() to "com.valdetra.btav",
            StyleOnlineWidget() to "com.valdetra.online", NegativeOnline() to "com.valdetra.online",
            StyleRadioWidget() to "com.valdetra.radio", NegativeRadio() to "com.valdetra.radio",
            // no app has a media session yet
            StyleMediaWidget() to "com.valdetra.music")
        // Each pair names the intent action expected from the cover; the package expected is
        // always com.valdetra.media. The radio cards have no media_icon and are tapped on
        // style_radio_cover instead.
        for ((card, action) in cards) {
            val view = host(card)
            view.click(if (card is StyleRadioWidget || card is NegativeRadio) R.id.style_radio_cover else R.id.media_icon)
            assertEquals(card.javaClass.simpleName, action to "com.valdetra.media", startedAction())
        }

        // with the session of another app, its cover opens that app
        val player = ComponentName("com.example.player", "com.example.player.Main")
        // The player gets a launcher activity, so a launch intent for its package can resolve.
        shadowOf(app.packageManager).apply {
            addActivityIfNotPresent(player)
            addIntentFilterForActivity(player, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        MediaManager.mMediaApp.value = MediaApp(player.packageName, "Player", null)
        for (card in listOf(StyleMediaWidget(), NegativeMedia())) {
            host(card).click(R.id.media_icon)
            // With the player's session, both third-party cards start the player's launcher
            // component.
            assertEquals(card.javaClass.simpleName, player, shadowOf(activity).nextStartedActivity.component)
        }

        // with no app and no media app installed, the cover starts nothing
        shadowOf(app).checkActivities(true)
        MediaManager.mMediaApp.value = MediaApp("", "", null)
        host(StyleMediaWidget()).click(R.id.media_icon)
    }

    @Test
    fun btCardsShowThePhonesTrack() {
        // The Bluetooth values outlive earlier tests, so they are reset to disconnected with no
        // track first.
        bt.isA2dpConnected.value = false
        bt.title.value = null
        bt.totalTime.value = 0
        bt.playTime.value = 0
        val home = host(StyleBtMusicWidget())
        val dash = host(NegativeBtMusic())
        assertEquals("BT music", home.text(R.id.style_media_type_name))
        for (card in listOf(home, dash)) assertEquals("Bluetooth disconnected", card.text(R.id.media_title))

        bt.isA2dpConnected.value = true
        bt.title.value = "Road"
        bt.artist.value = "Band"
        bt.totalTime.value = 185_000
        bt.playTime.value = 65_000
        // The posted values reach the views only after the main looper is idled.
        idle()
        for (card in listOf(home, dash)) {
            assertEquals("Road", card.text(R.id.media_title))
            assertEquals("Band", card.text(R.id.media_artist))
        }
        // The dashboard card alone has a progress bar: 65_000 ms is "01:05", and the second time
        // field shows the full 185_000 ms as "03:05".
        assertEquals(65_000, dash.findViewById<SeekBar>(R.id.media_progress).progress)
        assertEquals("01:05", dash.text(R.id.media_play_time))
        assertEquals("03:05", dash.text(R.id.media_play_remine))
    }

    @Test
    fun btCardGetsAnIconForEachTrack() {
        bt.isA2dpConnected.value = true
        val card = host(StyleBtMusicWidget())
        // The icon is cleared first, so the await below can be met only by the icon made for the
        // new title.
        card.findViewById<ImageView>(R.id.media_icon).setImageDrawable(null)
        bt.title.value = "Another road"
        // the Bluetooth track has no cover: one of the random music icons, rounded to 240 px
        await("BT icon") { card.bitmapWidth(R.id.media_icon) == 240 }
    }

    @Test
    fun btAndThirdPartyKeysSendMediaKeysToTheCar() {
        for (card in listOf(StyleBtMusicWidget(), NegativeBtMusic(), NegativeMedia())) {
            // The commands list is shared, so it is emptied for each card.
            commands.clear()
            val view = host(card)
            view.click(R.id.media_prev)
            view.click(R.id.media_play_pause)
            view.click(R.id.media_next)
            // The clicks go prev, play/pause, next, and the three command strings are expected in
            // that same order.
            assertEquals(card.javaClass.simpleName,
                listOf("command(0,133,88)", "command(0,133,85)", "command(0,133,87)"), commands)
        }
        commands.clear()
        val view = host(StyleMediaWidget())
        view.click(R.id.media_play_pause)
        view.click(R.id.media_next)
        // On StyleMediaWidget only play/pause and next are tapped and checked.
        assertEquals(listOf("command(0,133,85)", "command(0,133,87)"), commands)
    }

    @Test
    fun sourceChooserRequestsTheFocusAndSwitchesTheCarToTheSource() {
        // A fresh MainModel sets the car's current source to 10; the card is expected to see it,
        // so the state behind it is shared.
        MainModel().appId.value = 10
        val card = host(StyleMediaWidget())
        card.click(R.id.media_check_show_btn)
        val popup = shadowOf(app).latestPopupWindow
        assertTrue(popup.isShowing)
        popup.contentView.findViewById<View>(R.id.btn_check_radio).performClick()
        // Choosing radio sends openAppId(1) and dismisses the popup.
        assertEquals(listOf("openAppId(1)"), commands)
        assertFalse(popup.isShowing)
        // The choice also requests audio focus: the music stream with a full-gain hint.
        val focus = shadowOf(app.getSystemService(AudioManager::class.java)).lastAudioFocusRequest
        assertEquals(AudioManager.STREAM_MUSIC, focus.streamType)
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, focus.durationHint)

        // the source already playing is not opened again
        MainModel().appId.value = 3
        card.click(R.id.media_check_show_btn)
        popup.contentView.findViewById<View>(R.id.btn_check_btav).performClick()
        assertEquals(listOf("openAppId(1)"), commands)
    }

    @Test
    fun onlineCardsShowTheStationAndTheStreamState() {
        val stream = RadioSource("http://radio.example/jazz").apply { displayName = "Jazz FM"; artist = "New York" }
        MediaProviderUtils.sOnlineRadios.clear()
        // The provider's list holds an entry with the same path as the playing stream, but its own
        // title and place fields; the dashboard card is expected to show that entry.
        MediaProviderUtils.sOnlineRadios.add(RadioSource(stream.path).apply {
            title = "Jazz"; country = "US"; local = "NY"; type = "Swing"
        })
        app.onlinePresenter.setOnlineState(0)
        app.onlinePresenter.setState(true, stream)
        val home = host(StyleOnlineWidget())
        val dash = host(NegativeOnline())
        // the home card reads the playing station 100 ms after the change
        ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS)
        assertEquals("Jazz FM", home.text(R.id.media_title))
        assertEquals("New York", home.text(R.id.media_artist))
        assertEquals(R.drawable.icon_style_media_pause, home.iconRes(R.id.media_play_pause))
        // the dashboard card shows the station list's entry of the stream
        await("station") { dash.text(R.id.media_title) == "Jazz" }
        // Country, place and type of the list entry are joined with single spaces.
        assertEquals("US NY Swing", dash.text(R.id.media_artist))
        assertEquals(R.drawable.icon_style_media_pause, dash.iconRes(R.id.media_play_pause))

        app.onlinePresenter.setOnlineState(1)
        assertEquals(R.drawable.icon_style_media_play, home.iconRes(R.id.media_play_pause))
        assertTrue(dash.findViewById<ImageView>(R.id.media_play_pause).drawable is AnimationDrawable)
    }

    @Test
    fun radioCardsShowTheTunedFrequencyAndTheCitysStation() {
        val cover = File.createTempFile("eins", ".png")
        // A real 20×20 PNG, so the cover that loads can be told apart by its width.
        cover.outputStream().use { Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        RadioProviderUtils.sStations.clear()
        // The station's stored path lacks the file's ".png" suffix; the await on a 20 px bitmap
        // expects the card to load the file anyway.
        RadioProviderUtils.sStations.add(RadioStation("Berlin", 9750, "Radio Eins", cover.path.removeSuffix(".png")))
        MainModel().city.value = "Berlin"
        RadioModel().mBand.value = 65536
        // 9750 shows as "97.5" in MHz: the value divided by 100.
        RadioModel().mFreq.value = 9750
        val home = host(StyleRadioWidget())
        val dash = host(NegativeRadio())
        for (card in listOf(home, dash)) {
            assertEquals("97.5", card.text(R.id.style_radio_freq))
            assertEquals("MHz", card.text(R.id.style_radio_unit))
            assertEquals("FM", card.text(R.id.style_radio_band_name))
            await("cover") { card.bitmapWidth(R.id.style_radio_cover) == 20 }
        }
        assertEquals("Radio Eins", home.text(R.id.style_radio_title))

        // a frequency that no station of the city has: no name, the default icon
        RadioModel().mFreq.value = 9800
        // 200 ms of main-looper time, then the background threads, run before the check; the
        // default icon is 64 px wide and the station name is empty.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
        await("default icon") { home.bitmapWidth(R.id.style_radio_cover) == 64 && home.text(R.id.style_radio_title).isEmpty() }
    }

    @Test
    fun radioKeysStepOnClickAndSeekOnLongPress() {
        RadioModel().mFreq.value = 9750
        for (card in listOf(StyleRadioWidget(), NegativeRadio())) {
            commands.clear()
            val view = host(card)
            // A click steps to the previous or next station, a long press seeks; the four commands
            // are expected in the order pressed.
            view.click(R.id.style_radio_prev)
            view.click(R.id.style_radio_next)
            view.findViewById<View>(R.id.style_radio_prev).performLongClick()
            view.findViewById<View>(R.id.style_radio_next).performLongClick()
            assertEquals(card.javaClass.simpleName,
                listOf("prevStation()", "nextStation()", "seekPrevStation()", "seekNextStation()"), commands)
        }
    }

    @Test
    fun radioCardExpandsToTheMediaPanelUnlessOnACall() {
        StyleModel.pipWindowShowing.value = true
        bt.isCalling.value = true
        val card = host(StyleRadioWidget())
        // While a call is on, the expand control is not clickable.
        assertFalse(card.findViewById<View>(R.id.media_expand).isClickable)

        bt.isCalling.value = false
        card.click(R.id.media_expand)
        idle()
        // Once the call ends, a tap on expand sets the PiP flag to false.
        assertEquals(false, StyleModel.pipWindowShowing.value)
    }

    @Test
    fun dashboardMusicCardShowsTheProgressWhilePlaying() {
        app.musicPresenter.setState(true, song("/music/a.mp3", "Song A", "Singer"))
        val card = host(NegativeMusic())
        // Worked: 125_400 ms is 125 s, shown as "02:05"; the second field shows the whole 185_000
        // ms as "03:05".
        app.musicPresenter.setProgress(125_400, 185_000)
        assertEquals(185_000, card.findViewById<SeekBar>(R.id.media_progress).max)
        assertEquals(125_400, card.findViewById<SeekBar>(R.id.media_progress).progress)
        assertEquals("02:05", card.text(R.id.media_play_time))
        assertEquals("03:05", card.text(R.id.media_play_remine))

        app.musicPresenter.setState(false, app.musicPresenter.playingSong)
        // While paused, a progress of 130_000 ms (which would read "02:10") is not shown, so the
        // time stays "02:05".
        app.musicPresenter.setProgress(130_000, 185_000)
        assertEquals("02:05", card.text(R.id.media_play_time))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the rounded cover is drawn
    fun thirdPartyCardsFollowTheActiveSessionOfAnotherApp() {
        val pkg = "com.example.player"
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = "Player" }
        })
        // A controller on a new session's token; its shadow takes the package name, metadata and
        // playback state set below.
        val controller = MediaController(app, MediaSession(app, "player").sessionToken)
        shadowOf(controller).setPackageName(pkg)
        shadowOf(controller).setMetadata(MediaMetadata.Builder()
            .putString(MediaMetadata.METADATA_KEY_TITLE, "Tune")
            .putString(MediaMetadata.METADATA_KEY_ARTIST, "Band")
            .putLong(MediaMetadata.METADATA_KEY_DURATION, 185_000).build())
        // Paused at 65_000 ms, which the dashboard card shows as "01:05".
        shadowOf(controller).setPlaybackState(PlaybackState.Builder().setState(PlaybackState.STATE_PAUSED, 65_000, 1f).build())
        shadowOf(app.getSystemService(MediaSessionManager::class.java)).addController(controller)
        // The controller is registered with the session manager first, and then MediaManager is
        // started as a service and told its listener is connected.
        Robolectric.setupService(MediaManager::class.java).onListenerConnected()

        val home = host(StyleMediaWidget())
        val dash = host(NegativeMedia())
        for (card in listOf(home, dash)) {
            assertEquals("Tune", card.text(R.id.media_title))
            assertEquals("Band", card.text(R.id.media_artist))
            assertEquals(View.VISIBLE, card.findViewById<View>(R.id.style_media_app_icon).visibility)
        }
        // The home card shows the app's label from its installed ApplicationInfo.
        assertEquals("Player", home.text(R.id.style_media_app_title))
        assertEquals("01:05", dash.text(R.id.media_play_time))
        assertEquals("03:05", dash.text(R.id.media_play_remine))

        // the session's art becomes the cover, rounded to the card's icon size (120 px)
        val art = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.MAGENTA) }
        val withArt = MediaMetadata.Builder(controller.metadata).putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, art).build()
        shadowOf(controller).setMetadata(withArt)
        // The new metadata is stored on the controller and then sent to its callbacks, so the
        // cards see the art.
        shadowOf(controller).executeOnMetadataChanged(withArt)
        for (card in listOf(home, dash)) await("art") {
            (card.findViewById<ImageView>(R.id.media_icon).drawable as? BitmapDrawable)?.bitmap
                ?.let { it.width == 120 && it.getPixel(60, 60) == Color.MAGENTA } == true
        }
        // the cover's work ends with the card's view: a later icon never reaches the old view
        val shown = home.findViewById<ImageView>(R.id.media_icon).drawable
        MediaManager.mIcon.value = ColorDrawable(Color.RED)
        // The home card is detached right after a new icon is published; 50 rounds of sleep and
        // idle give any late work time to land on the old view.
        FragmentManager.findFragment<Fragment>(home).let { it.parentFragmentManager.beginTransaction().detach(it).commitNow() }
        repeat(50) { Thread.sleep(5); idle() }
        assertSame(shown, home.findViewById<ImageView>(R.id.media_icon).drawable)
    }
}
