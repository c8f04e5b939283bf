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

    /** 0, 1 and 6 are the states without a connected phone. */
    public final MutableLiveData<Integer> bluetoothState = BLUETOOTH_STATE;
    public final MutableLiveData<Boolean> isConnected = IS_CONNECTED;
    public final MutableLiveData<Boolean> isCalling = IS_CALLING;
    public final MutableLiveData<String> connectedDevName = CONNECTED_DEV_NAME;
}
