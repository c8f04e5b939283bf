/*
 * Works out whether a song is a favourite and which cover icon it gets, then passes both to a
 * callback on the main thread.
 */
package com.valdetra.launcher.utils

import android.graphics.Bitmap

import com.valdetra.media.entities.MediaSource
import com.valdetra.media.provider.MediaProviderUtils
import com.valdetra.utils.BitmapUtils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal suspend fun handleMusicTask(
    song: MediaSource?, res: MusicRes, callback: (isFavorite: Boolean, icon: Bitmap?) -> Unit
) {
    // A null song uses the key "NULL" and is never a favourite, but it still gets an icon from
    // musicRandom for that key.
    val path = song?.path ?: "NULL"
    val isCollect = song?.let {
        MediaProviderUtils.favoriteAudios(res.mContext.contentResolver)
            .contains(it)
    } ?: false
    // A cached icon is rounded to musicRandom's fixed size and radius; when no rounded icon
    // results, getIcon supplies one.
    var icon = res.iconCache[path]
    if (icon != null) {
        icon = BitmapUtils.filletBitmap(
            icon,
            res.musicRandom.fixWidth,
            res.musicRandom.fixHeight,
            res.musicRandom.mRadius,
            false
        )
    }
    if (icon == null) {
        icon = res.musicRandom.getIcon(path)
    }
    CoroutineScope(Dispatchers.Main).launch {
        callback(isCollect, icon)
    }
}
