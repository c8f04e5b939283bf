/*
 * Track row whose click passes its own id, narrowed to Int, with list code 1.
 */
package com.valdetra.launcher1.music.items

import androidx.recyclerview.widget.RecyclerView

import com.valdetra.launcher1.MusicEntry

open class PlayListItem : AudioItem() {
    override fun onClick(holder: RecyclerView.ViewHolder, position: Int) {
        data?.id?.let {
            MusicEntry.musicPresenter?.playPlayListWithId(1,
                it.toInt()
            )
        }
    }
}
