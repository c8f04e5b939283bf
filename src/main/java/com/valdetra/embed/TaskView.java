/*
 * A static registry maps each index to the latest TaskView given it, and the static startActivity
 * finds its target display through that registry. The surface callbacks drive the virtual display:
 * the first surface creates it, later surfaces and sizes are handed to it, and surfaceDestroyed
 * only detaches the surface, so tasks survive hiding. A display listener on the main thread turns
 * state changes into onDisplayState calls, sent only on change through mDisplayOn. Call setIndex
 * before the first surface, since the display's name and the onInitialized index are read then.
 * Call release to leave the registry and free the display.
 */
package com.valdetra.embed;

import android.app.ActivityOptions;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.hardware.input.InputManager;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the tasks of another app inside the launcher: while its surface exists, the view owns a
 * virtual display drawn into that surface, and activities started with startActivity(intent,
 * index) go onto the display of the view with that index (ActivityOptions.setLaunchDisplayId).
 * Losing the surface (the view hidden or detached) turns the display off; it turns on again with
 * the next surface. With handleTouch the view forwards its touches to the display.
 */
public class TaskView extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = "Embedded_Task";

    /** Reports of the view's display. */
    public interface TaskViewCallback {
        /** The display was created; displayId is -1 when it could not be. */
        void onInitialized(TaskView taskView, int index, int displayId);

        /** The display turned on (true) or off (false). */
        void onDisplayState(TaskView taskView, boolean state);

        /**
         * An activity of an embedded app went to the default display instead. The platform has no
         * public means to hear of it, so this view never reports it.
         */
        void onStartActivityToDefaultDisplay(ComponentName component);

        /** The display was released. */
        void onDestroy(TaskView taskView);
    }

    /** The live views by index: the latest view given an index wins. */
    private static final SparseArray<TaskView> sTaskViews = new SparseArray<>();

    /** Starts the activity on the display of the view with the index; without one it is dropped. */
    public static void startActivity(Intent intent, int index) {
        // The lookup is null for an index no view holds. A view whose surface never came has no
        // display yet. Both cases are dropped with a warning rather than launched on the default
        // display.
        TaskView view = sTaskViews.get(index);
        if (view == null || view.mVirtualDisplay == null) {
            Log.w(TAG, "no display for index " + index + ", not started: " + intent);
            return;
        }
        ActivityOptions options = ActivityOptions.makeBasic().setLaunchDisplayId(view.getDisplayId());
        try {
            view.getContext().startActivity(intent, options.toBundle());
        } catch (ActivityNotFoundException | SecurityException e) {
            Log.e(TAG, "can't start " + intent, e);
        }
    }

    /**
     * Duplicates are rejected; nothing here removes a callback.
     */
    private final List<TaskViewCallback> mCallbacks = new ArrayList<>();
    private final DisplayManager mDisplayManager;
    private VirtualDisplay mVirtualDisplay;
    /**
     * This starts at 0, so every new view first registers under index 0 until setIndex moves it.
     */
    private int mIndex;
    private boolean mHandleTouch = true;
    /**
     * With factor 0.5, a 1280x720 surface gives a 640x360 display at half the density, and touches
     * are scaled by the same 0.5.
     */
    private float mScalingFactor = 1f;
    /**
     * This is the last state sent to callbacks; reportDisplayState compares against it so only
     * changes are reported.
     */
    private boolean mDisplayOn;

    private final DisplayManager.DisplayListener mDisplayListener = new DisplayManager.DisplayListener() {
        @Override
        public void onDisplayAdded(int displayId) {
        }

        @Override
        public void onDisplayRemoved(int displayId) {
        }

        @Override
        public void onDisplayChanged(int displayId) {
            // The listener hears every display in the system; only this view's own display
            // matters.
            if (mVirtualDisplay != null && displayId == getDisplayId()) {
                reportDisplayState();
            }
        }
    };

    public TaskView(Context context) {
        this(context, null);
    }

    public TaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDisplayManager = context.getSystemService(DisplayManager.class);
        getHolder().addCallback(this);
        // The view stays reachable by index until release or until another view takes the same
        // index.
        sTaskViews.put(mIndex, this);
    }

    public int getIndex() {
        return mIndex;
    }

    public void setIndex(int index) {
        // The check keeps a view from unregistering another view that has since taken its old
        // index.
        if (sTaskViews.get(mIndex) == this) sTaskViews.remove(mIndex);
        mIndex = index;
        sTaskViews.put(index, this);
    }

    /** True: touches go to the embedded display; false: they pass to the views below. */
    public void setHandleTouch(boolean handleTouch) {
        mHandleTouch = handleTouch;
    }

    public float getScalingFactor() {
        return mScalingFactor;
    }

    /** The display's pixels per pixel of the view; it takes effect with the next surface size. */
    public void setScalingFactor(float scalingFactor) {
        mScalingFactor = scalingFactor;
    }

    public void addTaskCallback(TaskViewCallback callback) {
        if (!mCallbacks.contains(callback)) mCallbacks.add(callback);
    }

    /** The embedded display's id, or -1 while there is none. */
    public int getDisplayId() {
        return mVirtualDisplay == null ? Display.INVALID_DISPLAY : mVirtualDisplay.getDisplay().getDisplayId();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (mVirtualDisplay != null) {
            // The display stays with its tasks; it turns on with the new surface.
            mVirtualDisplay.setSurface(holder.getSurface());
            return;
        }
        // Example: densityDpi 160 with factor 1.5 gives 240.
        int dpi = (int) (getResources().getDisplayMetrics().densityDpi * mScalingFactor);
        // A width of 0 before layout still gives 1 through scaled. PUBLIC lets activities be
        // launched onto the display, and OWN_CONTENT_ONLY keeps it from mirroring another display.
        mVirtualDisplay = mDisplayManager.createVirtualDisplay("TaskView-" + mIndex, scaled(getWidth()),
                scaled(getHeight()), dpi, holder.getSurface(),
                DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC | DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY);
        // createVirtualDisplay can return null. In that case no listener is registered and
        // onInitialized receives -1 from getDisplayId.
        if (mVirtualDisplay != null) {
            mDisplayManager.registerDisplayListener(mDisplayListener, new Handler(Looper.getMainLooper()));
        }
        // Iterating a copy lets a callback call addTaskCallback without breaking the loop.
        for (TaskViewCallback callback : new ArrayList<>(mCallbacks)) {
            callback.onInitialized(this, mIndex, getDisplayId());
        }
        if (mVirtualDisplay != null) reportDisplayState();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (mVirtualDisplay != null) {
            // The dpi is recomputed here too, so a scaling factor set since creation applies to
            // both size and density.
            mVirtualDisplay.resize(scaled(width), scaled(height),
                    (int) (getResources().getDisplayMetrics().densityDpi * mScalingFactor));
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Off until the next surface: the tasks stay on the display.
        if (mVirtualDisplay != null) mVirtualDisplay.setSurface(null);
    }

    /** Releases the display; its tasks go with it. */
    public void release() {
        // The registry entry is dropped even when no display exists.
        if (sTaskViews.get(mIndex) == this) sTaskViews.remove(mIndex);
        if (mVirtualDisplay == null) return;
        mDisplayManager.unregisterDisplayListener(mDisplayListener);
        mVirtualDisplay.release();
        mVirtualDisplay = null;
        // The reset lets the next display report "on" again.
        mDisplayOn = false;
        for (TaskViewCallback callback : new ArrayList<>(mCallbacks)) {
            callback.onDestroy(this);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mHandleTouch || mVirtualDisplay == null) return super.onTouchEvent(event);
        // Injecting into another display is the system's (INJECT_EVENTS), which a head unit's
        // launcher holds.
        MotionEvent forwarded = MotionEvent.obtain(event);
        Matrix scale = new Matrix();
        scale.setScale(mScalingFactor, mScalingFactor);
        // Example: a touch at (100, 200) with factor 0.5 reaches the display at (50, 100).
        forwarded.transform(scale);
        forwarded.setDisplayId(getDisplayId());
        getContext().getSystemService(InputManager.class)
                .injectInputEvent(forwarded, InputManager.INJECT_INPUT_EVENT_MODE_ASYNC);
        forwarded.recycle();
        // Returning true consumes the down event, so the rest of the gesture comes here too.
        return true;
    }

    private int scaled(int size) {
        // Example: 1001 × 0.5 truncates to 500, and 0 is raised to 1 so the display size stays
        // positive.
        return Math.max(1, (int) (size * mScalingFactor));
    }

    private void reportDisplayState() {
        // Only STATE_ON counts as on; off, doze and unknown all report off.
        boolean on = mVirtualDisplay.getDisplay().getState() == Display.STATE_ON;
        if (on == mDisplayOn) return;
        mDisplayOn = on;
        for (TaskViewCallback callback : new ArrayList<>(mCallbacks)) {
            callback.onDisplayState(this, on);
        }
    }
}
