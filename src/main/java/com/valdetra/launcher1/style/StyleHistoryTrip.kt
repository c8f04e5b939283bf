/*
 * Shows trip statistics and a filled altitude line chart for the current trip, driven by the
 * application's TripManager. onViewCreated sets the mileage text to zero, configures the chart
 * with a flat placeholder series and registers mListener, and onDestroyView unregisters the same
 * listener. Each listener callback looks up its TextView through requireView() and writes a
 * formatted value. onAltitudeListChanged replaces the chart data and may move the left axis range.
 * The lazily built gradient drawable is the fill for both the placeholder and every rebuilt data
 * set.
 */
package com.valdetra.launcher1.style

import android.graphics.Color
import android.graphics.ComposeShader
import android.graphics.LinearGradient
import android.graphics.PorterDuff
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import android.widget.TextView

import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.utils.ColorTemplate
import com.valdetra.launcher1.LauncherApplication
import com.valdetra.launcher1.R
import com.valdetra.manger.TripManager
import com.valdetra.utils.BitmapUtils

import java.util.Locale

import syu.base.BaseFragment

class StyleHistoryTrip : BaseFragment(R.layout.auto_style_host_speed) {
    companion object{
        private const val animationDuration: Long = 1000
        /**
         * Starting left-axis range; onAltitudeListChanged can replace it with a range of width
         * 100.
         */
        const val MIN = 120f
        const val MAX = 320f
    }
    /**
     * Built once on first use: a horizontal two-colour gradient multiplied by a vertical fade of
     * white alpha, drawn into a 100x100 bitmap that the chart stretches as the area fill under the
     * line.
     */
    val drawable: BitmapDrawable by lazy {
        val shader = ComposeShader(
            LinearGradient(
                0f, 0f, 100f, 0f,
                Color.parseColor("#9C27B0"), Color.parseColor("#4CAF50"), Shader.TileMode.CLAMP
            ), LinearGradient(
                0f, 0f, 0f, 100f,
                Color.parseColor("#9FFFFFFF"), Color.parseColor("#00FFFFFF"), Shader.TileMode.CLAMP
            ), PorterDuff.Mode.MULTIPLY
        )
        return@lazy BitmapDrawable(BitmapUtils.createBitmap(100f, 100f, shader))
    }
    var xAxis: XAxis? = null
    var yAxis: YAxis? = null
    var mLineChart: LineChart? = null
    var max: Float = 0f
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        //计算里程初始化
        requireView().findViewById<View>(R.id.style_speed_trip_value)?.apply {
            if (this is TextView) {
                // Starts at two decimals ("0.00"), but onTotalMileageChanged later writes whole
                // numbers.
                this.text = String.format(Locale.US, "%.2f", 0f)
            }
        }
        mLineChart = view.findViewById(R.id.speed_lineChart)
        initLineChart()
        LauncherApplication.me.mTripManager.addOnTripListener(mListener)
    }
    override fun onDestroyView() {
        LauncherApplication.me.mTripManager.removeOnTripListener(mListener)
        super.onDestroyView()
    }
    private fun initLineChart() {
        mLineChart?.setBackgroundColor(Color.TRANSPARENT)
        mLineChart?.description?.isEnabled = false
        mLineChart?.setScaleEnabled(false)
        mLineChart?.setTouchEnabled(false)
        xAxis = mLineChart?.xAxis
        xAxis?.setDrawGridLines(false)
        xAxis?.setDrawAxisLine(false)
        xAxis?.position = XAxis.XAxisPosition.BOTTOM
        xAxis?.setAxisLineColor(Color.parseColor("#22989494"))
        xAxis?.textColor = Color.TRANSPARENT
        mLineChart?.axisRight?.isEnabled = false
        yAxis = mLineChart?.axisLeft
        yAxis?.setAxisMinimum(MIN)
        yAxis?.setAxisMaximum(MAX)
        yAxis?.setAxisLineColor(Color.parseColor("#22989494"))
        yAxis?.textColor = Color.parseColor("#C4C0C0")
        // Labels use two thirds of the shared trip text size dimension.
        yAxis?.setTextSize(resources.getDimension(R.dimen.style_host_trip_textsize_min) * 2 / 3)
        // Forcing exactly three labels spreads them evenly from minimum to maximum, e.g. 120, 220
        // and 320 for the initial range.
        yAxis?.setLabelCount(3, true)
        //数据处理
        val entries = ArrayList<Entry>()
        // Two flat points from x 0 to 30 give the chart data to draw before the first altitude
        // list arrives.
        entries.add(Entry(0f, 0f))
        entries.add(Entry(30f, 0f))
        val lineDataSet = LineDataSet(entries, "D0")
        lineDataSet.mode = LineDataSet.Mode.LINEAR
        lineDataSet.setDrawHighlightIndicators(false)
        lineDataSet.setDrawValues(false)
        lineDataSet.setDrawCircleHole(false)
        lineDataSet.setDrawCircles(false)
        lineDataSet.setFillDrawable(drawable)
        lineDataSet.setColor(Color.TRANSPARENT)
        lineDataSet.setDrawFilled(true)
        mLineChart?.legend?.isEnabled = false
        mLineChart?.data = LineData(lineDataSet)
        // The gradient needs contentRect's width, which is only known after layout, so the work
        // waits for a global layout pass.
        mLineChart?.viewTreeObserver?.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val listener = this
                // The listener is removed only inside this block, so it keeps firing on each
                // layout until the chart has a non-zero size.
                mLineChart?.takeIf {
                    it.width > 0 && it.height > 0
                }?.apply {
                    //设置渐变
                    renderer?.paintRender?.shader = LinearGradient(
                        0f,
                        0f,
                        contentRect.width(),
                        0f,
                        Color.parseColor("#9C27B0"),
                        Color.parseColor("#4CAF50"),
                        Shader.TileMode.CLAMP
                    )
                    //刷新
                    data.dataSets?.forEach {
                        if (it is LineDataSet) {
                            // Replaces the transparent line colour set on the placeholder; data
                            // sets built later in onAltitudeListChanged keep the library's default
                            // colour.
                            it.setColor(ColorTemplate.getHoloBlue())
                        }
                    }

                    //移除监听器，避免重复调用
                    viewTreeObserver.removeOnGlobalLayoutListener(listener)
                }
            }
        })
    }
    /**
     * The same instance is passed to add and remove, so unregistering in onDestroyView matches the
     * registration.
     */
    val mListener: TripManager.SimpleTripListener = object : TripManager.SimpleTripListener() {
        override fun onUnitChanged(unit: Int) {
            val unitView = requireView().findViewById<View>(R.id.style_speed_trip_unit) as? TextView
            // A unit of 1 selects miles; any other value shows kilometres.
            unitView?.setText(if (unit == 1) R.string.trip_unit_mi else R.string.trip_unit_km)
        }
        override fun onTotalMileageChanged(mileage: Float) {
            requireView().findViewById<View>(R.id.style_speed_trip_value)?.apply {
                if (this is TextView) {
                    // toInt truncates toward zero, so 12.9 is shown as "12".
                    this.text = String.format(Locale.US, "%d", mileage.toInt())
                }
            }
        }
        override fun onTotalDurationChanged(duration: Long) {
            requireView().findViewById<View>(R.id.trip_duration_hour)?.apply {
                if (this is TextView) {
                    // Duration is in milliseconds and hours are not wrapped: 5,400,000 ms gives 1
                    // hour here and 30 minutes below.
                    this.text = String.format("%d", duration / 1000 / 60 / 60)
                }
            }
            requireView().findViewById<View>(R.id.trip_duration_min)?.apply {
                if (this is TextView) {
                    this.text = String.format("%d", duration / 1000 / 60 % 60)
                }
            }
        }
        override fun onAltitudeChanged(altitude: Double) {
            requireView().findViewById<View>(R.id.trip_height_value)?.apply {
                if (this is TextView) {
                    // Uses Double's default text form, with no rounding or unit.
                    this.text = "$altitude"
                }
            }
        }
        override fun onSlopeChanged(slope: Float) {
            requireView().findViewById<View>(R.id.trip_slope_value)?.apply {
                if (this is TextView) {
                    this.text = String.format(Locale.US, "%.2f", slope)
                }
            }
        }
        //实时高度数据信息
        override fun onAltitudeListChanged(list: ArrayList<Int>) {
            // Both start at 0, so min is never above 0 and max never below 0; an empty list or
            // all-positive altitudes leave min at 0.
            var min = 0
            var max = 0
            for (alti in list) {
                if (min > alti) {
                    min = alti
                }
                if (max < alti) {
                    max = alti
                }
            }
            // Runs only when min is below the current axis minimum. From the initial 120 with min
            // 0: min becomes -20, -20 / 10 * 10 is -20, so the axis becomes -20 to 80. Later lists
            // with min 0 then leave it unchanged, since 0 is not below -20.
            yAxis?.takeIf {
                min < it.axisMinimum
            }?.apply {
                min -= 20
                val axisMin: Float = java.lang.Math.min(0f, (min / 10 * 10).toFloat())
                setAxisMinimum(axisMin)
                setAxisMaximum(axisMin + 100)
            }
            // After reversing, the last list element plots at x = 0.
            var entries = list.reversed().mapIndexed { index, item ->
                Entry(index.toFloat(), item.toFloat())
            }
            mLineChart?.apply {
                // Each update builds a new data set with the same fill styling as the placeholder
                // and replaces the chart data entirely.
                val lineDataSet = LineDataSet(entries, "D0")
                lineDataSet.mode = LineDataSet.Mode.LINEAR
                lineDataSet.setDrawValues(false)
                lineDataSet.setDrawCircleHole(false)
                lineDataSet.setDrawCircles(false)
                lineDataSet.setFillDrawable(drawable)
                lineDataSet.setDrawFilled(true)
                this.data = LineData(lineDataSet)
                // Requests a redraw so the new data is drawn.
                this.postInvalidate()
            }
        }
    }
}
