package com.valdetra.manger;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the car service's trip computer. It holds the trip data that the car would report,
 * which a test or the start command sets; each change goes to the listeners, and a new listener
 * hears the current values at once.
 */
public class TripManager {
    /** Distances in km (unit 0) or miles (unit 1); the speed in the same unit per hour. */
    public static class SimpleTripListener {
        public void onUnitChanged(int unit) {
        }

        public void onBearingChanged(int bearing) {
        }

        public void onMileageChanged(float mileage) {
        }

        public void onTotalMileageChanged(float mileage) {
        }

        public void onAltitudeChanged(double altitude) {
        }

        /** The trip's duration in milliseconds. */
        public void onDurationChanged(long duration) {
        }

        public void onSpeedChanged(int speed) {
        }
    }

    private final Context mContext;
    private final List<SimpleTripListener> mListeners = new ArrayList<>();
    private int mUnit;
    private int mBearing;
    private float mMileage;
    private float mTotalMileage;
    private double mAltitude;
    private long mDuration;
    private int mSpeed;

    public TripManager(Context context) {
        mContext = context;
    }

    public void addOnTripListener(SimpleTripListener listener) {
        if (mListeners.contains(listener)) return;
        mListeners.add(listener);
        listener.onUnitChanged(mUnit);
        listener.onBearingChanged(mBearing);
        listener.onMileageChanged(mMileage);
        listener.onTotalMileageChanged(mTotalMileage);
        listener.onAltitudeChanged(mAltitude);
        listener.onDurationChanged(mDuration);
        listener.onSpeedChanged(mSpeed);
    }

    public void removeOnTripListener(SimpleTripListener listener) {
        mListeners.remove(listener);
    }

    private List<SimpleTripListener> listeners() {
        return new ArrayList<>(mListeners);
    }

    public void setUnit(int unit) {
        mUnit = unit;
        for (SimpleTripListener l : listeners()) l.onUnitChanged(unit);
    }

    public void setBearing(int bearing) {
        mBearing = bearing;
        for (SimpleTripListener l : listeners()) l.onBearingChanged(bearing);
    }

    public void setMileage(float mileage) {
        mMileage = mileage;
        for (SimpleTripListener l : listeners()) l.onMileageChanged(mileage);
    }

    public void setTotalMileage(float mileage) {
        mTotalMileage = mileage;
        for (SimpleTripListener l : listeners()) l.onTotalMileageChanged(mileage);
    }

    public void setAltitude(double altitude) {
        mAltitude = altitude;
        for (SimpleTripListener l : listeners()) l.onAltitudeChanged(altitude);
    }

    public void setDuration(long duration) {
        mDuration = duration;
        for (SimpleTripListener l : listeners()) l.onDurationChanged(duration);
    }

    public void setSpeed(int speed) {
        mSpeed = speed;
        for (SimpleTripListener l : listeners()) l.onSpeedChanged(speed);
    }
}
