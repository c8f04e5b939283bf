package com.valdetra.manger.module.radio;

import androidx.lifecycle.MutableLiveData;

import com.valdetra.manger.SharedLiveData;
import androidx.lifecycle.ViewModel;

/**
 * Stand-in for the car service's radio tuner state. The car service feeds every instance, so
 * all instances share one state (SharedLiveData), which a test or the start command sets.
 */
public class RadioModel extends ViewModel {
    private static final SharedLiveData.Group<Integer> FREQ = new SharedLiveData.Group<>();
    private static final SharedLiveData.Group<Integer> BAND = new SharedLiveData.Group<>(RadioUtils.BAND_FM);

    /** The tuned frequency: FM in 10 kHz steps (9750 = 97.5 MHz), AM in kHz. */
    public final MutableLiveData<Integer> mFreq = FREQ.member();
    /** The band: 65536 FM, 0 AM; the tuner starts on FM. */
    public final MutableLiveData<Integer> mBand = BAND.member();
}
