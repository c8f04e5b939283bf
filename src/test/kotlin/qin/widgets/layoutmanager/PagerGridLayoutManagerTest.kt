/*
 * Lays out a RecyclerView of seven plain item views with PagerGridLayoutManager(2, 3, 1) at an
 * exact 600 by 400 size. It reads each child's bounds, keyed by the adapter position stored in its
 * tag. The expected bounds show two rows of three equal cells filled row by row, with the next
 * page placed one view width to the right.
 */
package qin.widgets.layoutmanager

import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PagerGridLayoutManagerTest {
    @Test
    fun aPageOfTwoRowsByThreeColumnsFillsTheViewInEqualCells() {
        val context = RuntimeEnvironment.getApplication()
        val recyclerView = RecyclerView(context)
        recyclerView.layoutManager = PagerGridLayoutManager(2, 3, 1)
        recyclerView.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun getItemCount() = 7
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                object : RecyclerView.ViewHolder(View(parent.context)) {}
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                // Tagging each view with its bound position lets the bounds be looked up per item,
                // whatever the child order.
                holder.itemView.tag = position
            }
        }
        recyclerView.measure(
            MeasureSpec.makeMeasureSpec(600, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY)
        )
        recyclerView.layout(0, 0, 600, 400)

        // Only laid-out children enter the map, so a present bounds[6] also shows that the next
        // page's first cell was laid out.
        val bounds = (0 until recyclerView.childCount).map { recyclerView.getChildAt(it) }
            .associate { it.tag as Int to listOf(it.left, it.top, it.right, it.bottom) }
        // row by row, each cell 600 / 3 by 400 / 2
        assertEquals(listOf(0, 0, 200, 200), bounds[0])
        // Item 2 ends the first row: column 2 × 200 gives left 400 and right 600.
        assertEquals(listOf(400, 0, 600, 200), bounds[2])
        // Item 3 wraps to row 1, column 0: top 1 × 200 = 200, bottom 400.
        assertEquals(listOf(0, 200, 200, 400), bounds[3])
        assertEquals(listOf(400, 200, 600, 400), bounds[5])
        // the seventh item starts the next page, to the right
        assertEquals(listOf(600, 0, 800, 200), bounds[6])
    }
}
