/*
 * Drives a dashboard fragment. Trip events from TripManager update the speed digits, two round
 * meters, a looping driving animation, a compass, mileage, duration, average speed and a speed
 * history chart. Shared view models feed the volume, spectrum and Bluetooth indicators. A child
 * media card is chosen from mainModel.appId and swapped into R.id.media_widget after a short
 * debounce. onResume loads the animation frames on an IO coroutine, sweeps the meters, and after
 * 1500 ms sets isReady, restarts the fixLevel frame loop and registers mListener; onPause removes
 * mListener and clears every callback on mHandler.
 */
package com.valdetra.launcher1.style

import android.graphics.Color
import android.graphics.ComposeShader
import android.graphics.LinearGradient
import android.graphics.PorterDuff
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.LevelListDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.lifecycleScope

import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.utils.ColorTemplate
import com.valdetra.launcher1.LauncherApplication
import com.valdetra.launcher1.MainActivity
import com.valdetra.launcher1.R
import com.valdetra.launcher1.style.negative.NegativeBtMusic
import com.valdetra.launcher1.style.negative.NegativeMedia
import com.valdetra.launcher1.style.negative.NegativeMusic
import com.valdetra.launcher1.style.negative.NegativeOnline
import com.valdetra.launcher1.style.negative.NegativeRadio
import com.valdetra.launcher1.views.CompassView
import com.valdetra.launcher1.views.GravityBarRenderer
import com.valdetra.launcher1.views.VisualzerView
import com.valdetra.manger.AutoManager
import com.valdetra.manger.TripManager
import com.valdetra.manger.module.bt.BluetoothModel
import com.valdetra.manger.module.main.MainModel
import com.valdetra.manger.module.sound.SoundModel
import com.valdetra.utils.BitmapUtils
import com.valdetra.utils.Utils

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import qin.skin.SkinCore
import qin.widgets.NumberView
import qin.widgets.meter.Meter
import qin.widgets.meter.adapter.RoundLevelAdapter

import syu.base.BaseFragment
import syu.utils.SystemUiHider

class NegativeScreen : BaseFragment(R.layout.auto_style_host_negative) {

    /**
     * Fetched lazily from the application's provider on first access; its appId value selects the
     * media card and triggers the debounced swap.
     */
    val mainModel by lazy {
        LauncherApplication.me.getViewModelProvider()[MainModel::class.java]
    }

    val bluetoothModel by lazy {
        LauncherApplication.me.getViewModelProvider()[BluetoothModel::class.java]
    }

    /**
     * Supplies mCurrentVol, isMute and spectrumData, which are observed in onViewCreated.
     */
    val soundModel by lazy {
        LauncherApplication.me.getViewModelProvider()[SoundModel::class.java]
    }

    /**
     * onBearingChanged picks one entry per 45° sector, taking the index modulo this array's size.
     */
    private val mBearingName: Array<String> by lazy {
        resources.getStringArray(R.array.direction)
    }

    private var systemUiHider: SystemUiHider? = null

    /**
     * Main-looper handler that carries the 1500 ms start step, the fixLevel frame loop and the
     * test runnable; onPause clears all of them in one call.
     */
    val mHandler by lazy { Handler(Looper.getMainLooper()) }
    /**
     * Hundreds, tens and ones digit views, filled by updateSpeed through mGetDrawable.
     */
    private var mSpeedH: NumberView? = null
    private var mSpeedM: NumberView? = null
    private var mSpeedL: NumberView? = null
    /**
     * Shows animDrawable; fixLevel steps frames by changing its image level.
     */
    var mAnim: ImageView? = null
    private var mVisualzerView : VisualzerView? = null

    /**
     * Both meters receive the same tick value; their adapters differ only in the boolean flag and
     * the bitmap set in onViewCreated.
     */
    private var speedLevel: Meter? = null
    private var speedPointer: Meter? = null
    /**
     * Current animation frame, kept below LEVEL_CNT by the modulo in fixLevel and restored onto
     * the view after frames load.
     */
    var mLevel = 0
    /**
     * Last speed accepted by onSpeedChanged; onResume redraws the digits from it and restarts the
     * frame loop if it is above zero.
     */
    var mSpeed = 0
    /**
     * False during the onResume sweep: onSpeedChanged drops updates and updateSpeed leaves space
     * unchanged until it turns true.
     */
    var isReady = false
    /**
     * Built once by loadAnimation and kept across resumes, so frames are decoded only on the first
     * resume.
     */
    private var animDrawable: LevelListDrawable? = null
    /**
     * fixLevel wraps frame levels modulo this count; loadAnimation adds levels 0 through this
     * value.
     */
    val LEVEL_CNT = 113
    /**
     * Milliseconds between fixLevel frames, which is about 25 frames per second.
     */
    val delay: Long = 40
    /**
     * Frames advanced per fixLevel tick. updateSpeed derives it from speed, e.g. speed 60 gives (1
     * + 5.5).toInt() = 6.
     */
    var space = 1
    var mSpace = 1

