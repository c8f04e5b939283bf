package com.valdetra.manger.module.sound;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * Stand-in for the car service's sound module state. The car service feeds every instance, so
 * all instances share one state, which a test or the start command sets.
 */
public class SoundModel extends ViewModel {
    private static final MutableLiveData<Integer> CURRENT_VOL = new MutableLiveData<>(10);
    private static final MutableLiveData<Boolean> MUTE = new MutableLiveData<>(false);

    public final MutableLiveData<Integer> mCurrentVol = CURRENT_VOL;

    public MutableLiveData<Boolean> isMute() {
        return MUTE;
    }
}
