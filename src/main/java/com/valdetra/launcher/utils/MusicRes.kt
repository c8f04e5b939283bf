package com.valdetra.launcher.utils

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import com.valdetra.launcher.IconCache
import com.valdetra.launcher.R
import com.valdetra.media.entities.MediaSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.android.asCoroutineDispatcher
import kotlinx.coroutines.launch

/**
 * The icons of the local music, made on the application's work thread: a song's album cover
 * (IconCache), else one of the skin's random music icons, with its favourite flag.
 */
class MusicRes private constructor(val mContext: Context, private val mHandler: Handler) {

    companion object {
        private var sInstance: MusicRes? = null

        fun initialize(context: Context, handler: Handler) {
            sInstance = MusicRes(context, handler)
        }

        fun require(): MusicRes = sInstance ?: throw IllegalStateException("MusicRes has not been initialized")
    }

    val iconCache = IconCache()

    val musicRandom: RandomIconCache by lazy {
        RandomIconCache("style_music_indeterminate_icon_0", 8, R.drawable.style_music_no_data, 240f, 240f, 12f)
    }

    private val mScope = CoroutineScope(mHandler.asCoroutineDispatcher())

    /** The callback runs on the main thread. */
    fun handleMusic(song: MediaSource?, callback: (isFavorite: Boolean, icon: Bitmap?) -> Unit) {
        mScope.launch { handleMusicTask(song, this@MusicRes, callback) }
    }
}
