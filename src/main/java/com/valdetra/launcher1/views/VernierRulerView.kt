/*
 * Draws a horizontal ruler of ticks from min to max with a movable vernier line, and turns touches
 * into snapped tick values. drawRuler works out stepWidth and the continuous or split layout on
 * each draw. positionOf and tickAt use those results to convert between tick values and x
 * positions, so they depend on a draw having happened. Touch input and updateTick both go through
 * updatePosition, which animates tickPosition toward a clamped target on the main-looper handler.
 * When the animation settles, mTick is set and the listener is told if a touch drove the move.
 */
package com.valdetra.launcher1.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sqrt
import qin.widgets.R

class VernierRulerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : View(context, attrs, defStyleAttr) {

    /**
     * Ticks are converted to ruler units through scale 0.1, so the defaults 6400 to 10800 span
     * ruler units 640 to 1080.
     */
    private var max = 10800
    private var min = 6400
    private var step = 10
    /**
     * Setting a new value snaps tickPosition to that tick's position, which then redraws; the
     * initial value doesn't run the setter.
     */
    internal var mTick = min
        set(value) {
            if (field != value) {
                field = value
                tickPosition = positionOf(value)
            }
        }

    /**
     * 频率值与刻度之间的比例
     */
    private var scale: Float = 0.1f

    var onTickChangedListener: OnTickChangedListener? = null

    var rulerPadding: Float = 24f
        set(value) {
            if (field == value) return
            field = value
            postInvalidate()
        }

    var rulerColor: Int = Color.parseColor("#d1d1d1")
        set(value) {
            if (field != value) {
                field = value
                postInvalidate()
            }
        }

    var tickColor: Int = Color.parseColor("#d1d1d1")
        set(value) {
            if (field != value) {
                field = value
                postInvalidate()
            }
        }

    var tickWidth: Float = 1f
        set(value) {
            if (field == value) return
            field = value
            postInvalidate()
        }

    var tickHeight: Float = 30f
        set(value) {
            if (field == value) return
            field = value
            postInvalidate()
        }

    var tickTextSize: Float = 18.0f
        set(value) {
            if (field == value) return
            field = value
            postInvalidate()
        }

    var tickTextMarginTop: Int = 4
        set(value) {
            if (field != value) {
                field = value
                postInvalidate()
            }
        }

    var tickTextSpace: Int = 2
        set(value) {
            if (field != value) {
                field = value
                postInvalidate()
            }
        }

    var vernierColor: Int = Color.RED
        set(value) {
            if (field != value) {
                field = value
                postInvalidate()
            }
        }

    var vernierWidth: Float = 3f
        set(value) {
            if (field == value) return
            field = value
            postInvalidate()
        }

    private var isFm = true
    /**
     * Both flags are recomputed from min at the start of every drawRuler, so a value written to
     * isContinuously lasts only until the next draw.
     */
    var isContinuously = true

    /**
     * 标尺间隔
     */
    private var stepWidth = 4f

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val vernierPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Starts at the default rulerPadding of 24, because it is read before init applies the
     * attribute; the vernier is drawn at this x.
     */
    var tickPosition = rulerPadding
        set(value) {
            if (field != value) {
                field = value
                postInvalidate()
            }
        }

    init {
        val typedArray = context.theme.obtainStyledAttributes(attrs, R.styleable.VernierRulerView, defStyleAttr, 0)
        max = typedArray.getInt(R.styleable.VernierRulerView_max, max)
        min = typedArray.getInt(R.styleable.VernierRulerView_min, min)
        step = typedArray.getInt(R.styleable.VernierRulerView_step, step)
        rulerPadding = typedArray.getFloat(R.styleable.VernierRulerView_rulerPadding, rulerPadding)
        rulerColor = typedArray.getColor(R.styleable.VernierRulerView_rulerColor, rulerColor)
        tickWidth = typedArray.getFloat(R.styleable.VernierRulerView_tickWidth, tickWidth)
        paint.color = rulerColor
        paint.strokeWidth = tickWidth
        tickHeight = typedArray.getFloat(R.styleable.VernierRulerView_maxTickHeight, tickHeight)
        tickColor = typedArray.getColor(R.styleable.VernierRulerView_tickTextColor, Color.RED)
        tickTextSize = typedArray.getFloat(R.styleable.VernierRulerView_tickTextSize, tickTextSize)
        tickTextMarginTop = typedArray.getInt(R.styleable.VernierRulerView_tickText_marginTop, tickTextMarginTop)
        tickTextSpace = typedArray.getInt(R.styleable.VernierRulerView_tickText_space, tickTextSpace)
        textPaint.textSize = tickTextSize
        textPaint.color = tickColor
        vernierColor = typedArray.getColor(R.styleable.VernierRulerView_vernierColor, vernierColor)
        vernierWidth = typedArray.getFloat(R.styleable.VernierRulerView_vernierWidth, vernierWidth)
        vernierPaint.color = vernierColor
        vernierPaint.strokeWidth = vernierWidth
        typedArray.recycle()
    }

