/*
 * onLayoutChildren does all the work in one pass. It scraps the attached views and computes the
 * page and cell size from the padded area. Then it adds, measures and places every adapter item at
 * its row, column and page offset. The default layout params are plain WRAP_CONTENT, since each
 * child is measured exactly to its cell anyway.
 */
package qin.widgets.layoutmanager;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Lays items out in pages of rows x columns, row by row. A page fills the RecyclerView's area, so a
 * cell is width / columns by height / rows. Page n lies n pages to the right (orientation 1,
 * horizontal) or below (any other orientation) the first; there is no scrolling, so only the first
 * page is seen.
 */
public class PagerGridLayoutManager extends RecyclerView.LayoutManager {
    private final int mRows;
    private final int mColumns;
    private final int mOrientation;

    /**
     * rows and columns must be non-zero, as both divide in onLayoutChildren.
     */
    public PagerGridLayoutManager(int rows, int columns, int orientation) {
        mRows = rows;
        mColumns = columns;
        mOrientation = orientation;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Scrapping first lets each pass rebuild the children from nothing while reusing views by
        // position.
        detachAndScrapAttachedViews(recycler);
        int pageWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int pageHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // Integer division drops the remainder: 1000px over 3 columns gives 333px cells, leaving
        // 1px unused.
        int cellWidth = pageWidth / mColumns;
        int cellHeight = pageHeight / mRows;
        int onePage = mRows * mColumns;
        Rect insets = new Rect();
        for (int i = 0; i < state.getItemCount(); i++) {
            // With 2 rows and 3 columns, item 7 is on page 7 / 6 = 1, row (7 % 6) / 3 = 0, column
            // 7 % 3 = 1.
            int page = i / onePage;
            int row = i % onePage / mColumns;
            int column = i % mColumns;
            int left = getPaddingLeft() + column * cellWidth + (mOrientation == 1 ? page * pageWidth : 0);
            int top = getPaddingTop() + row * cellHeight + (mOrientation == 1 ? 0 : page * pageHeight);

            // Every item is added, including those on pages past the first.
            View child = recycler.getViewForPosition(i);
            addView(child);
            // The child, with its decorations and margins, fills its cell exactly.
            calculateItemDecorationsForChild(child, insets);
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
            // max(0) keeps the spec size non-negative when insets and margins exceed the cell.
            child.measure(
                    View.MeasureSpec.makeMeasureSpec(Math.max(0, cellWidth - insets.left - insets.right
                            - lp.leftMargin - lp.rightMargin), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(Math.max(0, cellHeight - insets.top - insets.bottom
                            - lp.topMargin - lp.bottomMargin), View.MeasureSpec.EXACTLY));
            layoutDecoratedWithMargins(child, left, top, left + cellWidth, top + cellHeight);
        }
    }
}