    // Digit images come from the current skin, named prefix + digit
    private val mGetDrawable = { num: Int, prefix: String ->
        mSkinCore.skinDelegate.getDrawable(prefix + num, "drawable")!!
    }

    /**
     * Each card is created lazily once and then reused, so replacing media_widget switches between
     * the same five instances.
     */
    private val negativeMusic by lazy { NegativeMusic() }
    private val negativeMedia by lazy { NegativeMedia() }
    private val negativeBtMusic by lazy { NegativeBtMusic() }
    private val negativeRadio by lazy { NegativeRadio() }
    private val negativeOnline by lazy { NegativeOnline() }

    /**
     * Posted with a delay, and removed before each re-post, so a burst of appId changes or a quick
     * resume leads to one replacement. launchWhenResumed holds the swap until the view lifecycle
     * is resumed.
     */
    private val fixFragment = Runnable {
        viewLifecycleOwner.lifecycleScope.launchWhenResumed { fixFragment() }
    }

    /**
     * Looks up the fragment in R.id.media_widget only for the log, then replaces the container
     * with the card for the current appId, using fade animations.
     */
    fun fixFragment() {
        val from = currentShowFragment(null, childFragmentManager, R.id.media_widget)
        val to = checkCardFragment()
        Log.e("Home", "fixFragment  from: $from  to: $to")
        replaceContent(
            R.id.media_widget,
            to,
            R.anim.fade_enter,
            R.anim.fade_exit
        )
    }

    /**
     * Maps appId 1 to radio, 3 to Bluetooth music, 10 to media and 7 to online; any other value,
     * including null before appId is set, gives negativeMusic.
     */
    private fun checkCardFragment(): BaseFragment {
        return when (mainModel.appId.value) {
            1 -> negativeRadio
            3 -> negativeBtMusic
            10 -> negativeMedia
            7 -> negativeOnline
            else -> negativeMusic
        }
    }

    /**
     * Splits speed into digits. For example, 85 gives hundreds 0, tens 8 and ones 5, and the
     * hundreds view is hidden so "85" shows; 5 hides both leading views. With notify false only
     * the meters move, as in the onResume sweep.
     */
    fun updateSpeed(speed: Int, notify: Boolean = true) {
        val hundreds = speed / 100
        val tens = speed / 10 % 10
        val ones = speed % 10
        if (notify) {
            mSpeedH?.apply {
                setNumberDrawable(hundreds, mGetDrawable)
                visibility = if (hundreds == 0) View.GONE else View.VISIBLE
            }
            mSpeedM?.apply {
                setNumberDrawable(tens, mGetDrawable)
                visibility = if (tens == 0 && hundreds == 0) View.GONE else View.VISIBLE
            }
            mSpeedL?.apply {
                setNumberDrawable(ones, mGetDrawable)
            }
        }
        // Meters take speed × 1000, e.g. the 240 sweep becomes 240000 ticks.
        speedLevel?.updateTick(speed * 1000)
        speedPointer?.updateTick(speed * 1000)
        if (isReady && speed > 0) {
            // Animation step grows with speed
            space = (1 + speed * 0.09166667f).toInt()
        }
    }

