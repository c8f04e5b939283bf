/*
 * updateTick goes through updatePosition, which cancels any move in progress, stores the clamped
 * distance in mDx and the per-frame step from speed, and runs updateVernier at once. updateVernier
 * then steps tickPosition, invalidates and reposts itself every 16 ms until mDx reaches 0. The
 * adapter's dial is drawn once into mCache and copied into dial, which every onDraw reuses, while
 * the pointer is drawn fresh each time. measureSetup and setAdapter drop dial when the size or
 * adapter changes, and the moves all run on the main looper.
 */
package qin.widgets.meter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

/**
 * A dial with a pointer (vernier) drawn by a {@link MeterAdapter}. Positions are ticks in the
 * adapter's minVal..maxVal; {@link #updateTick(int)} moves the pointer there in steps, one frame
 * apart.
 */
public class Meter extends View {
    protected static final boolean DEBUG = false;
    protected static final String TAG = "Meter";

    private MeterAdapter mAdapter;

    /** Scratch surface of the view's size, made by measureSetup; the dial is drawn on it once. */
    protected Bitmap mCache;
    protected Canvas cacheCanvas;
    /** The drawn dial; null means it is drawn again on the next onDraw. */
    protected Bitmap dial;

    /** Ticks left to move, signed. */
    protected float mDx;
    /** Ticks moved per frame, signed like mDx. */
    protected float moveSpeed;
    /**
     * Steps are whole ticks, so adding the float step to this int keeps it exact.
     */
    protected int tickPosition;

    protected Handler mHandler = new Handler(Looper.getMainLooper());

    protected Runnable updateVernier = new Runnable() {
        @Override
        public void run() {
            // Already at the target, so nothing is posted.
            if (mDx == 0) return;
            // The last step is what is left, so the pointer stops on the target.
            float step = Math.abs(moveSpeed) < Math.abs(mDx) ? moveSpeed : mDx;
            // With acceleration 4, a move from 0 to 10 steps by 2, reaching 2, 4, 6, 8 and 10 over
            // five steps.
            tickPosition = validPosition(tickPosition + step);
            mDx -= step;
            invalidate();
            if (mDx != 0) {
                // 16 ms is about one frame at 60 Hz.
                mHandler.postDelayed(this, 16);
            }
        }
    };

    public Meter(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MeterAdapter getAdapter() {
        return mAdapter;
    }

    public void setAdapter(MeterAdapter adapter) {
        mAdapter = adapter;
        // The next onDraw draws the new adapter's dial; the old copy's pixels are released.
        if (dial != null) {
            dial.recycle();
            dial = null;
        }
        invalidate();
    }

    /** Moves the pointer to the tick. */
    public void updateTick(int tick) {
        updatePosition(tick);
    }

    protected void updatePosition(float position) {
        // Only one chain of updateVernier may run; the new move starts from the current
        // tickPosition, not the old target.
        mHandler.removeCallbacks(updateVernier);
        mDx = validPosition(position) - tickPosition;
        moveSpeed = speed(mDx);
        updateVernier.run();
    }

    /**
     * The step per frame for a move of dx ticks: the move takes about acceleration() frames, and
     * a step is a whole number of ticks, at least one.
     */
    protected float speed(float dx) {
        // A move of -3 ticks over 4 frames truncates -0.75 to 0, so the step becomes -1 and the
        // move takes three steps.
        int frames = mAdapter == null ? 1 : Math.max(1, mAdapter.acceleration());
        float step = (int) (dx / frames);
        return step != 0 ? step : Math.signum(dx);
    }

    /** The position clamped into the adapter's minVal..maxVal. */
    protected int validPosition(float position) {
        // Without an adapter there is no range, only truncation toward zero.
        if (mAdapter == null) return (int) position;
        // With the range 0..100, 120 becomes 100 and -5 becomes 0.
        return (int) Math.max(mAdapter.minVal, Math.min(mAdapter.maxVal, position));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measureSetup(widthMeasureSpec, heightMeasureSpec);
    }

    /** Makes mCache at the measured size; subclasses may measure themselves here. */
    protected void measureSetup(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // Bitmap.createBitmap rejects a zero size, so an unmeasured view keeps no cache.
        if (width <= 0 || height <= 0) return;
        // The dial was drawn for the old size, so it is discarded along with the old cache.
        if (mCache == null || mCache.getWidth() != width || mCache.getHeight() != height) {
            mCache = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            cacheCanvas = new Canvas(mCache);
            if (dial != null) {
                dial.recycle();
                dial = null;
            }
        }
    }

    /** The spec's size if exact, size capped by an at-most spec, else size. */
    protected int measureSize(int measureSpec, int size) {
        int mode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        if (mode == MeasureSpec.EXACTLY) return specSize;
        // For an at-most spec of 300 and a wanted size of 400, the result is 300.
        if (mode == MeasureSpec.AT_MOST) return Math.min(size, specSize);
        return size;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mAdapter == null) return;
        // cacheCanvas stays null until a measure with a positive size; until then only the pointer
        // is drawn.
        if (dial == null && cacheCanvas != null) {
            // Clearing to transparent keeps an earlier adapter's dial from showing through.
            cacheCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
            mAdapter.drawDial(cacheCanvas);
            // The copy is immutable and kept, leaving mCache free as scratch.
            dial = mCache.copy(Bitmap.Config.ARGB_8888, false);
        }
        if (dial != null) {
            canvas.drawBitmap(dial, 0, 0, null);
        }
        mAdapter.drawTick(canvas, tickPosition);
    }

    /**
     * Ticks minVal..maxVal map linearly onto the angles startVal..startVal + sweep (degrees).
     */
    public static class MeterAdapter {
        protected final int startVal;
        protected final int sweep;
        protected final int minVal;
        protected final int maxVal;

        public MeterAdapter(int startVal, int sweep, int minVal, int maxVal) {
            this.startVal = startVal;
            this.sweep = sweep;
            this.minVal = minVal;
            this.maxVal = maxVal;
        }

        /** Frames a move of the pointer takes. */
        public int acceleration() {
            return 4;
        }

        public float sweepAngleOf(int tick) {
            // With startVal 135, sweep 270 and the range 0..100, tick 50 maps to 135 + 270 × 50 /
            // 100 = 270 degrees; the float cast keeps fractions.
            return startVal + (float) sweep * (tick - minVal) / (maxVal - minVal);
        }

        /**
         * Called on the cache canvas once per size or adapter; drawTick below is called on the
         * view's canvas at every draw.
         */
        public void drawDial(Canvas canvas) {
        }

        public void drawTick(Canvas canvas, int tick) {
        }
    }
}
