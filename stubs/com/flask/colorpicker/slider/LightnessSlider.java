package com.flask.colorpicker.slider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.flask.colorpicker.ColorPickerView;

/**
 * Stand-in for the colour-picker library's (com.flask.colorpicker) lightness slider.
 * A horizontal bar from black (left) to the colour at full lightness (right); dragging it sets the
 * lightness (HSV value) of the colour picker it is bound to.
 */
public class LightnessSlider extends View {
    private final float[] mHsv = {0f, 0f, 1f};
    private ColorPickerView mColorPicker;
    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mHandlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LightnessSlider(Context context) {
        this(context, null);
    }

    public LightnessSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        mHandlePaint.setStyle(Paint.Style.STROKE);
        mHandlePaint.setStrokeWidth(4f);
    }

    public void setColorPicker(ColorPickerView colorPicker) {
        mColorPicker = colorPicker;
    }

    /** Shows the colour's hue and saturation on the bar and its lightness as the handle. */
    public void setColor(int color) {
        Color.colorToHSV(color, mHsv);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return;
        int full = Color.HSVToColor(new float[]{mHsv[0], mHsv[1], 1f});
        mBarPaint.setShader(new LinearGradient(0, 0, w, 0, Color.BLACK, full, Shader.TileMode.CLAMP));
        canvas.drawRect(0, h / 4f, w, h * 3 / 4f, mBarPaint);
        mHandlePaint.setColor(mHsv[2] > 0.5f ? Color.BLACK : Color.WHITE);
        canvas.drawCircle(mHsv[2] * w, h / 2f, h / 3f, mHandlePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int w = getWidth();
        if (w <= 0) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                mHsv[2] = Math.max(0f, Math.min(1f, event.getX() / w));
                invalidate();
                if (mColorPicker != null) mColorPicker.setLightness(mHsv[2]);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
