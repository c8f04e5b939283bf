/*
 * Tells the RecyclerView diff whether two audio items look the same, judging AudioSource items
 * only by id, path and favorite.
 */
package com.valdetra.launcher.base

import com.valdetra.media.entities.AudioSource
import syu.recyclerview.Node
import syu.recyclerview.NodeDiffAdapter

class AudioSourceDiff(
    mOldList: List<Node<*>>? = null,
    mNewList: List<Node<*>>? = null
) :
    NodeDiffAdapter(mOldList, mNewList) {
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldList = oldList
        // A position beyond the list, or a null list, gives a null item. A null item then falls
        // through to the base comparison.
        val oldItem = if (oldList != null && oldItemPosition < oldList.size) oldList[oldItemPosition] else null
        val newList = newList
        val newItem = if (newList != null && newItemPosition < newList.size) newList[newItemPosition] else null
        var isSame = true
        val oldData = oldItem?.data
        val newData = newItem?.data
        if (oldData is AudioSource && newData is AudioSource) {
            isSame =
                oldData.id == newData.id &&
                oldData.path == newData.path && oldData.favorite == newData.favorite
        } else {
            isSame = super.areContentsTheSame(oldItemPosition, newItemPosition)
        }
        return isSame
    }
}
