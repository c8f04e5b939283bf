/*
 * Draws a row of page dots centred in the view and reports taps on a dot to a listener. The dot at
 * the current index uses the lit skin image and the others use the normal one. Both images are
 * rasterized from skin vector drawables at construction and again each time the skin finishes
 * loading. Drawing goes through an offscreen bitmap created on the first draw that fits the row.
 * That draw also fixes mWidth and mHeight, which touch handling later uses to hit-test the dots. A
 * tap stores its down point, and a short, still release lets findIndex pick the dot under it
 * before the listener receives current.
 */
package com.valdetra.launcher.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.drawable.VectorDrawable
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.View

import com.valdetra.launcher.utils.getSkinDrawable

import kotlin.math.abs

import qin.skin.SkinCore
import qin.skin.SkinDelegate
import qin.skin.lisenter.OnSkinAttrLoadedCompletedListener
import qin.widgets.layoutmanager.PagerGridLayoutManager

open class Indicator : View {
    private val TAG = "Indicator"
    private var group: PagerGridLayoutManager? = null
    private var total = 3
    private var current = 0
    private var width = 0
    private var height = 0
    private var space = 5
    private var norBitmap: Bitmap? =null
    private var lightBitmap: Bitmap? =null

    /**
     * Top-left corner of the first dot, recomputed on every draw and also read by the touch and
     * hit-test code.
     */
    private var xindex = 0
    private var yindex = 0

    private var mLastX = 0f
    private var mLastY = 0f

    private var mWidth = 0
    private var mHeight = 0

    /**
     * Offscreen buffer and its canvas, reused on every draw once created.
     */
    private var mBitmap: Bitmap? = null
    private var mCanvas: Canvas? = null

    private var onItemClickListener: ((Int) -> Unit)? = null

