/*
 * Runs the launcher as it would run on a device, with Robolectric as the host, and drives it
 * through a scripted list of steps from a system property. `start` opens MainActivity as home;
 * each step goes through `perform`, then 600 ms of simulated time, then `report`. `report` plays
 * the host's part (it gives TaskViews their surfaces, binds the notification listener, and pushes
 * the program's own started activities), then prints the program's output. `activities` is the
 * activity stack shared by every step: home is at the bottom and the front activity is last. The
 * stack is torn down by `home`, by `restart` and by finishing activities. `frame` composes the
 * activity and its dialogs, and both touch steps and screenshots use it.
 */
package com.valdetra.launcher

import android.app.Activity
import android.app.ActivityOptions
import android.app.NotificationManager
import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.util.SparseIntArray
import android.view.Display
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageSwitcher
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewAnimator
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.valdetra.embed.TaskView
import com.valdetra.launcher.media.MediaManager
import com.valdetra.launcher.style.createSurface
import com.valdetra.launcher.style.installApp
import com.valdetra.manger.AutoManager
import com.valdetra.media.entities.AudioSource
import com.valdetra.media.entities.RadioSource
import com.valdetra.media.provider.MediaProviderUtils
import com.valdetra.radio.entities.RadioStation
import com.valdetra.radio.provider.RadioProviderUtils
import java.io.File
import java.lang.reflect.ParameterizedType
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystemProperties
import org.robolectric.shadows.ShadowViewGroup
import qin.skin.SkinCore

/**
 * The host's ViewAnimator shadow keeps its own current child, which ViewSwitcher's next view never
 * reads, so the home wallpaper could show an empty child; with this one the real code runs.
 */
@Implements(ViewAnimator::class)
class ShadowRealViewAnimator : ShadowViewGroup()

