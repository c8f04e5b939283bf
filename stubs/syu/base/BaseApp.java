package syu.base;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.ViewModelStoreOwner;

/**
 * Stand-in for the syu base application: holds the ViewModels that live as long as the process,
 * shared by every screen through getViewModelProvider().
 */
public class BaseApp extends Application implements ViewModelStoreOwner {
    private final ViewModelStore mViewModelStore = new ViewModelStore();
    private ViewModelProvider mViewModelProvider;

    @NonNull
    @Override
    public ViewModelStore getViewModelStore() {
        return mViewModelStore;
    }

    public ViewModelProvider getViewModelProvider() {
        if (mViewModelProvider == null) {
            mViewModelProvider = new ViewModelProvider(this, new ViewModelProvider.NewInstanceFactory());
        }
        return mViewModelProvider;
    }
}
