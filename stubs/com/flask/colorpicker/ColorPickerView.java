package com.flask.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the colour-picker library's (com.flask.colorpicker) colour wheel view.
 * A colour wheel: the angle from the centre picks the hue (0° at the right, clockwise), the
 * distance from the centre the saturation (white in the middle, full at the rim). The lightness
 * (HSV value) comes from a LightnessSlider and the alpha from the colour last set.
 */
public class ColorPickerView extends View {
    private final float[] mHsv = {0f, 0f, 1f};
    private int mAlpha = 0xFF;
    private final List<OnColorChangedListener> mChangedListeners = new ArrayList<>();
    private final List<OnColorSelectedListener> mSelectedListeners = new ArrayList<>();
    private final Paint mWheelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mShadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mMarkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColorPickerView(Context context) {
        this(context, null);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMarkerPaint.setStyle(Paint.Style.STROKE);
        mMarkerPaint.setStrokeWidth(4f);
    }

    public int getSelectedColor() {
        return Color.HSVToColor(mAlpha, mHsv);
    }

    /**
     * Shows the colour on the wheel without telling the listeners. updateBar: the library's colour
     * text field follows too; this wheel has none.
     */
    public void setColor(int color, boolean updateBar) {
        Color.colorToHSV(color, mHsv);
        mAlpha = Color.alpha(color);
        invalidate();
    }

    /** The slider's lightness (0..1): the colour keeps its hue and saturation. */
    public void setLightness(float lightness) {
        mHsv[2] = Math.max(0f, Math.min(1f, lightness));
        invalidate();
        notifyChanged();
    }

    public void addOnColorChangedListener(OnColorChangedListener listener) {
        mChangedListeners.add(listener);
    }

    public void addOnColorSelectedListener(OnColorSelectedListener listener) {
        mSelectedListeners.add(listener);
    }

    private float radius() {
        return Math.min(getWidth(), getHeight()) / 2f - 4f;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float cx = w / 2f, cy = h / 2f;
        int[] hues = new int[7];
        for (int i = 0; i < hues.length; i++) hues[i] = Color.HSVToColor(new float[]{i * 60f, 1f, 1f});
        mWheelPaint.setShader(new SweepGradient(cx, cy, hues, null));
        mShadePaint.setShader(new RadialGradient(cx, cy, Math.max(radius(), 1f), Color.WHITE, 0x00FFFFFF, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = radius();
        if (r <= 0) return;
        canvas.drawCircle(cx, cy, r, mWheelPaint);
        canvas.drawCircle(cx, cy, r, mShadePaint);
        // darker as the lightness goes down
        canvas.drawColor(Color.argb((int) ((1f - mHsv[2]) * 255), 0, 0, 0), android.graphics.PorterDuff.Mode.SRC_ATOP);
        double angle = Math.toRadians(mHsv[0]);
        float mx = cx + (float) Math.cos(angle) * mHsv[1] * r, my = cy + (float) Math.sin(angle) * mHsv[1] * r;
        mMarkerPaint.setColor(mHsv[2] > 0.5f ? Color.BLACK : Color.WHITE);
        canvas.drawCircle(mx, my, 12f, mMarkerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float r = radius();
        if (r <= 0) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP: {
                float dx = event.getX() - getWidth() / 2f, dy = event.getY() - getHeight() / 2f;
                mHsv[0] = (float) ((Math.toDegrees(Math.atan2(dy, dx)) + 360) % 360);
                mHsv[1] = Math.min(1f, (float) Math.hypot(dx, dy) / r);
                invalidate();
                notifyChanged();
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    int color = getSelectedColor();
                    for (OnColorSelectedListener l : new ArrayList<>(mSelectedListeners)) l.onColorSelected(color);
                }
                return true;
            }
            default:
                return super.onTouchEvent(event);
        }
    }

    private void notifyChanged() {
        int color = getSelectedColor();
        for (OnColorChangedListener l : new ArrayList<>(mChangedListeners)) l.onColorChanged(color);
    }
}
