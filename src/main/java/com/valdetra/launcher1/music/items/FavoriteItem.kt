/*
 * Track row whose click plays the favorites list under list code 3.
 */
package com.valdetra.launcher1.music.items

import androidx.recyclerview.widget.RecyclerView

import com.valdetra.launcher1.MusicEntry

class FavoriteItem : AudioItem() {
    override fun onClick(holder: RecyclerView.ViewHolder, position: Int) {
        // Looks the song up by adapter position in the favorites list, not from this row's data.
        MusicEntry.getFavorites()?.let { list ->
            list[position]?.let { song ->
                MusicEntry.musicPresenter?.playPlayListWithId(3,
                    song.id!!
                )
            }
        }
    }
}
