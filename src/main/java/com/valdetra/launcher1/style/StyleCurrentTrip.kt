/*
 * Shows the current trip's unit, distance, duration and speeds, plus a line chart of recent
 * speeds, and updates them from trip callbacks. onViewCreated finds the chart, configures it in
 * initLineChart and then registers mListener; onDestroyView removes the listener before the view
 * is torn down. The listener and initLineChart share the lazy gradient drawable and the yAxis
 * reference. Each speed list replaces the chart data and may raise the axis maximum. A one-shot
 * layout listener sets a horizontal gradient on the chart renderer's paint once the chart has a
 * real size.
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
import syu.base.BaseFragment
import java.util.Locale

class StyleCurrentTrip : BaseFragment(R.layout.auto_style_host_trip) {

    var mLineChart: LineChart? = null

    var xAxis: XAxis? = null
    var yAxis: YAxis? = null

    /**
     * Built once on first use and shared by the placeholder dataset and every dataset made in
     * onSpeedListChanged. A horizontal two-colour gradient is multiplied by a vertical gradient
     * whose alpha falls to zero, so the fill fades toward the bottom of the 100 by 100 bitmap.
     */
    val drawable: BitmapDrawable by lazy {
        BitmapDrawable(
            BitmapUtils.createBitmap(
                100f, 100f,
                ComposeShader(
                    LinearGradient(
                        0f, 0f, 100f, 0f,
                        Color.parseColor("#9C27B0"),
                        Color.parseColor("#4CAF50"),
                        Shader.TileMode.CLAMP
                    ),
                    LinearGradient(
                        0f, 0f, 0f, 100f,
                        Color.parseColor("#9FFFFFFF"),
                        Color.parseColor("#00FFFFFF"),
                        Shader.TileMode.CLAMP
                    ),
                    PorterDuff.Mode.MULTIPLY
                )
            )
        )
    }

    val mListener = object : TripManager.SimpleTripListener() {
        override fun onUnitChanged(unit: Int) {
            // A unit of 1 selects the mile strings and any other value selects the kilometre
            // strings; a missing or non-TextView view is skipped.
            requireView().findViewById<View>(R.id.style_trip_current_unit)?.let {
                (it as? TextView)?.also {
                    it.text =
                        getText(if (unit == 1) R.string.trip_unit_mi else R.string.trip_unit_km)
                }
            }
            requireView().findViewById<View>(R.id.style_speed_current_unit)?.let {
                (it as? TextView)?.also {
                    it.text = getText(
                        if (unit == 1) R.string.speed_unit_mi_h else R.string.speed_unit_km_h
                    )
                }
            }
            requireView().findViewById<View>(R.id.style_speed_average_unit)?.let {
                (it as? TextView)?.also {
                    it.text = getText(
                        if (unit == 1) R.string.speed_unit_mi_h else R.string.speed_unit_km_h
                    )
                }
            }
        }

        override fun onMileageChanged(mileage: Float) {
            (requireView().findViewById<View>(R.id.trip_value) as? TextView)?.apply {
                // The US locale always gives a dot as the decimal separator, and two decimals
                // round the value, so 12.345 shows as "12.35".
                text = String.format(Locale.US, "%.02f", mileage)
            }
        }

        override fun onDurationChanged(duration: Long) {
            requireView().findViewById<View>(R.id.trip_duration_hour)?.let {
                (it as? TextView)?.also {
                    // Duration is in milliseconds and is split with integer division: 5,430,000 ms
                    // gives 1 hour here and (5,430,000 / 60,000) % 60 = 90 % 60 = 30 minutes
                    // below.
                    it.text = String.format(Locale.US, "%d", duration / 3600000)
                }
            }
            requireView().findViewById<View>(R.id.trip_duration_min)?.let {
                (it as? TextView)?.apply {
                    text = String.format(Locale.US, "%d", (duration / 60000) % 60)
                }
            }
        }

        override fun onMaxSpeedChanged(speed: Int) {
            (requireView().findViewById<View>(R.id.max_speed_value) as? TextView)?.apply {
                text = speed.toString()
            }
        }

        override fun onAverageSpeedChanged(speed: Int) {
            (requireView().findViewById<View>(R.id.average_speed_value) as? TextView)?.apply {
                text = speed.toString()
            }
        }

        override fun onSpeedListChanged(list: ArrayList<Int>) {
            // The +10 headroom is added inside the loop, and later items are compared with the
            // padded value, so only items above it raise max. For [30, 35, 50], 30 gives 40, 35 is
            // skipped and 50 gives 60. An empty list leaves 0, so the axis is untouched.
            var max = 0
            for (item in list) {
                if (max < item) {
                    max = item + 10
                }
            }
            // The axis maximum is only ever raised, set as a custom maximum so new data keeps it
            if (max > (yAxis?.axisMaximum ?: 0f)) {
                yAxis?.axisMaximum = max.toFloat()
            }
            mLineChart?.apply {
                // The list is reversed before indexing, so its last element is plotted at x = 0.
                // For [10, 20, 30], the entries are (0, 30), (1, 20) and (2, 10). Each call builds
                // a fresh dataset rather than editing the old one.
                data = LineData(
                    LineDataSet(list.reversed().mapIndexed { index, speed ->
                        Entry(index.toFloat(), speed.toFloat())
                    }, "D0").apply {
                        mode = LineDataSet.Mode.LINEAR
                        setFillDrawable(drawable)
                        setDrawFilled(true)
                        setDrawValues(false)
                        setDrawCircleHole(false)
                        setDrawCircles(false)
                    }
                )
                // postInvalidate only schedules a redraw, so it works whichever thread delivers
                // the callback.
                postInvalidate()
            }
        }
    }

    /**
     * The chart is configured before the listener is added, so yAxis and mLineChart are set before
     * the first callback reads them.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mLineChart = view.findViewById(R.id.trip_lineChart)
        initLineChart()
        // The listener stays registered until onDestroyView.
        LauncherApplication.me.mTripManager.addOnTripListener(mListener)
    }

    override fun onDestroyView() {
        // Removed before super.onDestroyView so callbacks, which all call requireView, stop while
        // the fragment still has its view.
        LauncherApplication.me.mTripManager.removeOnTripListener(mListener)
        super.onDestroyView()
    }

    /**
     * Touch and scaling are turned off, x-axis labels are hidden with transparent text, and the
     * left axis runs from 0 to 80. A placeholder dataset of two zero points, at x 0 and x 30,
     * draws only the gradient fill.
     */
    private fun initLineChart() {
        mLineChart?.setBackgroundColor(Color.TRANSPARENT)
        mLineChart?.description?.isEnabled = false
        mLineChart?.setScaleEnabled(false)
        mLineChart?.setTouchEnabled(false)
        xAxis = mLineChart?.xAxis
        xAxis?.setDrawGridLines(false)
        xAxis?.setDrawAxisLine(false)
        xAxis?.position = XAxis.XAxisPosition.BOTTOM
        xAxis?.axisLineColor = Color.parseColor("#22989494")
        xAxis?.textColor = Color.TRANSPARENT
        mLineChart?.axisRight?.isEnabled = false
        yAxis = mLineChart?.axisLeft
        yAxis?.axisMinimum = 0f
        // This is the starting ceiling. onSpeedListChanged only ever raises it above this value.
        yAxis?.axisMaximum = 80f
        yAxis?.axisLineColor = Color.parseColor("#22989494")
        yAxis?.textColor = Color.parseColor("#C4C0C0")
        yAxis?.textSize =
            resources.getDimension(R.dimen.style_host_trip_textsize_min).times(2).div(3)
        // Forcing three evenly spaced labels on 0 to 80 gives 0, 40 and 80.
        yAxis?.setLabelCount(3, true)
        val arrayList = arrayListOf(Entry(0f, 0f), Entry(30f, 0f))
        val lineData = LineData(
            LineDataSet(arrayList, "D0").apply {
                setDrawHighlightIndicators(false)
                mode = LineDataSet.Mode.LINEAR
                setDrawValues(false)
                setDrawCircleHole(false)
                setDrawCircles(false)
                color = Color.TRANSPARENT
                fillDrawable = drawable
                setDrawFilled(true)
            }
        )
        mLineChart?.legend?.isEnabled = false
        mLineChart?.data = lineData
        mLineChart?.apply {
            // Layout passes that run before the chart has a non-zero size are ignored, and the
            // listener stays attached for them. The first sized pass applies the paint and then
            // removes the listener.
            viewTreeObserver?.addOnGlobalLayoutListener(object :
                ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    val lineChart = mLineChart
                    if (lineChart != null && lineChart.width > 0 && lineChart.height > 0) {
                        // The gradient ends at the content rect's width, so it spans the plot area
                        // rather than the whole view.
                        lineChart.renderer?.paintRender?.shader = LinearGradient(
                            0f, 0f, lineChart.contentRect.width().toFloat(), 0f,
                            Color.parseColor("#9C27B0"),
                            Color.parseColor("#4CAF50"),
                            Shader.TileMode.CLAMP
                        )
                        lineChart.data.dataSets?.forEach {
                            if (it is LineDataSet) {
                                // Only datasets present at this moment get the blue line colour,
                                // which replaces the placeholder's transparent line.
                                it.color = ColorTemplate.getHoloBlue()
                            }
                        }
                        lineChart.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    }
                }
            })
        }
    }

    companion object {
        private const val animationDuration: Long = 1000
    }
}
