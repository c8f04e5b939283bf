/*
 * Compares two Func lists for a RecyclerView diff, and treats a null list as empty.
 */
package com.valdetra.launcher1.style

import androidx.recyclerview.widget.DiffUtil

class FuncDiffAdapter(val oldList: List<Func>?, val newList: List<Func>?) : DiffUtil.Callback() {
    override fun getOldListSize(): Int {
        return oldList?.size?:0
    }

    override fun getNewListSize(): Int {
        return newList?.size?:0
    }

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldFunction = oldList?.get(oldItemPosition)
        val newFunction = newList?.get(newItemPosition)
        // Items match through Func.equals, which compares pkg only.
        return if(oldFunction != null && newFunction != null) oldFunction == newFunction else false
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        // Contents use the same pkg test. An item whose msg or icon changed but kept its pkg
        // therefore counts as unchanged and is not rebound.
        return areItemsTheSame(oldItemPosition, newItemPosition)
    }
}
