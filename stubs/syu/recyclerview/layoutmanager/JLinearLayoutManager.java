package syu.recyclerview.layoutmanager;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * Stand-in for the syu RecyclerView helpers: a vertical list.
 */
public class JLinearLayoutManager extends LinearLayoutManager {
    public JLinearLayoutManager(Context context) {
        super(context);
    }
}
