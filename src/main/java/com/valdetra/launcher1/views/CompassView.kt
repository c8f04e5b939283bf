/*
 * Draws a compass on the Meter base, using a dial drawable and a pointer drawable taken from XML
 * attributes. Bearings are held in tenths of a degree: the bearing setter scales them by 10 into
 * ticks, and the adapter's range is scaled to match. Movement wraps around 3600 ticks and always
 * takes the shorter way. drawTick rotates either the dial (mode 0) or the pointer (mode 1) about
 * the view centre, by offset minus the angle of the tick. measureSetup sizes the view to the
 * larger of the two drawables.
 */
package com.valdetra.launcher1.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.Log

import com.valdetra.launcher1.R

import kotlin.math.abs
import kotlin.math.max

import qin.widgets.meter.Meter

class CompassView : Meter {
    var mDial: Drawable? = null
    var mPointer: Drawable? = null
    /**
     * Holds the bearing in degrees; the getter and setter go through it.
     */
    private var bearingValue: Float = 0f
    /**
     * Added to every rotation in drawTick, in degrees.
     */
    var offset: Float = 0f
    /**
     * 0 rotates the dial, 1 rotates the pointer; any other value rotates neither.
     */
    var mode = 0
    var bearing: Float
        get() = bearingValue
        set(value) {
            // A repeated value does not restart the movement.
            if (bearingValue == value) return
            bearingValue = value
            // toInt drops the fraction before scaling, so 12.7 becomes tick 120, not 127.
            val nBearing = value.toInt() * 10
            updateTick(nBearing)
        }

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        val a = context?.obtainStyledAttributes(attrs, R.styleable.CompassView)
        val count = a?.indexCount ?: 0
        Log.e("Nador", " cnt : $count mDial: $mDial  mPointer: $mPointer bearing : $bearing")
        // Attributes are applied in the order the TypedArray lists them, so a later offset
        // attribute overwrites what the bearing branch did to offset.
        for (i in 0 until count) {
            val attr = a?.getIndex(i)
            when {
                attr != null && attr == R.styleable.CompassView_compass_dial -> {
                    this.mDial = a?.getDrawable(attr)
                }

                attr != null && attr == R.styleable.CompassView_compass_pointer -> {
                    this.mPointer = a?.getDrawable(attr)
                }

                attr != null && attr == R.styleable.CompassView_compass_bearing -> {
                    // With offset still 0 and a bearing below 360, the second test raises offset
                    // to 360.
                    this.bearing = a?.getFloat(attr, 0f)!!
                    if (this.bearing >= 360) {
                        offset -= 360
                    }
                    if (offset <= 0) {
                        offset += 360
                    }
                }
                attr != null && attr == R.styleable.CompassView_compass_offset -> {
                    offset = a?.getFloat(attr, 0f)!!
                    // A single wrap only: 400 becomes 40 and -370 becomes -10, but 800 becomes
                    // 440.
                    if (offset >= 360) offset -= 360
                    if (offset <= -360) offset += 360
                }

                attr != null && attr == R.styleable.CompassView_compass_mode -> {
                    mode = a?.getInt(attr, 0)!!
                }
            }
        }
        a?.recycle()
        // The adapter is created after the attributes are read.
        adapter = Adapter()
    }

    override fun measureSetup(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val dial = mDial
        if (dial != null) {
            // The view asks for the larger of the dial and pointer intrinsic sizes. Nothing is
            // measured when there is no dial.
            val needWidth = mPointer?.run {
                max(intrinsicWidth, dial.intrinsicWidth)
            } ?: dial.intrinsicWidth
            val needHeight = mPointer?.run {
                max(intrinsicHeight, dial.intrinsicHeight)
            } ?: dial.intrinsicHeight
            val width = measureSize(widthMeasureSpec, needWidth)
            val height = measureSize(heightMeasureSpec, needHeight)
            setMeasuredDimension(width, height)
            if (width > 0 && height > 0) {
                if (DEBUG) Log.e(TAG, "--- onMeasure ${width} x ${height}")
                // The offscreen bitmap is rebuilt only when the size changes. The inherited dial
                // field is then recycled and cleared, and a redraw is posted.
                if (mCache == null || mCache?.width != width || mCache?.height != height) {
                    val cache = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                    cacheCanvas = Canvas(cache)
                    mCache = cache
                    if (DEBUG) Log.e(TAG, "--- create mCache : $mCache   $width x $height")
                    // 释放旧的表盘bitmap缓存
                    this.dial?.recycle()
                    this.dial = null
                    postInvalidate()
                }
            }
        }
    }

    override fun validPosition(position: Float): Int {
        val base = 3600F
        // Wraps the position into 0 until 3600 before the base check, so -50 becomes 3550 and 3700
        // becomes 100.
        return super.validPosition((position + base) % base)
    }

    override fun updatePosition(position: Float) {
        // Stops any running movement before starting a new one.
        mHandler.removeCallbacks(updateVernier)
        var dx = validPosition(position) - tickPosition
        // Takes the shorter way round. From tick 100 to 3500, dx is 3400, which becomes -200, so
        // the compass turns back 20 degrees across north instead of 340 forward.
        if (abs(dx) > 1800) {
            if (dx > 0) {
                dx -= 3600F
            } else {
                dx += 3600F
            }
        }
        mDx = dx
        moveSpeed = speed(mDx)
        updateVernier.run()
    }

    inner class Adapter(
        startVal: Int = 0,
        sweep: Int = 360,
        minVal: Int = 0,
        maxVal: Int = 360
    ) : MeterAdapter(startVal, sweep, minVal * 10, maxVal * 10) {

        override fun acceleration(): Int {
            return 8
        }

        /**
         * Left empty: the dial is drawn in drawTick so that it can rotate with each tick.
         */
        override fun drawDial(canvas: Canvas) {
        }

        override fun drawTick(canvas: Canvas, tick: Int) {
            // Returns early if the view has no size or neither drawable is set.
            if (width <= 0 || height <= 0) return
            val dial = mDial
            if (dial == null) {
                if (mPointer == null) {
                    return
                }
            }
            val bearing = sweepAngleOf(tick)
            if (mode == 0) {
                canvas.save()
                // The rotation is about the centre; with offset 360 and an angle of 90, the canvas
                // turns 270 degrees.
                canvas.rotate(offset - bearing, width / 2F, height / 2F)
            }
            dial?.run {
                Log.e(TAG, "width: $width  height: $height  intrinsicWidth: ${intrinsicWidth} intrinsicHeight: $intrinsicHeight")
                // Centres the drawable at its intrinsic size, not scaled to the view.
                setBounds(
                    (width - intrinsicWidth) / 2,
                    (height - intrinsicHeight) / 2,
                    (width + intrinsicWidth) / 2,
                    (height + intrinsicHeight) / 2
                )
                draw(canvas)
            }
            if (mode == 0) {
                canvas.restore()
            }

            // Each save is matched by a restore under the same mode test, so the canvas ends up
            // unrotated after each part.
            if (mode == 1) {
                canvas.save()
                canvas.rotate(offset - bearing, width / 2F, height / 2F)
            }
            mPointer?.run {
                setBounds(
                    (width - intrinsicWidth) / 2,
                    (height - intrinsicHeight) / 2,
                    (width + intrinsicWidth) / 2,
                    (height + intrinsicHeight) / 2
                )
                draw(canvas)
            }
            if (mode == 1) {
                canvas.restore()
            }

        }
    }
}