    constructor(context: Context) : super(context) {
        initIndicator(this.context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initIndicator(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initIndicator(context)
    }

    /**
     * Dot size and gap come from dimension resources, and the listener makes a later skin load
     * redraw the dots with the new images.
     */
    private fun initIndicator(context: Context) {
        context.resources.apply {
            width = getDimensionPixelSize(com.valdetra.launcher.R.dimen.y30)
            height = getDimensionPixelSize(com.valdetra.launcher.R.dimen.y30)
            space = getDimensionPixelSize(com.valdetra.launcher.R.dimen.x40)
            norBitmap = vectorDrawableToBitmap(getSkinDrawable("round_circle_normal") as VectorDrawable, width, height)
            lightBitmap = vectorDrawableToBitmap(getSkinDrawable("round_circle_light") as VectorDrawable, width, height)
        }
        SkinCore.skinCore().addOnSkinAttrLoadedCompletedListener(context, object : OnSkinAttrLoadedCompletedListener {
            override fun onCompleted(delegate: SkinDelegate) {
                updateIndicator()
            }
        })
    }
    fun updateIndicator(){
        norBitmap = vectorDrawableToBitmap(getSkinDrawable("round_circle_normal") as VectorDrawable, width, height)
        lightBitmap = vectorDrawableToBitmap(getSkinDrawable("round_circle_light") as VectorDrawable, width, height)
        // postInvalidate lets this run from the skin callback without needing the UI thread.
        postInvalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // Only the first draw that passes the size check creates the buffer, so a later change in
        // view size keeps the old mWidth and mHeight.
        if (mBitmap == null) {
            // init resource and some params
            mWidth = getWidth()
            mHeight = getHeight()
            // If the view is narrower than the dots alone (gaps not counted) or shorter than one
            // dot, nothing is drawn and the buffer stays null, so the next draw tries again.
            if (mWidth - width * total < 0 || mHeight < height) return
            mBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888)
            mCanvas = Canvas(mBitmap!!)
        }
        // Centres the row: with dots 30 wide, a gap of 40 and total 3, the row spans 3*70-40 =
        // 170, so in a 400-wide view the first dot starts at (400-170)/2 = 115.
        xindex = (mWidth - ((width + space) * total - space)) / 2
        yindex = (mHeight - height) / 2
        drawing(canvas)
        super.onDraw(canvas)
    }

    private fun drawing(canvas: Canvas) {
        if (total <= 0) return
        // CLEAR wipes the buffer so the previously lit dot is not left under the new frame.
        mCanvas!!.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        for (i in 0 until total) { // draw indicator items
            if (i == current) {
                mCanvas!!.drawBitmap(
                    lightBitmap!!,
                    (xindex + (width + space) * i).toFloat(),
                    yindex.toFloat(), null
                )
            } else {
                mCanvas!!.drawBitmap(
                    norBitmap!!,
                    (xindex + (width + space) * i).toFloat(),
                    yindex.toFloat(), null
                )
            }
        }
        canvas.drawBitmap(mBitmap!!, 0f, 0f, null)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        Log.e(TAG, "====================")
        val x = event.x.toInt().toFloat()
        val y = event.y.toInt().toFloat()
        // Touches left of the first dot, past the mirrored right edge, or outside the view height
        // return false, so the rest of that gesture is not tracked here.
        if (x < xindex || x > mWidth - xindex || y < 0 || y > mHeight) return false
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                mLastX = x
                mLastY = y
            }

            MotionEvent.ACTION_UP -> {
                // Only a release within 10 px of the down point on each axis, and under 500 ms
                // after the press, counts as a click.
                if (isClick(
                        mLastX,
                        mLastY,
                        x,
                        y,
                        event.downTime,
                        event.eventTime,
                        500L
                    )
                ) {
                    // on clicked
                    onClick()
                }
            }
        }
        return true
    }

    override fun onHoverEvent(event: MotionEvent): Boolean {
        return false
    }

    fun setTarget(pagerManager: PagerGridLayoutManager) {
        group = pagerManager
    }

    fun setCurrent(current: Int) {
        this.current = current
        invalidate()
    }

    fun setTotal(count: Int) {
        this.total = count
        // Keeps current between 0 and total inclusive; for example, current 7 with a count of 4
        // becomes 4.
        current = Math.min(Math.max(0, current), total)
        invalidate()
    }

    fun isClick(
        lastX: Float,
        lastY: Float,
        thisX: Float,
        thisY: Float,
        downTime: Long,
        eventTime: Long,
        longPressTime: Long
    ): Boolean {
        // For example, a press at (120,15) released at (126,18) after 300 ms gives offsets 6 and 3
        // and a duration under 500, so the result is true.
        val offsetX = abs(lastX - thisX)
        val offsetY = abs(lastY - thisY)
        return offsetX <= 10 && offsetY <= 10 && ((eventTime - downTime).toFloat() < longPressTime)
    }

    fun onClick() {
        // Hit-tests the down point, not the release point; a press in a gap between dots leaves
        // current unchanged, so the listener gets the previous index.
        findIndex(mLastX, mLastY)
        onItemClickListener?.invoke(current)
    }

    fun findIndex(x: Float, y: Float) {
        for (i in 0 until total) {
            // Each dot's hit box is its own column over the full view height; with xindex 115,
            // width 30 and gap 40, the second dot covers x 185 to 215.
            val left = xindex + (width + space) * i
            val top = 0
            val right = left + width
            val bottom = mHeight
            val rect = Rect(left, top, right, bottom)
            if (rect.contains(x.toInt(), y.toInt())) {
                if (this.current != i) {
                    this.current = i
                }
                break
            }
        }
    }

    fun createScaleBitmap(bitmap: Bitmap, scale: Float): Bitmap {
        val matrix = Matrix()
        matrix.postScale(scale, scale)
        // The matrix scales both axes by the same factor, and the final true turns on bitmap
        // filtering.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    private fun vectorDrawableToBitmap(vectorDrawable: VectorDrawable, width: Int, height: Int): Bitmap {
        // The output always has the requested size, whatever the drawable's intrinsic size.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        vectorDrawable.setBounds(0, 0, width, height)
        vectorDrawable.draw(canvas)
        return bitmap
    }

    fun setOnItemClickListener(listener: (Int) -> Unit) {
        onItemClickListener = listener
    }
}
