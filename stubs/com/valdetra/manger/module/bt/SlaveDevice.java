package com.valdetra.manger.module.bt;

/**
 * Stand-in for the car service's entry of one connected phone, when more than one is connected
 * (BluetoothModel.mDevices): its name, battery level and whether its audio goes to the car.
 */
public class SlaveDevice {
    public String name;
    /** The battery level, 1 to 5. */
    public int battery;
    private final boolean mA2dp;

    public SlaveDevice(String name, int battery, boolean a2dp) {
        this.name = name;
        this.battery = battery;
        mA2dp = a2dp;
    }

    /** The phone's audio (A2DP) profile is connected. */
    public boolean checkA2dp() {
        return mA2dp;
    }
}
