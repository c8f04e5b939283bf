package syu.recyclerview.layoutmanager;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

/**
 * Stand-in for the syu RecyclerView helpers: a vertical grid of spanCount columns.
 */
public class JGridLayoutManager extends GridLayoutManager {
    public JGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }
}
