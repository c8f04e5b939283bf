package com.valdetra.manger.module.main;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.List;

/**
 * Stand-in for the car service's main module state, set by a test or the start command.
 */
public class MainModel extends ViewModel {
    /** Package of the default navigation app. */
    public final MutableLiveData<String> defNavi = new MutableLiveData<>();
    /** Packages that the head unit hides from the launcher. */
    public final MutableLiveData<List<String>> hideApps = new MutableLiveData<>();
    /** Package of the app in front. */
    public final MutableLiveData<String> topApp = new MutableLiveData<>();
}
