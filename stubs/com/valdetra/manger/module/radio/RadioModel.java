package com.valdetra.manger.module.radio;

import android.util.SparseIntArray;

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
    private static final SharedLiveData.Group<Integer> CHANNEL = new SharedLiveData.Group<>();
    private static final SharedLiveData.Group<Integer> AREA = new SharedLiveData.Group<>();
    private static final SharedLiveData.Group<Boolean> SUPPORT_AM = new SharedLiveData.Group<>(true);
    private static final SharedLiveData.Group<Integer> STEREO = new SharedLiveData.Group<>();
    private static final SharedLiveData.Group<SparseIntArray> FM_CHANNELS = new SharedLiveData.Group<>();
    private static final SharedLiveData.Group<SparseIntArray> AM_CHANNELS = new SharedLiveData.Group<>();
    private static final SharedLiveData.Group<Boolean> FM_CHANNELS_CHANGED = new SharedLiveData.Group<>(false);
    private static final SharedLiveData.Group<Boolean> AM_CHANNELS_CHANGED = new SharedLiveData.Group<>(false);

    /** The tuned frequency: FM in 10 kHz steps (9750 = 97.5 MHz), AM in kHz. */
    public final MutableLiveData<Integer> mFreq = FREQ.member();
    /** The band: 65536 FM, 0 AM; the tuner starts on FM. */
    public final MutableLiveData<Integer> mBand = BAND.member();
    /** The index of the tuned stored station in its band (RadioUtils.indexUi2Local less the band's offset). */
    public final MutableLiveData<Integer> mChannel = CHANNEL.member();
    /** The tuner's region (its band plans); the stored stations are per region. */
    public final MutableLiveData<Integer> mArea = AREA.member();
    /** The tuner has an AM band. */
    public final MutableLiveData<Boolean> supportAm = SUPPORT_AM.member();
    /** 1 stereo reception, 0 mono. */
    public final MutableLiveData<Integer> mStereo = STEREO.member();
    /** The stored stations: key FM 65536 + slot or AM slot, value the frequency (0 an empty slot). */
    public final MutableLiveData<SparseIntArray> mFmChannels = FM_CHANNELS.member();
    public final MutableLiveData<SparseIntArray> mAmChannels = AM_CHANNELS.member();
    /** Set by the car when a band's table changed; the screen that reloads it clears it. */
    public final MutableLiveData<Boolean> fmChannelsChanged = FM_CHANNELS_CHANGED.member();
    public final MutableLiveData<Boolean> amChannelsChanged = AM_CHANNELS_CHANGED.member();
}
