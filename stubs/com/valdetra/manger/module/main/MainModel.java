package com.valdetra.manger.module.main;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.List;

/**
 * Stand-in for the car service's main module state. The car service feeds every instance, so
 * all instances share one state, which a test or the start command sets.
 */
public class MainModel extends ViewModel {
    private static final MutableLiveData<String> DEF_NAVI = new MutableLiveData<>();
    private static final MutableLiveData<List<String>> HIDE_APPS = new MutableLiveData<>();
    private static final MutableLiveData<String> TOP_APP = new MutableLiveData<>();
    private static final MutableLiveData<Integer> APP_ID = new MutableLiveData<>();
    private static final MutableLiveData<String> CITY = new MutableLiveData<>();

    /** Package of the default navigation app. */
    public final MutableLiveData<String> defNavi = DEF_NAVI;
    /** Packages that the head unit hides from the launcher. */
    public final MutableLiveData<List<String>> hideApps = HIDE_APPS;
    /** Package of the app in front. */
    public final MutableLiveData<String> topApp = TOP_APP;
    /** The active media source: 1 radio, 3 BT audio, 7 online radio, 8 local music, 10 another app. */
    public final MutableLiveData<Integer> appId = APP_ID;
    /** The city the car is in (the radio stations' names and covers are per city). */
    public final MutableLiveData<String> city = CITY;
}
