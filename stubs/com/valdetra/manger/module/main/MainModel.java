package com.valdetra.manger.module.main;

import androidx.lifecycle.MutableLiveData;

import com.valdetra.manger.SharedLiveData;
import androidx.lifecycle.ViewModel;

import java.util.List;

/**
 * Stand-in for the car service's main module state. The car service feeds every instance, so
 * all instances share one state (SharedLiveData), which a test or the start command sets.
 */
public class MainModel extends ViewModel {
    private static final SharedLiveData.Group<String> DEF_NAVI = new SharedLiveData.Group<>();
    private static final SharedLiveData.Group<List<String>> HIDE_APPS = new SharedLiveData.Group<>();
    private static final SharedLiveData.Group<String> TOP_APP = new SharedLiveData.Group<>();
    private static final SharedLiveData.Group<Integer> APP_ID = new SharedLiveData.Group<>(8);
    private static final SharedLiveData.Group<String> CITY = new SharedLiveData.Group<>();

    /** Package of the default navigation app. */
    public final MutableLiveData<String> defNavi = DEF_NAVI.member();
    /** Packages that the head unit hides from the launcher. */
    public final MutableLiveData<List<String>> hideApps = HIDE_APPS.member();
    /** Package of the app in front. */
    public final MutableLiveData<String> topApp = TOP_APP.member();
    /** The active media source: 1 radio, 3 BT audio, 7 online radio, 8 local music, 10 another app. */
    public final MutableLiveData<Integer> appId = APP_ID.member();
    /** The city the car is in (the radio stations' names and covers are per city). */
    public final MutableLiveData<String> city = CITY.member();
}
