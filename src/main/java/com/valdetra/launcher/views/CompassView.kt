/*
 * Shows a compass as a Meter whose dial or pointer drawable turns with the bearing. Setting
 * bearing scales the degrees by ten and passes them to updateTick, and Meter then calls the inner
 * Adapter's drawTick with a tick between 0 and 3600. The styled attributes choose the two
 * drawables, a starting offset and which of the two turns. measureSetup sizes the view and its
 * cache bitmap from the drawables' intrinsic sizes, and onDraw fetches both drawables again from
 * the skin before each draw.
 */
package com.valdetra.launcher.views

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.Log
import com.valdetra.launcher.R
import qin.skin.SkinCore
import qin.widgets.meter.Meter
import kotlin.math.abs
import kotlin.math.max

class CompassView(
    context: Context?,
    attrs: AttributeSet?,
    defStyleAttr: Int
) : Meter(context, attrs, defStyleAttr) {

    /**
     * Only the integer part of the bearing reaches the meter, so 12.7 becomes tick 120, and
     * setting the same value again does nothing.
     */
    var bearing = 0f
        set(value) {
            if (field != value) {
                field = value
                updateTick(value.toInt() * 10)
            }
        }

    var mDialName: String? = ""
    var mPointerName: String? = ""

    val mSkinCore: SkinCore by lazy {
        SkinCore.skinCore()
    }

    var mDial: Drawable? = null
    var mDialId: Int = 0
    var mPointer: Drawable? = null
    var mPointerId: Int = 0
    /**
     * Rotation in degrees that lines up the artwork's own heading with north, and it is added to
     * every drawn angle.
     */
    var offset: Float = 0f
    var mode: Int = 0 // 0：旋转表盘，1：旋转指针

    init {
        // With a null context the array is null and cnt is 0, so the loop is skipped and every
        // field keeps its default.
        val array: TypedArray? = context?.obtainStyledAttributes(attrs, R.styleable.CompassView)
        val cnt = array?.indexCount ?: 0
        Log.e(
            "Qin",
            " cnt : $cnt mDial: $mDial  mPointer: $mPointer bearing : $bearing"
        )
        for (i in 0 until cnt) {
            val attr = array!!.getIndex(i)
            when (attr) {
                R.styleable.CompassView_compass_dial -> {
                    mDial = array.getDrawable(attr)
                    mDialId = array.getResourceId(attr, 0)
                }
                R.styleable.CompassView_compass_pointer -> {
                    mPointer = array.getDrawable(attr)
                    mPointerId = array.getResourceId(attr, 0)
                }
                R.styleable.CompassView_compass_bearing -> {
                    bearing = array.getFloat(attr, 0f)
                    if (bearing >= 360) {
                        offset -= 360
                    }
                    if (offset <= 0) {
                        offset += 360
                    }
                }
                R.styleable.CompassView_compass_offset -> {
                    //根据图片的指向角度设置，默认设置为0
                    offset = array.getFloat(attr, 0f)
                    // One wrap step only, so 400 becomes 40 and -400 becomes -40, but 720 stays at
                    // 360.
                    if (offset >= 360) {
                        offset -= 360
                    }
                    if (offset <= -360) {
                        offset += 360
                    }
                }
                R.styleable.CompassView_compass_mode -> {
                    mode = array.getInt(attr, 0)
                }
            }
        }
        // The drawables read above stay in the fields, so the array can be recycled before the
        // adapter is attached.
        array?.recycle()

        // The adapter covers 0 to 360 degrees with ticks in tenths of a degree, so its range is 0
        // to 3600.
        setAdapter(Adapter())
    }

    constructor(context: Context?) : this(context, null)

    constructor(context: Context?, attrs: AttributeSet?) : this(context, attrs, 0)

    override fun validPosition(position: Float): Int {
        // Wraps the position into one turn of ticks, so -50 becomes 3550 and 3700 becomes 100.
        return super.validPosition((position + 360 * 10) % (360 * 10))
    }

    inner class Adapter(
        startVal: Int = 0,
        sweep: Int = 360,
        minVal: Int = 0,
        maxVal: Int = 360
    ) : MeterAdapter(
        startVal,
        sweep,
        minVal * 10,
        maxVal * 10
    ) {

        override fun acceleration(): Int = 8

        override fun drawTick(canvas: Canvas, tick: Int) {
            // Nothing is drawn until the view has a size and at least one of the two drawables is
            // set.
            if (width <= 0 || height <= 0 || mDial == null && mPointer == null) return
            val angle = sweepAngleOf(tick)
            // In mode 0 only the dial turns, and the save/restore pair keeps the pointer that
            // follows drawn upright.
            if (mode == 0) {
                canvas.save()
                // 根据角度转动图片, 在图片中点转，即恰好是 width / 2, height / 2
                canvas.rotate(offset - angle, width / 2f, height / 2f)
            }
            mDial?.apply {
                Log.e(
                    TAG, "width: $width" +
                            "  height: $height" +
                            "  intrinsicWidth: $intrinsicWidth" +
                            " intrinsicHeight: $intrinsicHeight"
                )
                // Stretching the drawable to the whole view makes the turn happen around its
                // centre.
                setBounds(0, 0, width, height)
                draw(canvas)
            }
            if (mode == 0) {
                canvas.restore()
            }
            // In mode 1 the dial stays still and only the pointer turns, using the same angle.
            if (mode == 1) {
                canvas.save()
                // 根据角度转动图片, 在图片中点转，即恰好是 width / 2, height / 2
                canvas.rotate(offset - angle, width / 2f, height / 2f)
            }
            mPointer?.apply {
                this.setBounds(0, 0, width, height)
                draw(canvas)
            }
            if (mode == 1) {
                canvas.restore()
            }
        }

        override fun drawDial(canvas: Canvas) {

        }
    }

    override fun measureSetup(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (mDial == null) {
            return
        }
        // Each side asks for the larger of the two drawables' intrinsic sizes, so neither image
        // gets clipped.
        val mw = if (mPointer != null) max(mPointer!!.intrinsicWidth, mDial!!.intrinsicWidth)
        else mDial!!.intrinsicWidth
        val mh = if (mPointer != null) max(
            mPointer!!.intrinsicHeight,
            mDial!!.intrinsicHeight
        ) else mDial!!.intrinsicHeight
        val width = measureSize(widthMeasureSpec, mw)
        val height = measureSize(heightMeasureSpec, mh)
        setMeasuredDimension(width, height)
        if (width > 0 && height > 0) {
            if (DEBUG) {
                Log.e(TAG, "--- onMeasure $width x $height")
            }
            // The cache bitmap is replaced only when the size changes, so ordinary re-measures
            // keep the existing one.
            if (mCache == null || mCache?.width != width || mCache?.height != height) {
                mCache = Bitmap.createBitmap(
                    width,
                    height,
                    Bitmap.Config.ARGB_8888
                )
                cacheCanvas = Canvas(mCache!!)
                if (DEBUG) {
                    Log.e(
                        TAG,
                        "--- create mCache : " + mCache + "   " + width + " x " + height
                    )
                }
                // The old dial bitmap matches the previous size, so it is released and cleared,
                // and a redraw is posted.
                dial?.recycle()
                dial = null
                postInvalidate()
            }
        }
    }

    override fun updatePosition(position: Float) {
        // Removing the pending step first keeps two animations from driving the same tick at once.
        mHandler.removeCallbacks(updateVernier)

        // 走较短的方向转过去
        mDx = ((validPosition(position) - tickPosition).toFloat())
        // Takes the shorter way round: from 3500 to 100 gives -3400, which becomes 200, so the
        // compass turns 20 degrees forward across north.
        if (abs(mDx) > 180 * 10) {
            mDx = if (mDx > 0) mDx - 360 * 10 else mDx + 360 * 10
        }

        moveSpeed = speed(mDx)

        updateVernier.run()
    }

    override fun onDraw(canvas: Canvas) {

        // If either id has no resource entry, for example an id of 0, the call throws and both
        // drawables are left as they were. Otherwise both are fetched again from the skin, so a
        // skin change shows on the next draw.
        kotlin.runCatching {
            mDialName = resources.getResourceEntryName(mDialId)
            mPointerName = resources.getResourceEntryName(mPointerId)
        }.onSuccess {
            mDialName?.let {
                mDial = mSkinCore.skinDelegate.getDrawable(
                    it,
                    "drawable", mDialId
                )
            }
            mPointerName?.let {
                mPointer = mSkinCore.skinDelegate.getDrawable(
                    it,
                    "drawable", mPointerId
                )
            }
        }
        super.onDraw(canvas)
    }
}