    /**
     * Changes only the range and step; the layout flags and stepWidth follow on the next draw, and
     * tickPosition isn't moved.
     */
    fun setup(min: Int, max: Int, step: Int) {
        this.max = max
        this.min = min
        this.step = step
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val widthSize = if (measuredWidth > 0) measuredWidth else widthMeasureSpec

        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        val heightSize = if (measuredHeight > 0) measuredHeight else widthMeasureSpec

        val pl = paddingLeft
        val pr = paddingRight
        val pt = paddingTop
        val pb = paddingBottom

        // When both dimensions are EXACTLY, the size from super.onMeasure is kept.
        val needsOwnSize = !(widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY)

        var measuredWidth = widthSize
        if (widthMode != MeasureSpec.EXACTLY) {
            // Before the first draw stepWidth is 4, so the defaults ask for 4 × 4400 = 17600 px
            // plus padding; after a draw the fitted stepWidth is used instead.
            measuredWidth = (stepWidth * (max - min) + pl + pr).roundToInt()
        }

        var measuredHeight = heightSize
        if (heightMode != MeasureSpec.EXACTLY) {
            // The defaults give 30 + 18 = 48 px plus vertical padding.
            measuredHeight = (tickHeight + tickTextSize + pt + pb).roundToInt()
        }

        if (needsOwnSize) setMeasuredDimension(measuredWidth, measuredHeight)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Nothing is drawn until the view has a width and the range is non-empty.
        if (width > 0 && max > min) {
            drawRuler(canvas)
            drawVernier(canvas)
        }
    }

    private fun drawRuler(canvas: Canvas) {
        canvas.save()

        isFm = isFmFreq(min)
        // The split layout is chosen only when min is below 7400 and in 6400..10800; the default
        // min of 6400 selects it.
        isContinuously = !((min < 7400) && isFm)

        val startX: Int = (min * scale).roundToInt()
        val endX: Int = (max * scale).roundToInt()
        val startPos = rulerPadding
        // 主频尺长度
        val maxLen = if (isContinuously) (endX - startX) else ((endX - startX) - 125)
        // stepWidth is fitted so the last step lands at width − rulerPadding. positionOf and
        // tickAt read it, so they use the old value until the next draw.
        stepWidth = (width.toFloat() - 2 * rulerPadding) / maxLen
        val centerY = height / 2f
        var i = startX

        // startPos stays fixed while the canvas is translated by stepWidth on each pass, so each
        // index draws one step further right; save and restore undo the translations.
        loop@ while (i <= endX) {
            var value = i
            if (!isContinuously) {
                // In the split layout, indexes past 740 are shifted by 125, so i = 741 shows value
                // 866 and i = 750 shows 875; the loop stops when the shifted value passes 1080, at
                // i = 956.
                if (value > 740) value += 125
                if (value > 1080) break@loop
            }

            // Only values 866 to 874 can reach this branch, and they are drawn as single points
            // rather than lines.
            if (!isContinuously && value in 741..874) { // 副频尺1
                canvas.drawPoint(startPos, centerY, paint)
            } else if (!isContinuously && value >= 875 && (value - 875) % 10 == 0) { // 副频尺2 10
                canvas.drawLine(
                    startPos, centerY - tickHeight / 2, startPos,
                    centerY + tickHeight / 2, paint
                )
                devValue()
            } else if (!isContinuously && value >= 875 && (value - 875) % 5 == 0) { // 副频尺2  5
                canvas.drawLine(
                    startPos, centerY - tickHeight / 4, startPos,
                    centerY + tickHeight / 4, paint
                )
            } else if ((value - startX) % 10 == 0) { // 主频尺 10
                canvas.drawLine(
                    startPos, centerY - tickHeight / 2, startPos,
                    centerY + tickHeight / 2, paint
                )
                devValue()
            } else if ((value - startX) % 5 == 0) { // 主频尺 5
                canvas.drawLine(
                    startPos, centerY - tickHeight / 4, startPos,
                    centerY + tickHeight / 4, paint
                )
            } else { // 主频尺 step 1
                canvas.drawLine(
                    startPos, centerY - tickHeight / 8, startPos,
                    centerY + tickHeight / 8, paint
                )
            }

            canvas.translate(stepWidth, 0f)
            // Stops after endX is drawn, which ends the continuous layout.
            if (i == endX) break
            i++
        }
        canvas.restore()
    }

    private fun drawVernier(canvas: Canvas) {
        val startPos = tickPosition
        val centerY = height / 2f
        canvas.drawLine(startPos, centerY - tickHeight / 2, startPos, centerY + tickHeight / 2, vernierPaint)
    }