/**
 * The start command (README): Robolectric plays the host. It starts LauncherApplication and
 * MainActivity as the home screen, performs the steps of -Dlauncher.steps (separated by ';'), then
 * prints what the program did and shows, and writes a screenshot. Not a test: surefire runs only
 * classes named *Test.
 *
 * Steps: tap:ID[:N], longpress:ID[:N] (the Nth shown view of that id name, dialogs first, or its
 * nearest ancestor that takes the click, such as a list's row; tap:page / longpress:page the host
 * pager's current page), touch:ID[:N]:X,Y (a finger down and up at X,Y inside that view),
 * page:N (swipe the host pager to page N), back (a shown dialog's first), home, intent:ACTION
 * (delivered to MainActivity), broadcast:ACTION[:KEY=VALUE],
 * set:Model.field=VALUE (a LiveData of a car stand-in model, e.g. MainModel.appId=1, bt.BluetoothModel.phoneBattery=60 or
 * MainModel.hideApps=com.a,com.b), trip:speed=VALUE (the trip computer, any of its setters),
 * app:PKG=Label[:system] / unapp:PKG (install or remove an app with a launcher activity PKG.Main),
 * night:1 / night:0 (the driver switches the theme), songs:Title/Artist,... (the music play list),
 * favorites:N,... (its favourite songs), online:Title,... (the online radio stations),
 * play:songs:N / play:online:N (the media app plays that item), stations:FREQ=Name,... (the radio
 * provider's stations of the car's city), channels:fm=FREQ,... / channels:am=FREQ,... (the radio's
 * channel table), session:PKG=Title/Artist (another app's active media session; session: ends it),
 * restart (a new LauncherApplication on the same files, MainActivity again), wait:MS,
 * screenshot[:NAME].
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi", shadows = [ShadowDrawableWallpaperManager::class, ShadowRealViewAnimator::class])
class LauncherStart {
    /** The running LauncherApplication: a restart makes a new one. */
    private val app get() = LauncherApplication.me
    /**
     * The bottom entry is always the home MainActivity, which `report` reads for the wallpaper;
     * `top` is the last entry.
     */
    private val activities = ArrayDeque<ActivityController<out Activity>>()
    private val top: Activity get() = activities.last().get()
    /**
     * Increases with every screenshot, so the files sort in the order they were taken.
     */
    private var shot = 0
    /** The notification listener that the host bound, once the program granted it access. */
    private var listener: MediaManager? = null

    @Test
    fun start() {
        startHome()
        report("start")
        // Empty and blank steps are dropped, so "tap:a;;home;" performs two steps.
        for (step in System.getProperty("launcher.steps", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            println("== $step")
            perform(step)
            idle(600)
            report(step)
        }
        screenshot("screen")
        println("visible views of ${top.javaClass.simpleName}:")
        printViews(top.window.decorView, "  ")
    }

    private fun startHome() {
        // The listener is bound after create but before start and resume, so access granted during
        // onCreate already has a connected listener when home becomes visible.
        val home = Robolectric.buildActivity(MainActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).create()
        bindListener()
        activities.add(home.start().postCreate(null).resume().visible())
        idle(1000)
    }

    /** Once the program granted itself notification access, the system lists and binds the listener. */
    private fun bindListener() {
        val access = ComponentName(app, MediaManager::class.java)
        // Binds at most once per application, and only after the program has granted itself
        // access.
        if (listener != null || !app.getSystemService(NotificationManager::class.java).isNotificationListenerAccessGranted(access)) return
        // Lists the component in secure settings the way the system records enabled listeners.
        android.provider.Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", access.flattenToString())
        listener = Robolectric.setupService(MediaManager::class.java).also { it.onListenerConnected() }
    }

    private fun idle(ms: Long) {
        // Advances the clock by `ms` and runs what came due, then runs anything those tasks posted
        // for now.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun view(name: String): View {
        // An unknown name gives id 0, findViewById then returns null, and the step fails with the
        // view and activity named.
        val id = app.resources.getIdentifier(name, "id", app.packageName)
        return top.findViewById(id) ?: throw IllegalArgumentException("no view @id/$name on ${top.javaClass.simpleName}")
    }

    private fun perform(step: String) {
        // Splits on the first colon only: "tap:row:2" gives verb "tap" and arg "row:2"; "home"
        // gives an empty arg.
        val verb = step.substringBefore(':')
        val arg = step.substringAfter(':', "")
        when (verb) {
            "tap" -> target(arg, View::isClickable).performClick()
            "longpress" -> target(arg, View::isLongClickable).performLongClick()
            "touch" -> {
                frame() // the finger comes to what the display shows: the views have drawn
                // The last colon separates the point: "touch:list:1:40,20" targets the second
                // shown "list" and touches (40, 20). Any view qualifies, with no ancestor search.
                val view = target(arg.substringBeforeLast(':')) { true }
                val (x, y) = arg.substringAfterLast(':').split(',').map { it.toFloat() }
                val down = SystemClock.uptimeMillis()
                for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
                    // Both events share one downTime and the up comes 50 ms later. The coordinates
                    // are in the view's own frame because the events go straight to that view.
                    val event = MotionEvent.obtain(down, if (action == MotionEvent.ACTION_UP) down + 50 else down, action, x, y, 0)
                    view.dispatchTouchEvent(event)
                    event.recycle()
                }
            }
            "page" -> view("viewPager").let { (it as ViewPager2).setCurrentItem(arg.toInt(), false) }
            "back" -> dialogs().lastOrNull()?.onBackPressed() ?: top.onBackPressed()
            "home" -> home(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME))
            "intent" -> home(Intent(arg))
            "broadcast" -> app.sendBroadcast(Intent(arg.substringBefore(':')).apply {
                // An extra is added only when the text after the second colon contains '=';
                // "broadcast:A:k=v" puts the string "v" under "k". Values are always strings.
                arg.substringAfter(':', "").takeIf { it.contains('=') }?.let { putExtra(it.substringBefore('='), it.substringAfter('=')) }
            })
            "set" -> {
                // "MainModel.appId" has one dot, so the class is "main.MainModel" (prefix with
                // Model removed, lowercased, as the package). "bt.BluetoothModel.phoneBattery" has
                // two, so everything before the last dot is used. The field must be public, and it
                // is read from an instance made by the public no-argument constructor.
                val (target, value) = arg.split('=', limit = 2)
                val cls = Class.forName("com.valdetra.manger.module." +
                    (if (target.count { it == '.' } > 1) target.substringBeforeLast('.') else
                        target.substringBefore('.').removeSuffix("Model").lowercase() + "." + target.substringBefore('.')))
                val field = cls.getField(target.substringAfterLast('.'))
                @Suppress("UNCHECKED_CAST")
                val data = field.get(cls.getConstructor().newInstance()) as MutableLiveData<Any?>
                // The LiveData's type argument chooses the conversion.
                // MutableLiveData<List<String>> yields List, and a plain type argument is used as
                // it is. Without generic information the class of the current value decides, and
                // null leads to the int-or-string fallback in `convert`.
                val type = (field.genericType as? ParameterizedType)?.actualTypeArguments?.get(0)
                data.value = convert(value, ((type as? ParameterizedType)?.rawType ?: type) as? Class<*> ?: data.value?.javaClass)
            }
            "trip" -> {
                val (field, value) = arg.split('=', limit = 2)
                // The setter is matched without regard to case, so "trip:speed=60" finds setSpeed;
                // the first match wins and 60 is converted to its first parameter type.
                val setter = app.mTripManager.javaClass.methods.first { it.name.equals("set$field", true) }
                setter.invoke(app.mTripManager, convert(value, setter.parameterTypes[0]))
            }
            "app" -> {
                val (pkg, label) = arg.split('=', limit = 2)
                // "app:com.x=X:system" installs label "X" as a system app; without the suffix the
                // whole text after '=' is the label.
                installApp(pkg, label.substringBefore(':'), label.endsWith(":system"))
                app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:$pkg")))
            }
            "unapp" -> {
                // Removes the PKG.Main activity and the package, then announces the removal.
                shadowOf(app.packageManager).apply { removeActivity(ComponentName(arg, "$arg.Main")); removePackage(arg) }
                app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:$arg")))
            }
            "night" -> {
                // The property must be set before the configuration change, because the change is
                // what makes the application and every stacked activity read it.
                ShadowSystemProperties.override("persist.syu.thememode", arg)
                val config = Configuration(app.resources.configuration)
                app.onConfigurationChanged(config)
                activities.forEach { it.configurationChange(config) }
            }
            // the media and radio apps' data, as those apps report it to their stand-ins
            "songs" -> {
                // "songs:Hello/Adele,Rain" gives ids 1 and 2, files /music/Hello.mp3 and
                // /music/Rain.mp3, and an empty artist for Rain.
                val songs = items(arg).mapIndexed { i, song ->
                    val title = song.substringBefore('/')
                    AudioSource(i + 1L, "/music/$title.mp3").apply { displayName = title; artist = song.substringAfter('/', "") }
                }
                // The shared list is refilled in place, the presenter gets the same objects, and
                // then the media list URI is notified.
                MediaProviderUtils.sPlayList.apply { clear(); addAll(songs) }
                app.musicPresenter.setPlayList(songs)
                changed("content://com.valdetra.media/list/1")
            }
            "favorites" -> {
                // Indices are zero-based positions in the current play list, so `songs` must come
                // first; "favorites:0,2" marks the first and third songs. An index out of range
                // throws.
                val favorites = items(arg).map { MediaProviderUtils.sPlayList[it.toInt()] }
                MediaProviderUtils.sPlayList.forEach { it.favorite = it in favorites }
                MediaProviderUtils.sFavorites.apply { clear(); addAll(favorites) }
                changed("content://com.valdetra.media/list/1")
            }
            "online" -> {
                val stations = items(arg).mapIndexed { i, title ->
                    RadioSource("http://radio/$i").apply { id = i + 1L; this.title = title; displayName = title }
                }
                MediaProviderUtils.sOnlineRadios.apply { clear(); addAll(stations) }
                app.onlinePresenter.setPlayList(stations)
                changed("content://com.valdetra.media/list/8")
            }
            "play" -> arg.split(':').let { (kind, n) ->
                if (kind == "songs") app.musicPresenter.setState(true, MediaProviderUtils.sPlayList[n.toInt()])
                else app.onlinePresenter.setState(true, MediaProviderUtils.sOnlineRadios[n.toInt()])
            }
            "stations" -> RadioProviderUtils.sStations.apply {
                clear()
                // The station's city is the model's current city, or "DEF" when none is set;
                // "stations:875=Alpha" adds frequency 875 named Alpha.
                addAll(items(arg).map { RadioStation(app.mainModel.city.value ?: "DEF", it.substringBefore('=').toInt(), it.substringAfter('='), null) })
            }
            "channels" -> {
                val (band, freqs) = arg.split('=', limit = 2)
                val table = SparseIntArray()
                // FM keys start at 65536 and AM keys at 0, then count up by position:
                // "channels:fm=875,901" stores 65536→875 and 65537→901.
                items(freqs).forEachIndexed { i, freq -> table.put((if (band == "fm") 65536 else 0) + i, freq.toInt()) }
                // The table is set before the changed flag, so observers of the flag already see
                // the new table.
                if (band == "fm") app.radioModel.apply { mFmChannels.value = table; fmChannelsChanged.value = true }
                else app.radioModel.apply { mAmChannels.value = table; amChannelsChanged.value = true }
            }
            // another app's active media session, as the system lists it to the notification listener
            "session" -> {
                val sessions = shadowOf(app.getSystemService(MediaSessionManager::class.java))
                // Existing controllers are always cleared, so a bare "session:" leaves no session;
                // otherwise exactly one playing controller is listed.
                sessions.clearControllers()
                if (arg.isNotEmpty()) {
                    val (pkg, song) = arg.split('=', limit = 2)
                    val controller = MediaController(app, MediaSession(app, pkg).sessionToken)
                    shadowOf(controller).setPackageName(pkg)
                    shadowOf(controller).setMetadata(MediaMetadata.Builder()
                        .putString(MediaMetadata.METADATA_KEY_TITLE, song.substringBefore('/'))
                        .putString(MediaMetadata.METADATA_KEY_ARTIST, song.substringAfter('/', "")).build())
                    // Playing at position 0 and normal speed.
                    shadowOf(controller).setPlaybackState(PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1f).build())
                    sessions.addController(controller)
                }
            }
            "restart" -> {
                // The stack is torn down newest first, and the listener is disconnected so
                // `startHome` binds a fresh one. startAgain's result is not kept because `app`
                // reads LauncherApplication.me on every use.
                while (activities.isNotEmpty()) activities.removeLast().pause().stop().destroy()
                listener?.onListenerDisconnected()
                listener = null
                startAgain(app.baseContext)
                startHome()
            }
            "wait" -> idle(arg.toLong())
            "screenshot" -> screenshot(arg.ifEmpty { "step" })
            else -> throw IllegalArgumentException("unknown step $step")
        }
    }

    /**
     * Empty pieces are dropped, so "" gives an empty list and trailing commas do no harm.
     */
    private fun items(list: String) = list.split(',').filter { it.isNotEmpty() }

    private fun changed(uri: String) = app.contentResolver.notifyChange(Uri.parse(uri), null)

    /** The program's dialogs on screen, the latest last. */
    private fun dialogs() = ShadowDialog.getShownDialogs().filter { it.isShowing }

    /**
     * isShown does not catch views clipped out of sight, such as pager pages beside the current
     * one; getGlobalVisibleRect returns false when no part is visible.
     */
    private fun View.onScreen() = isShown && getGlobalVisibleRect(Rect())

    /**
     * tap:ID[:N]: the Nth view of that id among the shown ones, a dialog's before the activity's,
     * or its nearest ancestor that takes the click; "page" is the host pager's current page.
     */
    private fun target(arg: String, takes: (View) -> Boolean): View {
        val name = arg.substringBefore(':')
        if (name == "page") {
            val pager = view("viewPager") as ViewPager2
            // ViewPager2's first child is its RecyclerView. The current page's holder must be
            // bound, otherwise `!!` throws. The first child of that page is returned as it is,
            // without using `takes`.
            val holder = (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(pager.currentItem)!!
            return (holder.itemView as ViewGroup).getChildAt(0)
        }
        val id = app.resources.getIdentifier(name, "id", app.packageName)
        val found = mutableListOf<View>()
        // The latest dialog is searched first, then older dialogs, then the activity, and N counts
        // across that whole order.
        val roots = dialogs().reversed().map { it.window!!.decorView }
        (roots + top.window.decorView).forEach { collect(it, { it.id == id }, found) }
        // With no ":N" the first match is used.
        val view = found.getOrNull(arg.substringAfter(':', "0").toInt())
            ?: throw IllegalArgumentException("no shown @id/$name number ${arg.substringAfter(':', "0")}")
        // Walks up through the parents, so tapping a label inside a list row reaches the clickable
        // row; if no ancestor qualifies, the view itself is used.
        return generateSequence(view) { it.parent as? View }.firstOrNull(takes) ?: view
    }

    private fun collect(view: View, wanted: (View) -> Boolean, found: MutableList<View>) {
        // A view that is not on screen prunes its whole subtree.
        if (!view.onScreen()) return
        if (wanted(view)) found.add(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i), wanted, found)
    }

    /** MainActivity is singleTask: the home screen takes the intent when it is in front. */
    private fun home(intent: Intent) {
        // Everything above home is destroyed before the intent arrives, so home is in front when
        // it gets it.
        while (activities.size > 1) activities.removeLast().pause().stop().destroy()
        activities.last().newIntent(intent)
    }

    /** A String stays a String; a list is comma-separated. */
    private fun convert(value: String, type: Class<*>?): Any? = when (type) {
        // Known types are parsed strictly, so "abc" for an Int throws.
        Int::class.javaObjectType, Int::class.javaPrimitiveType -> value.toInt()
        Float::class.javaObjectType, Float::class.javaPrimitiveType -> value.toFloat()
        Double::class.javaObjectType, Double::class.javaPrimitiveType -> value.toDouble()
        Long::class.javaObjectType, Long::class.javaPrimitiveType -> value.toLong()
        Boolean::class.javaObjectType, Boolean::class.javaPrimitiveType -> value.toBoolean()
        String::class.java -> value
        else -> if (type != null && List::class.java.isAssignableFrom(type)) items(value) else value.toIntOrNull() ?: value
    }

    /**
     * The host's part, then what the program started and sent; an activity of its own is started
     * in front. The host gives each shown TaskView its surface and binds the notification listener
     * once the program granted it access.
     */
    private fun report(step: String) {
        val taskViews = mutableListOf<View>()
        collect(top.window.decorView, { it is TaskView }, taskViews)
        // Only TaskViews that still have no display get a surface, each followed by 600 ms for the
        // program to react.
        for (taskView in taskViews.filterIsInstance<TaskView>().filter { it.displayId == Display.INVALID_DISPLAY }) {
            createSurface(taskView)
            idle(600)
        }
        bindListener()
        while (true) {
            // Drains every recorded start. All of them are printed, but only activities in the
            // program's own package are built and pushed in front.
            val launch = shadowOf(app).nextStartedActivityForResult ?: break
            val intent = launch.intent
            // The display comes from the ActivityOptions bundle, if one was passed.
            val display = launch.options?.let { ActivityOptions.fromBundle(it).launchDisplayId } ?: Display.INVALID_DISPLAY
            println("started: $intent" + if (display != Display.INVALID_DISPLAY) " on display $display" else "")
            val component = intent.component
            if (component != null && component.packageName == app.packageName) {
                @Suppress("UNCHECKED_CAST")
                val cls = Class.forName(component.className) as Class<out Activity>
                activities.add(Robolectric.buildActivity(cls, intent).setup())
                idle(600)
            }
        }
        AutoManager.requestInstance()?.commands?.let { commands ->
            commands.forEach { println("car command: $it") }
            // Clearing after printing means each report shows only the commands sent since the
            // previous one.
            commands.clear()
        }
        // Finished activities are popped from the front, but the home entry is never removed.
        while (activities.size > 1 && top.isFinishing) activities.removeLast().pause().stop().destroy()
        val preferences = app.getSharedPreferences(LauncherApplication.NAME_SP, Context.MODE_PRIVATE)
        val saved = preferences.getString(LauncherApplication.DEF_WALLPAPER, null)
        // The stored colour is printed as eight hex digits: 0xFF112233 prints as #FF112233, and
        // "none" if nothing is saved.
        val color = preferences.all[LauncherApplication.DEF_VEHICLE_COLOR]?.let { "#%08X".format(it) } ?: "none"
        val switcher = activities.first().get().findViewById<ImageSwitcher>(R.id.home_wallpaper)
        // Reports the last child of the switcher that holds a drawable.
        val shows = (0 until switcher.childCount).mapNotNull { (switcher.getChildAt(it) as ImageView).drawable }.lastOrNull()
        println("wallpaper: saved $saved, vehicle colour saved $color, skin in use ${SkinCore.skinCore().isSkinUsing()}, home shows ${describe(shows)}, " +
            "system ${describe(WallpaperManager.getInstance(app).drawable)}")
        println("after $step: ${top.javaClass.simpleName} in front")
    }

    /** Size and centre colour of a drawable. */
    private fun describe(drawable: Drawable?): String {
        // Drawables without an intrinsic size, such as a ColorDrawable with its -1, are reported
        // as "nothing".
        if (drawable == null || drawable.intrinsicWidth <= 0 || drawable.intrinsicHeight <= 0) return "nothing"
        // The bounds are saved and restored so that drawing off screen leaves the drawable's
        // on-screen layout as it was.
        val bounds = drawable.copyBounds()
        val bmp = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
        drawable.setBounds(0, 0, bmp.width, bmp.height)
        drawable.draw(Canvas(bmp))
        drawable.bounds = bounds
        // A 1280x720 drawable reports the pixel at (640, 360).
        return "${bmp.width}x${bmp.height} centre #%08X".format(bmp.getPixel(bmp.width / 2, bmp.height / 2))
    }

    /** The views on screen (pages of the pager beside the current one are not). */
    private fun printViews(view: View, indent: String) {
        if (!view.onScreen()) return
        // Only ids whose top byte is 0x7f, the app's own resource package, get an entry name
        // looked up; other ids print none. Views with neither an id nor text are skipped, but
        // their children are still visited.
        val id = if (view.id ushr 24 == 0x7f) "@id/" + app.resources.getResourceEntryName(view.id) else ""
        val text = (view as? TextView)?.text?.takeIf { it.isNotEmpty() }?.let { " \"$it\"" } ?: ""
        if (id.isNotEmpty() || text.isNotEmpty()) println("$indent${view.javaClass.simpleName} $id$text")
        if (view is ViewGroup) for (i in 0 until view.childCount) printViews(view.getChildAt(i), "$indent  ")
    }

    /** The activity with the program's dialogs over it, each at its window's place. */
    private fun frame(): Bitmap {
        val root = top.window.decorView
        // The decor view must already be laid out, since a bitmap of width or height 0 cannot be
        // created.
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        root.draw(canvas)
        for (dialog in dialogs()) {
            val decor = dialog.window!!.decorView
            // Each dialog is drawn at its window's screen offset, so the overlay lines up with the
            // activity beneath it.
            val at = IntArray(2).also { decor.getLocationOnScreen(it) }
            canvas.save()
            canvas.translate(at[0].toFloat(), at[1].toFloat())
            decor.draw(canvas)
            canvas.restore()
        }
        return bmp
    }

    private fun screenshot(name: String) {
        val bmp = frame()
        // Written under screenshot.dir, or "target" by default, for example launcher-3-step.png.
        val out = File(System.getProperty("screenshot.dir", "target"), "launcher-${++shot}-$name.png").absoluteFile
        out.parentFile.mkdirs()
        // PNG is lossless, so the quality value of 100 has no effect.
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: $out")
    }
}
