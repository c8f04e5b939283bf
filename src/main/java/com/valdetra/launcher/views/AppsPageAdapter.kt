package com.valdetra.launcher.views

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.valdetra.launcher.apps.AppMetaData
import kotlin.math.min

/**
 * Each page shows mRow * mColumn apps, so both must be positive or the page arithmetic below
 * divides by zero.
 */
class AppsPageAdapter(
    fragmentActivity: FragmentActivity,
    val mRow: Int,
    val mColumn: Int,
) : FragmentStateAdapter(fragmentActivity) {

    var list: List<AppMetaData>? = null
        set(value) {
            // Assigning an equal list does nothing; any other list, including null, triggers a
            // refresh of existing pages.
            if (field != value) {
                val shown = itemCount
                field = value
                notifyDataChangedAll(shown)
            }
        }
    val onePageCount = mRow * mColumn

    val pages = HashMap<Int, PageApps>()

    override fun getItemCount(): Int {
        return list?.run {
            // Page count is size / onePageCount rounded up, e.g. 45 apps at 4 x 5 gives 2 full
            // pages plus 1 partial = 3.
            if (isEmpty()) 0 else size / onePageCount + if (size % onePageCount > 0) 1 else 0
        } ?: 0
    }

    override fun createFragment(position: Int): Fragment {
        // Only reached when getItemCount() > 0, which needs a non-null, non-empty list.
        val size = list!!.size
        val from = position * onePageCount
        val to = from + onePageCount
        return PageApps(
            list!!
                .subList(from, min(to, size)),
            mRow,
            mColumn
        ).also {
            // Kept by position so notifyDataChangedAll() can push new slices into fragments already
            // created; a re-created page takes its position's place.
            pages[position] = it
        }
    }

    fun notifyDataChangedAll(shown: Int) {
        list
            ?.takeIf {
                it.isNotEmpty()
            }
            ?.apply {
                val count = this.size / onePageCount + if (this.size % onePageCount <= 0) 0 else 1
                // A full reset only when the page count changes; otherwise existing pages get
                // their new slice in place.
                if (count != shown) {
                    notifyDataSetChanged()
                }
                // Only the pages that remain are fed; a dropped page keeps no slice.
                for (index in 0 until count) {
                    val from = index * onePageCount
                    val to = if (from + onePageCount <= this.size) from + onePageCount else this.size
                    pages[index]?.onChanged(this.subList(from, to))
                }
            }
            // A null or empty list leaves no page, so the pages shown so far are dropped.
            ?: run { if (shown != 0) notifyDataSetChanged() }
    }
}
