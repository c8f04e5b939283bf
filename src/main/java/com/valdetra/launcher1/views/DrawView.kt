/*
 * Paints a horizontal line across the middle of the view, then fills the lower half with a
 * left-to-right colour gradient that fades toward the bottom. Both steps reuse one Paint and
 * replace its shader each time. All shapes are recomputed from the current size on every draw.
 */
package com.valdetra.launcher1.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ComposeShader
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View

class DrawView : View {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    /**
     * Reused by every draw; its shader is replaced twice per frame.
     */
    val paint = Paint()

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        // Everything below depends on width and height, so nothing is drawn until the view has a
        // size.
        if (width <= 0 || height <= 0) return
        val path = Path()

        path.moveTo(0F, height / 2F)
        path.lineTo(width.toFloat(), height / 2F)

        // Runs diagonally across a band from 1 px above to 1 px below the midline and mirrors
        // outside it, so the 2 px line shifts between the two colours from left to right.
        val gradient = LinearGradient(
            0F,
            height / 2F - 1F,
            width.toFloat(),
            height / 2F + 1F,
            Color.parseColor("#4CAF50"),
            Color.parseColor("#9C27B0"),
            Shader.TileMode.MIRROR
        )
        paint.strokeWidth = 2F
        paint.shader = gradient
        canvas?.drawLines(
            floatArrayOf(
                0F,
                height / 2F,
                width.toFloat(),
                height / 2F
            ), paint
        )


        val g1 = LinearGradient(
            0F,
            0F,
            width.toFloat(),
            0F,
            Color.parseColor("#4CAF50"),
            Color.parseColor("#9C27B0"),
            Shader.TileMode.CLAMP
        )

        // Runs from the midline down to the bottom, from a translucent white to fully transparent.
        val g2 = LinearGradient(
            0F,
            height / 2F,
            0F,
            height.toFloat(),
            Color.parseColor("#6FFFFFFF"),
            Color.parseColor("#00000000"),
            Shader.TileMode.CLAMP
        )
        // MULTIPLY scales the horizontal colours by the vertical fade, so the fill is strongest
        // just below the midline and clear at the bottom edge.
        val shader = ComposeShader(g1, g2, PorterDuff.Mode.MULTIPLY)

        val path0 = Path()
        // path0 outlines the lower half of the view as a closed rectangle.
        path0.moveTo(0F, height / 2F)
        path.moveTo(width / 2F, height * 2 / 3F)
        path0.lineTo(width.toFloat(), height / 2F)
        path0.lineTo(width.toFloat(), height.toFloat())
        path0.lineTo(0F, height.toFloat())
        path0.close()

        paint.shader = shader
        canvas?.drawPath(path0, paint)
    }
}
