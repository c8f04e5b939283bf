package com.valdetra.manger.module.bt;

import androidx.lifecycle.MutableLiveData;

import java.util.List;

import com.valdetra.manger.SharedLiveData;
import androidx.lifecycle.ViewModel;

/**
 * Stand-in for the car service's Bluetooth module state. The car service feeds every instance,
 * so all instances share one state (SharedLiveData), which a test or the start command sets.
 */
public class BluetoothModel extends ViewModel {
    private static final SharedLiveData.Group<Integer> BLUETOOTH_STATE = new SharedLiveData.Group<>(0);
    private static final SharedLiveData.Group<Boolean> IS_CONNECTED = new SharedLiveData.Group<>(false);
    private static final SharedLiveData.Group<Boolean> IS_CALLING = new SharedLiveData.Group<>(false);
    private static final SharedLiveData.Group<String> CONNECTED_DEV_NAME = new SharedLiveData.Group<>();
    private static final SharedLiveData.Group<Boolean> IS_MULTI_DEVICE = new SharedLiveData.Group<>(false);
    private static final SharedLiveData.Group<Boolean> IS_A2DP_CONNECTED = new SharedLiveData.Group<>(false);
    private static final SharedLiveData.Group<String> TITLE = new SharedLiveData.Group<>();
    private static final SharedLiveData.Group<String> ARTIST = new SharedLiveData.Group<>();
    private static final SharedLiveData.Group<Integer> TOTAL_TIME = new SharedLiveData.Group<>(0);
    private static final SharedLiveData.Group<Integer> PLAY_TIME = new SharedLiveData.Group<>(0);
    private static final SharedLiveData.Group<List<SlaveDevice>> DEVICES = new SharedLiveData.Group<>();
    private static final SharedLiveData.Group<String> PHONE_BATTERY = new SharedLiveData.Group<>();
    private static final SharedLiveData.Group<Integer> PHONE_SIGNAL = new SharedLiveData.Group<>();

    /** 0, 1 and 6 are the states without a connected phone. */
    public final MutableLiveData<Integer> bluetoothState = BLUETOOTH_STATE.member();
    public final MutableLiveData<Boolean> isConnected = IS_CONNECTED.member();
    public final MutableLiveData<Boolean> isCalling = IS_CALLING.member();
    public final MutableLiveData<String> connectedDevName = CONNECTED_DEV_NAME.member();
    /** More than one phone connected. */
    public final MutableLiveData<Boolean> isMultiDevice = IS_MULTI_DEVICE.member();
    /** The audio (A2DP) profile of a phone is connected. */
    public final MutableLiveData<Boolean> isA2dpConnected = IS_A2DP_CONNECTED.member();
    /** The phone's track. */
    public final MutableLiveData<String> title = TITLE.member();
    public final MutableLiveData<String> artist = ARTIST.member();
    /** The track's length and position, in milliseconds. */
    public final MutableLiveData<Integer> totalTime = TOTAL_TIME.member();
    public final MutableLiveData<Integer> playTime = PLAY_TIME.member();
    /** The connected phones, when more than one is (isMultiDevice). */
    public final MutableLiveData<List<SlaveDevice>> mDevices = DEVICES.member();
    /** The connected phone's battery level, 1 to 5, as text. */
    public final MutableLiveData<String> phoneBattery = PHONE_BATTERY.member();
    /** The connected phone's signal level. */
    public final MutableLiveData<Integer> phoneSignal = PHONE_SIGNAL.member();

    public boolean isAd2dpConnecting() {
        return Boolean.TRUE.equals(IS_A2DP_CONNECTED.getValue());
    }
}
