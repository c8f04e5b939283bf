package com.valdetra.manger;

import android.content.Context;

import com.valdetra.manger.module.sound.SoundController;
import com.valdetra.manger.module.bt.BluetoothModel;
import com.valdetra.manger.module.main.MainController;
import com.valdetra.manger.module.main.MainModel;
import com.valdetra.manger.module.radio.RadioController;
import com.valdetra.manger.module.radio.RadioModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the head unit's car service (the vehicle bus behind the launcher). It holds the
 * state models that the launcher reads, which a test or the start command sets, and records the
 * commands that the launcher sends, in order, in {@link #commands}.
 */
public class AutoManager {
    private static AutoManager sInstance;
    private final Context mContext;
    private final SoundController mSoundController = new SoundController(this);
    private final MainController mMainController = new MainController(this);
    private final RadioController mRadioController = new RadioController(this);
    private final MainModel mMainModel = new MainModel();
    private final RadioModel mRadioModel = new RadioModel();
    private final BluetoothModel mBluetoothModel = new BluetoothModel();
    /** Every command received, as text such as "command(0,24,0)". */
    public final List<String> commands = new ArrayList<>();

    private AutoManager(Context context) {
        mContext = context.getApplicationContext();
    }

    /** Connects to the car service; the flags choose which of its modules to bind. */
    public static AutoManager createAutoManager(Context context, boolean... modules) {
        sInstance = new AutoManager(context);
        return sInstance;
    }

    public static AutoManager requestInstance() {
        return sInstance;
    }

    public void record(String command) {
        commands.add(command);
    }

    /** A raw command to a module of the car service. */
    public void command(int module, int cmd, int value) {
        record("command(" + module + "," + cmd + "," + value + ")");
    }

    /**
     * Asks the head unit to switch to the app of this id (the media source, see MainModel.appId);
     * as the car does, the opened source becomes the current app.
     */
    public void openAppId(int appId) {
        record("openAppId(" + appId + ")");
        mMainModel.appId.setValue(appId);
    }

    /** The context of the car service's client: the application's. */
    public Context getMainContext() {
        return mContext;
    }

    public SoundController getSoundController() {
        return mSoundController;
    }

    public MainController getMainController() {
        return mMainController;
    }

    public RadioController getRadioController() {
        return mRadioController;
    }

    public MainModel getMainModel() {
        return mMainModel;
    }

    public RadioModel getRadioModel() {
        return mRadioModel;
    }

    public BluetoothModel getBluetoothModel() {
        return mBluetoothModel;
    }
}
