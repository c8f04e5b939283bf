package syu.recyclerview;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Stand-in for the syu RecyclerView helpers: the same offsets, in pixels, around every item; start
 * and end follow the RecyclerView's layout direction.
 */
public class SimpleItemDecoration extends RecyclerView.ItemDecoration {
    private final int mTop;
    private final int mBottom;
    private final int mStart;
    private final int mEnd;

    /** context is not needed by this stand-in (the one caller passes null). */
    public SimpleItemDecoration(Context context, int top, int bottom, int start, int end) {
        mTop = top;
        mBottom = bottom;
        mStart = start;
        mEnd = end;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
            @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        boolean rtl = parent.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        outRect.set(rtl ? mEnd : mStart, mTop, rtl ? mStart : mEnd, mBottom);
    }
}