    private fun devValue(): Float = if (isFm) 10f else .1f

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // Asks ancestors not to intercept, so a containing scrolling parent doesn't take over
        // drags on the ruler.
        parent.requestDisallowInterceptTouchEvent(true)
        return super.dispatchTouchEvent(ev)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                isTouch = true
                // Down and move both animate the vernier toward the finger; isHandleTouch marks
                // the move as touch-driven so the listener hears about it when it settles.
                isHandleTouch = true
                updatePosition(event.x)
            }
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                // On release the vernier snaps to the position of the nearest tick. isTouch is
                // cleared first, so a snap that settles at once also ends touch notifications.
                val position = positionOf(tickAt(event.x))
                isTouch = false
                updatePosition(position)
            }
        }
        return true
    }

    internal var isTouch = false
    internal var isHandleTouch = false
    val mHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

    val resetTouch = Runnable {
        if (isTouch) isTouch = false
    }

    fun updateTick(tick: Int) {
        // Ignored unless 1 ≤ min < max and step > 0. It doesn't set isHandleTouch, so a call made
        // while no touch is in progress doesn't reach the listener.
        if (!(1 <= min && min < max) || step <= 0) {
            return
        }
        updatePosition(positionOf(tick))
    }

    private fun updatePosition(position: Float) {
        // mDx is the signed distance from the current x to the clamped target; any pending
        // animation step is cancelled before the first step runs at once.
        mDx = validPosition(position) - tickPosition
        moveSpeed = speed(mDx)
        mHandler.removeCallbacks(updateVernier)
        updateVernier.run()
    }

    var mDx = 0f
    var moveSpeed = 0f
    private val updateVernier = object : Runnable {
        override fun run() {
            // speed(d) is √|d|, so the animation ends once the remaining distance is at most 1 px,
            // since only then √d ≥ d. Example: from 100 px it moves 10, then about 9.5, shrinking
            // on each step.
            if (abs(mDx) <= moveSpeed) {
                // tickPosition + mDx is the target, and setting mTick snaps the vernier onto that
                // tick's exact position.
                mTick = tickAt(tickPosition + mDx)
                mDx = 0f
                moveSpeed = 0f
                if (isHandleTouch) {
                    onTickChangedListener?.onTickChanged(mTick)
                    // isHandleTouch stays set while the finger is down, so later moves keep
                    // notifying, and it clears after release.
                    isHandleTouch = isTouch
                }
                return
            }
            // p has the opposite sign to mDx, so subtracting it moves tickPosition toward the
            // target while mDx shrinks by the same amount; the next step is posted with no delay.
            val p = if (mDx > 0) -1f * moveSpeed else 1f * moveSpeed
            mDx += p
            moveSpeed = speed(mDx)
            mHandler.postDelayed(this, 0)
            tickPosition = validPosition(tickPosition - p)
        }
    }

    internal fun speed(distance: Float): Float {
        val speed = 1f
        return speed * sqrt(abs(distance / speed))
    }

    /**
     * Clamps x to the span the ruler is drawn in, from rulerPadding to width − rulerPadding.
     */
    fun validPosition(position: Float) = when {
        (position <= rulerPadding) -> rulerPadding
        (position >= width - rulerPadding) -> width - rulerPadding
        else -> position
    }

    private fun fixStep(tick: Int) = if (isContinuously || tick > 740) step else 3

    /**
     * Maps a tick to rulerPadding plus (tick − min) × scale steps. In the split layout, ticks 7401
     * to 8749 all take the 7400 position, and higher ticks move back 1250 to close the gap. With
     * the defaults, 8750 lands at (8750 − 6400 − 1250) × 0.1 = 110 steps, where drawRuler draws
     * 875.
     */
    private fun positionOf(tick: Int): Float {
        var fixedTick = tick
        if (!isContinuously) {
            if (7401 <= fixedTick && fixedTick < 8750)
                fixedTick = if (fixedTick < 16150) 7400 else 8750
        }
        val p: Float = if (isContinuously) {
            ((fixedTick - min) * scale * stepWidth)
        } else {
            if (fixedTick > 7400)
                ((fixedTick - min - 1250) * scale * stepWidth)
            else
                ((fixedTick - min) * scale * stepWidth)
        }
        return (p + rulerPadding)
    }

    /**
     * Inverts positionOf, then rounds to the nearest multiple of step counted from min. Example
     * with step 10: a raw 6437 becomes 6442 and loses 2, giving 6440. In the split layout a raw
     * 7500 first becomes 8750 to undo the gap.
     */
    internal fun tickAt(position: Float): Int {
        val tick = min + ((position - rulerPadding) / stepWidth / scale).roundToInt()
        return if (isContinuously) {
            val s = fixStep(tick)
            val t = tick + s / 2
            t - (t - min) % s
        } else {
            var fixedTick = tick
            if (fixedTick > 7400) fixedTick += 1250
            val s = fixStep(fixedTick)
            fixedTick += s / 2
            fixedTick - (fixedTick - min) % s
        }
    }

    private fun tickOfPosition(): Int {
        return tickAt(tickPosition)
    }

    /**
     * True for 6400 through 10800 inclusive.
     */
    private fun isFmFreq(freq: Int) = 6400 <= freq && freq < 10801

    interface OnTickChangedListener {
        fun onTickChanged(tick: Int)
    }

}
