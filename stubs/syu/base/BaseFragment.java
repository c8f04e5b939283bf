package syu.base;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.LayoutRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * Stand-in for the syu base fragment: a Fragment with a main-thread handler, a back-press hook
 * that the activity asks first, and a lookup of the fragment shown in a container.
 */
public class BaseFragment extends Fragment {
    protected final Handler mH = new Handler(Looper.getMainLooper());

    public BaseFragment() {
        super();
    }

    public BaseFragment(@LayoutRes int layoutId) {
        super(layoutId);
    }

    public Handler getMH() {
        return mH;
    }

    /** True when the fragment consumed the back press. */
    public boolean onBackPressed() {
        return false;
    }

    /** The fragment in the container that is added and not hidden, or null. */
    public Fragment currentShowFragment(FragmentManager fragmentManager, int containerId) {
        for (Fragment fragment : fragmentManager.getFragments()) {
            if (fragment.getId() == containerId && fragment.isAdded() && !fragment.isHidden()) {
                return fragment;
            }
        }
        return null;
    }
}