    /**
     * Sets up a non-interactive chart with hidden x labels and a 0–80 left axis. It seeds the
     * chart with a flat set so the filled area draws before any history arrives. It sets the line
     * paint's gradient once the chart has a size.
     */
    private fun initLineChart() {
        mLineChart?.apply {
            setBackgroundColor(Color.TRANSPARENT)
            description?.isEnabled = false
            setScaleEnabled(false)
            setTouchEnabled(false)
        }

        // Axis references are kept in fields so that onSpeedListChanged can raise yAxis's maximum
        // later.
        xAxis = mLineChart?.xAxis
        xAxis?.apply {
            setDrawGridLines(false)
            setDrawAxisLine(false)
            position = XAxis.XAxisPosition.BOTTOM
            axisLineColor = Color.parseColor("#66989494")
            // Labels are drawn transparent, so the x axis shows no values.
            textColor = Color.TRANSPARENT
        }

        mLineChart?.axisRight?.isEnabled = false
        yAxis = mLineChart?.axisLeft
        yAxis?.apply {
            axisMinimum = 0f
            axisMaximum = 80f
            axisLineColor = Color.parseColor("#66989494")
            textColor = Color.parseColor("#C4C0C0")
            textSize =
                resources.getDimension(R.dimen.style_host_trip_textsize_min) * 2 / 3f
            // Forces four evenly spaced labels across the range, e.g. 0, 26.7, 53.3 and 80 for the
            // initial 0–80.
            setLabelCount(4, true)
        }

        // A flat line at zero from x 0 to 30 keeps the chart from being empty before
        // onSpeedListChanged supplies history.
        val entries = ArrayList<Entry>(2)
        entries.add(Entry(0f, 0f))
        entries.add(Entry(30f, 0f))
        LineDataSet(entries, "D0").apply {
            setDrawHighlightIndicators(false)
            mode = LineDataSet.Mode.LINEAR
            setDrawValues(false)
            setDrawCircleHole(false)
            setDrawCircles(false)
            // The line itself is transparent, so only the gradient fill from drawable is visible.
            color = Color.TRANSPARENT
            fillDrawable = drawable
            setDrawFilled(true)
        }.also {
            mLineChart?.legend?.isEnabled = false
            mLineChart?.data = LineData(it)
        }

        // The content width is unknown until layout, so the horizontal gradient is built on the
        // first layout pass with a nonzero size, and the listener then removes itself. Passes with
        // zero size leave it registered.
        mLineChart?.viewTreeObserver?.addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // Captured here because inside the apply block below, this refers to the
                    // chart, not the listener.
                    val listener = this
                    mLineChart?.apply {
                        if (width > 0 && height > 0) {
                            renderer?.paintRender?.shader = LinearGradient(
                                0f,
                                0f,
                                contentRect.width(),
                                0f,
                                Color.parseColor("#9C27B0"),
                                Color.parseColor("#4CAF50"),
                                Shader.TileMode.CLAMP
                            )
                            // Only data sets present at this moment get the holo blue color; sets
                            // created later in onSpeedListChanged keep their defaults.
                            data.apply {
                                dataSets?.forEach { ds ->
                                    if (ds is LineDataSet) {
                                        ds.color = ColorTemplate.getHoloBlue()
                                    }
                                }
                            }
                            viewTreeObserver.removeOnGlobalLayoutListener(
                                listener
                            )
                        }
                    }
                }
            }
        )
    }

    /**
     * Binds views, meters, the chart and the visualizer. It registers LiveData observers on
     * viewLifecycleOwner, so they stop when the view is destroyed.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.e("Home", "------------>>> Negative  this: $this")
        systemUiHider = SystemUiHider(view)
        mSpeedH = view.findViewById(R.id.speed_value_h)
        mSpeedM = view.findViewById(R.id.speed_value_m)
        mSpeedL = view.findViewById(R.id.speed_value_l)

        mAnim = view.findViewById(R.id.style_driving_animation)

        speedLevel = view.findViewById(R.id.style_speed_level)
        speedPointer = view.findViewById(R.id.style_speed_pointer)
        speedLevel?.setAdapter(
            RoundLevelAdapter(
                true,
                BitmapUtils.drawable2Bitmap(
                    resources.getDrawable(R.drawable.style_negative_speed_level, null)
                )
            )
        )
        speedPointer?.setAdapter(
            RoundLevelAdapter(
                false,
                BitmapUtils.drawable2Bitmap(
                    resources.getDrawable(R.drawable.style_negative_speed_pointer, null)
                )
            )
        )

        // Tapping the volume area asks the sound controller to show its volume bar; if
        // soundController is null, nothing happens.
        view.findViewById<View>(R.id.style_negative_vol_layout).setOnClickListener {
            AutoManager.requestInstance().soundController?.volBarUi(true)
        }

        mLineChart = view.findViewById(R.id.style_speed_linechat)
        initLineChart()

        mVisualzerView = view.findViewById(R.id.style_test)
        mVisualzerView?.setRenderer(
            GravityBarRenderer(
                4,
                2,
                64,
                true,
                true,
                false,
                true
            )
        )

        mainModel.appId.observe(viewLifecycleOwner) {
            checkCardFragment()
        }

        // Volume and mute changes both re-run fixVolume, which reads both values, so the display
        // matches whichever one changed.
        soundModel.mCurrentVol.observe(viewLifecycleOwner) {
            fixVolume.run()
        }
        soundModel.isMute.observe(viewLifecycleOwner) {
            fixVolume.run()
        }
        // Averages spectrum entries 5 and 6, clamps negatives to 0, multiplies by 50 and
        // truncates, then divides by 0x7fffff for the visualizer. For example, 3 and 5 give 4,
        // then 200. Updates are skipped while the fragment is not resumed.
        soundModel.spectrumData.observe(viewLifecycleOwner) {
            if (!isResumed || it == null || it.isEmpty()) return@observe
            val mid = (it[5] + it[6]) / 2
            val stereo = if (mid < 0) 0 else mid
            val rms = (stereo * 50.0f).toInt()
            mVisualzerView?.update(rms * 1f / 0x7fffff)
        }

        // States 2 through 5, and any value other than 0 to 6, count as connected; 0, 1 and 6 show
        // the disconnected icon.
        bluetoothModel.bluetoothState.observe(viewLifecycleOwner) {
            val connected = when (it) {
                0 -> false
                1 -> false
                2 -> true
                3 -> true
                4 -> true
                5 -> true
                6 -> false
                else -> true
            }
            (requireView().findViewById<View>(R.id.style_negative_bt_status) as? ImageView)?.setImageResource(
                if (connected) R.drawable.style_negative_bt_p else R.drawable.style_negative_bt_n
            )
        }

        // Restarts a 500 ms delay on each appId change, so only the last change in a burst
        // replaces the card.
        mainModel.appId.observe(viewLifecycleOwner) {
            mh?.removeCallbacks(fixFragment)
            mh?.postDelayed(fixFragment, 500L)
        }

        // Calls MainActivity.startWallpaperActivity only when the host is a MainActivity; the long
        // press is consumed either way.
        view.setOnLongClickListener {
            (requireActivity() as? MainActivity)?.startWallpaperActivity()
            true
        }
    }

    override fun onResume() {
        // Swaps any pending card check for one at 200 ms, so the card matches appId after
        // returning.
        mh?.removeCallbacks(fixFragment)
        systemUiHider?.setup()
        mh?.postDelayed(fixFragment, 200L)
        super.onResume()
        // Frames are loaded on an IO coroutine and only attached to the view back on the UI
        // thread, in the view's scope, so nothing is attached once the view is destroyed.
        if (animDrawable == null) {
            viewLifecycleOwner.lifecycleScope.launch {
                withContext(Dispatchers.IO) { loadAnimation() }
                mAnim?.setImageDrawable(animDrawable)
                mAnim?.setImageLevel(mLevel)
            }
        }
        // While isReady is false, onSpeedChanged ignores input. The meters sweep to 240 without
        // touching the digits, then after 1500 ms return to the stored speed, restart the frame
        // loop that onPause stopped if still moving, and start listening for trips.
        isReady = false
        updateSpeed(240, false)
        mHandler.postDelayed(
            {
                updateSpeed(mSpeed)
                isReady = true
                // The first frame runs after 20 ms; fixLevel then reschedules itself every delay
                // ms.
                if (mSpeed > 0) mHandler.postDelayed(fixLevel, 20)
                LauncherApplication.me.mTripManager.addOnTripListener(mListener)
            },
            1500L
        )
    }

    override fun onPause() {
        mh?.removeCallbacks(fixFragment)
        // Drops the pending 1500 ms start posted from onResume and the frame loop.
        mHandler.removeCallbacksAndMessages(null)
        LauncherApplication.me.mTripManager.removeOnTripListener(mListener)
        systemUiHider?.clear()
        super.onPause()
    }

    /**
     * Volumes 1–18 pass the step and 18 to Utils.blendColor from blue to green. Volumes 19–36 pass
     * the step minus 18 from green to red, e.g. 27 passes 9 of 18. Zero, mute and anything above
     * 36 use mid grey.
     */
    private val fixVolume = Runnable {
        val vol = soundModel.mCurrentVol.value?: 0
        val shownVol = if (soundModel.isMute.value == true) 0 else vol
        val colorVol =
            if (shownVol in 1..18) {
                Utils.blendColor(0xff0000ff.toInt(), 0xff00ff00.toInt(), shownVol, 18)
            } else if (shownVol in 19..36) {
                Utils.blendColor(0xff00ff00.toInt(), 0xffff0000.toInt(), shownVol - 18, 18)
            } else {
                Color.argb(1f, 0.5f, 0.5f, 0.5f)
            }

        requireView().findViewById<View>(R.id.style_negative_vol_color)
            .setBackground(ColorDrawable(colorVol))

        (requireView().findViewById<View>(R.id.style_negative_vol) as? TextView)?.apply {
            // Zero-padded to two digits, e.g. 7 shows "07"; zero is drawn red.
            text = String.format("%02d", shownVol)
            setTextColor(if (shownVol == 0) Color.RED else Color.WHITE)
        }
    }

    /**
     * Added after the onResume delay and removed in onPause. Each override writes straight to
     * views found through requireView.
     */
    val mListener: TripManager.SimpleTripListener = object : TripManager.SimpleTripListener() {

        // Unit 1 selects miles for the speed and distance labels; any other value uses kilometres.
        override fun onUnitChanged(unit: Int) {
            val name = getText(
                when (unit) {
                    1 -> R.string.speed_unit_mi_h
                    else -> R.string.speed_unit_km_h
                }
            )
            (requireView().findViewById<View>(R.id.style_negative_average_unit) as? TextView)?.setText(
                name
            )
            (requireView().findViewById<View>(R.id.style_negative_speed_unit) as? TextView)?.setText(
                name
            )
            (requireView().findViewById<View>(R.id.style_negative_mileage_unit) as? TextView)?.setText(
                getText(
                    when (unit) {
                        1 -> R.string.trip_unit_mi
                        else -> R.string.trip_unit_km
                    }
                )
            )
        }

        // The compass gets the raw bearing. The label shifts it by one turn at most and picks a
        // sector: 350 gives (350 + 22.5) / 45 = 8.27, so index 8, which wraps to 0 in an
        // eight-entry array.
        override fun onBearingChanged(bearing: Int) {
            var bearing = bearing
            requireView().findViewById<CompassView>(R.id.style_compass).setBearing(bearing)
            if (bearing >= 360) {
                bearing -= 360
            } else if (bearing < 0) {
                bearing += 360
            }
            val index = ((bearing + 22.5) / 45.0f).toInt()
            requireView().findViewById<TextView>(R.id.compass_bearing_title).text =
                mBearingName[index % mBearingName.size] + "    " + bearing + "°"
        }

        override fun onMileageChanged(mileage: Float) {
            super.onMileageChanged(mileage)
            (requireView().findViewById<View>(R.id.style_negative_mileage) as? TextView)?.text =
                String.format(Locale.US, "%.2f", mileage)
        }

        override fun onDurationChanged(duration: Long) {
            super.onDurationChanged(duration)
            // Milliseconds are truncated to whole minutes, e.g. 5,430,000 ms is 90 minutes, shown
            // as hours 01 and minutes 30.
            val min = duration / 1000 / 60
            (requireView().findViewById<View>(R.id.style_negative_mileage_duration) as? TextView)?.text =
                String.format(Locale.US, "%02d", min / 60)
            (requireView().findViewById<View>(R.id.style_negative_mileage_duration_min) as? TextView)?.text =
                String.format(Locale.US, "%02d", min % 60)
        }

        override fun onAverageSpeedChanged(speed: Int) {
            super.onAverageSpeedChanged(speed)
            (requireView().findViewById<View>(R.id.style_negative_average) as? TextView)?.text =
                speed.toString()
        }

        // Redraws only when the speed changes. Going from zero to positive restarts fixLevel after
        // 20 ms, and dropping to zero or below removes it, so the animation freezes while stopped.
        override fun onSpeedChanged(speed: Int) {
            if (!isReady) return
            if (mSpeed != speed && isReady && isResumed) {
                updateSpeed(speed)
                if (mSpeed <= 0 && speed > 0) {
                    mHandler.removeCallbacks(fixLevel)
                    mHandler.postDelayed(fixLevel, 20)
                    mSpeed = speed
                } else if (mSpeed > 0 && speed <= 0) {
                    mSpeed = speed
                    mHandler.removeCallbacks(fixLevel)
                } else {
                    mSpeed = speed
                }
            }
        }

        // max becomes an entry plus 10 whenever that entry exceeds it. For example, [30, 35, 50]
        // gives 40 from 30, skips 35, then gives 60. The y maximum is only ever raised.
        override fun onSpeedListChanged(list: ArrayList<Int>) {
            var max = 0
            list.forEach {
                if (max < it) max = it + 10
            }
            yAxis?.apply {
                if (max > axisMaximum) axisMaximum = max.toFloat()
            }
            mLineChart?.apply {
                // Reversed, so the last element of the list is plotted at x 0.
                list.reversed()
                    .mapIndexed { index, value -> Entry(index.toFloat(), value.toFloat()) }
                    .also {
                        LineDataSet(it, "D0").apply {
                            mode = LineDataSet.Mode.LINEAR
                            fillDrawable = drawable
                            setDrawFilled(true)
                            setDrawValues(false)
                            setDrawCircleHole(false)
                            setDrawCircles(false)
                        }
                            .also {
                                // Replacing data drops the seeded flat set; each call builds a
                                // fresh set sharing the same drawable fill.
                                data = LineData(it)
                            }
                    }
                postInvalidate()
            }
        }
    }

    /**
     * A 100×100 fill: a horizontal purple-to-green gradient multiplied by a vertical white one.
     * That white gradient goes from partial alpha to transparent, so the fill fades toward y 100.
     */
    val drawable: BitmapDrawable by lazy {
        BitmapDrawable(
            BitmapUtils.createBitmap(
                100f, 100f, ComposeShader(
                    LinearGradient(
                        0f,
                        0f,
                        100f,
                        0f,
                        Color.parseColor("#9C27B0"),
                        Color.parseColor("#4CAF50"),
                        Shader.TileMode.CLAMP
                    ),
                    LinearGradient(
                        0f,
                        0f,
                        0f,
                        100f,
                        Color.parseColor("#9FFFFFFF"),
                        Color.parseColor("#00FFFFFF"),
                        Shader.TileMode.CLAMP
                    ),
                    PorterDuff.Mode.MULTIPLY
                )
            )
        )
    }

    /**
     * Runs on Dispatchers.IO from onResume. Names are zero-padded to three digits, e.g. index 7
     * gives style_negative_animation_007, and each frame becomes the drawable for the single level
     * equal to its index.
     */
    fun loadAnimation() {
        if (animDrawable == null) {
            // Taken once, so a fragment detached while frames load does not throw midway.
            val context = requireContext()
            animDrawable = LevelListDrawable()
            for (index in 0..LEVEL_CNT) {
                val res = String.format(Locale.US, "style_negative_animation_%03d", index)
                val id = context.resources.getIdentifier(
                    res,
                    "drawable", context.packageName
                )
                context.resources.getDrawable(id, null).also {
                    animDrawable?.addLevel(index, index, it)
                }
            }
        }
    }

    var xAxis: XAxis? = null
    var yAxis: YAxis? = null
    var mLineChart: LineChart? = null

    // Advances the driving animation frame and reschedules itself
    val fixLevel = object : Runnable {
        // For example, mLevel 110 with space 6 becomes 116 % 113 = 3. Removing before re-posting
        // keeps one pending frame even if run is called directly.
        override fun run() {
            if (mSpace != space) {
                if (mSpace > space) {
                    mSpace--
                } else if (mSpace < space) {
                    mSpace++
                }
            }
            mLevel += space
            mLevel %= LEVEL_CNT
            mAnim?.setImageLevel(mLevel)
            mHandler.removeCallbacks(this)
            mHandler.postDelayed(this, delay)
        }
    }

    var testSpeed = 0
    val test = object : Runnable {
        override fun run() {
            mListener.onSpeedChanged(testSpeed)
            testSpeed += 3
            testSpeed %= 130
            mHandler.postDelayed(this, 1000L)
        }
    }

    /**
     * Resolved on the first digit lookup made by mGetDrawable.
     */
    val mSkinCore: SkinCore by lazy { SkinCore.skinCore() }

}
