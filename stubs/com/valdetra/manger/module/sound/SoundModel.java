package com.valdetra.manger.module.sound;

import androidx.lifecycle.MutableLiveData;

import com.valdetra.manger.SharedLiveData;
import androidx.lifecycle.ViewModel;

/**
 * Stand-in for the car service's sound module state. The car service feeds every instance, so
 * all instances share one state (SharedLiveData), which a test or the start command sets.
 */
public class SoundModel extends ViewModel {
    private static final SharedLiveData.Group<Integer> CURRENT_VOL = new SharedLiveData.Group<>(10);
    private static final SharedLiveData.Group<Boolean> MUTE = new SharedLiveData.Group<>(false);

    public final MutableLiveData<Integer> mCurrentVol = CURRENT_VOL.member();

    private final MutableLiveData<Boolean> mMute = MUTE.member();

    public MutableLiveData<Boolean> isMute() {
        return mMute;
    }
}
