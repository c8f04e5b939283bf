package com.valdetra.manger.module.bt;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * Stand-in for the car service's Bluetooth module state. The car service feeds every instance,
 * so all instances share one state, which a test or the start command sets.
 */
public class BluetoothModel extends ViewModel {
    private static final MutableLiveData<Integer> BLUETOOTH_STATE = new MutableLiveData<>(0);
    private static final MutableLiveData<Boolean> IS_CONNECTED = new MutableLiveData<>(false);
    private static final MutableLiveData<Boolean> IS_CALLING = new MutableLiveData<>(false);
    private static final MutableLiveData<String> CONNECTED_DEV_NAME = new MutableLiveData<>();
    private static final MutableLiveData<Boolean> IS_MULTI_DEVICE = new MutableLiveData<>(false);
    private static final MutableLiveData<Boolean> IS_A2DP_CONNECTED = new MutableLiveData<>(false);
    private static final MutableLiveData<String> TITLE = new MutableLiveData<>();
    private static final MutableLiveData<String> ARTIST = new MutableLiveData<>();
    private static final MutableLiveData<Integer> TOTAL_TIME = new MutableLiveData<>(0);
    private static final MutableLiveData<Integer> PLAY_TIME = new MutableLiveData<>(0);

    /** 0, 1 and 6 are the states without a connected phone. */
    public final MutableLiveData<Integer> bluetoothState = BLUETOOTH_STATE;
    public final MutableLiveData<Boolean> isConnected = IS_CONNECTED;
    public final MutableLiveData<Boolean> isCalling = IS_CALLING;
    public final MutableLiveData<String> connectedDevName = CONNECTED_DEV_NAME;
    /** More than one phone connected. */
    public final MutableLiveData<Boolean> isMultiDevice = IS_MULTI_DEVICE;
    /** The audio (A2DP) profile of a phone is connected. */
    public final MutableLiveData<Boolean> isA2dpConnected = IS_A2DP_CONNECTED;
    /** The phone's track. */
    public final MutableLiveData<String> title = TITLE;
    public final MutableLiveData<String> artist = ARTIST;
    /** The track's length and position, in milliseconds. */
    public final MutableLiveData<Integer> totalTime = TOTAL_TIME;
    public final MutableLiveData<Integer> playTime = PLAY_TIME;

    public boolean isAd2dpConnecting() {
        return Boolean.TRUE.equals(IS_A2DP_CONNECTED.getValue());
    }
}
