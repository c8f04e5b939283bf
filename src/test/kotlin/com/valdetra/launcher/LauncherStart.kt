package com.valdetra.launcher

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import androidx.viewpager2.widget.ViewPager2
import com.valdetra.manger.AutoManager
import java.io.File
import java.util.concurrent.TimeUnit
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

/**
 * The start command (README): Robolectric plays the host. It starts LauncherApplication and
 * MainActivity as the home screen, performs the steps of -Dlauncher.steps (separated by ';'), then
 * prints what the program did and shows, and writes a screenshot. Not a test: surefire runs only
 * classes named *Test.
 *
 * Steps: tap:ID, longpress:ID (a view by its id name), page:N (swipe the host pager to page N),
 * back, home, intent:ACTION (delivered to MainActivity), broadcast:ACTION[:KEY=VALUE],
 * set:Model.field=VALUE (a LiveData of a car stand-in model, e.g. MainModel.appId=1 or
 * bt.BluetoothModel.bluetoothState=2), trip:speed=VALUE (the trip computer, any of its setters),
 * wait:MS, screenshot[:NAME].
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
class LauncherStart {
    private val app get() = RuntimeEnvironment.getApplication() as LauncherApplication
    private val activities = ArrayDeque<ActivityController<out Activity>>()
    private val top: Activity get() = activities.last().get()
    private var shot = 0

    @Test
    fun start() {
        activities.add(Robolectric.buildActivity(MainActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup())
        idle(1000)
        report("start")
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

    private fun idle(ms: Long) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun view(name: String): View {
        val id = app.resources.getIdentifier(name, "id", app.packageName)
        return top.findViewById(id) ?: throw IllegalArgumentException("no view @id/$name on ${top.javaClass.simpleName}")
    }

    private fun perform(step: String) {
        val verb = step.substringBefore(':')
        val arg = step.substringAfter(':', "")
        when (verb) {
            "tap" -> view(arg).performClick()
            "longpress" -> view(arg).performLongClick()
            "page" -> view("viewPager").let { (it as ViewPager2).setCurrentItem(arg.toInt(), false) }
            "back" -> {
                top.onBackPressed()
                if (top.isFinishing && activities.size > 1) activities.removeLast().pause().stop().destroy()
            }
            "home" -> home(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME))
            "intent" -> home(Intent(arg))
            "broadcast" -> app.sendBroadcast(Intent(arg.substringBefore(':')).apply {
                arg.substringAfter(':', "").takeIf { it.contains('=') }?.let { putExtra(it.substringBefore('='), it.substringAfter('=')) }
            })
            "set" -> {
                val (target, value) = arg.split('=', limit = 2)
                val cls = Class.forName("com.valdetra.manger.module." +
                    (if (target.count { it == '.' } > 1) target.substringBeforeLast('.') else
                        target.substringBefore('.').removeSuffix("Model").lowercase() + "." + target.substringBefore('.')))
                @Suppress("UNCHECKED_CAST")
                val data = cls.getField(target.substringAfterLast('.')).get(cls.getConstructor().newInstance()) as MutableLiveData<Any?>
                data.value = convert(value, data.value)
            }
            "trip" -> {
                val (field, value) = arg.split('=', limit = 2)
                val setter = app.mTripManager.javaClass.methods.first { it.name.equals("set$field", true) }
                setter.invoke(app.mTripManager, convert(value, setter.parameterTypes[0]))
            }
            "wait" -> idle(arg.toLong())
            "screenshot" -> screenshot(arg.ifEmpty { "step" })
            else -> throw IllegalArgumentException("unknown step $step")
        }
    }

    /** MainActivity is singleTask: the home screen takes the intent when it is in front. */
    private fun home(intent: Intent) {
        while (activities.size > 1) activities.removeLast().pause().stop().destroy()
        activities.last().newIntent(intent)
    }

    private fun convert(value: String, like: Any?): Any? = when (like) {
        is Int, Int::class.javaPrimitiveType -> value.toInt()
        is Float, Float::class.javaPrimitiveType -> value.toFloat()
        is Double, Double::class.javaPrimitiveType -> value.toDouble()
        is Long, Long::class.javaPrimitiveType -> value.toLong()
        is Boolean -> value.toBoolean()
        else -> value.toIntOrNull() ?: value
    }

    /** Prints what the program started and sent; an activity of its own is started in front. */
    private fun report(step: String) {
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: break
            println("started: $intent")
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
            commands.clear()
        }
        println("after $step: ${top.javaClass.simpleName} in front")
    }

    /** The views on screen (pages of the pager beside the current one are not). */
    private fun printViews(view: View, indent: String) {
        if (!view.isShown || !view.getGlobalVisibleRect(Rect())) return
        val id = if (view.id ushr 24 == 0x7f) "@id/" + app.resources.getResourceEntryName(view.id) else ""
        val text = (view as? TextView)?.text?.takeIf { it.isNotEmpty() }?.let { " \"$it\"" } ?: ""
        if (id.isNotEmpty() || text.isNotEmpty()) println("$indent${view.javaClass.simpleName} $id$text")
        if (view is ViewGroup) for (i in 0 until view.childCount) printViews(view.getChildAt(i), "$indent  ")
    }

    private fun screenshot(name: String) {
        val root = top.window.decorView
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val out = File(System.getProperty("screenshot.dir", "target"), "launcher-${++shot}-$name.png").absoluteFile
        out.parentFile.mkdirs()
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: $out")
    }
}
