/*
 * initialize must run once on the main thread before require; the constructor subscribes to the
 * Bluetooth title. Icon work runs in mScope on mHandler's thread, and results return on
 * Dispatchers.Main.
 */
package com.valdetra.launcher.utils

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import com.valdetra.launcher.IconCache
import com.valdetra.launcher.LauncherApplication
import com.valdetra.launcher.R
import com.valdetra.manger.AutoManager
import com.valdetra.media.entities.MediaSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.android.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The icons of the local music, made on the application's work thread: a song's album cover
 * (IconCache), else one of the skin's random music icons, with its favourite flag. The Bluetooth
 * track, which comes without a cover, gets a random icon too, for the icon handlers.
 */
class MusicRes private constructor(val mContext: Context, private val mHandler: Handler) {

    companion object {
        private var sInstance: MusicRes? = null

        fun initialize(context: Context, handler: Handler) {
            sInstance = MusicRes(context, handler)
        }

        /**
         * require throws until initialize has run.
         */
        fun require(): MusicRes = sInstance ?: throw IllegalStateException("MusicRes has not been initialized")
    }

    val iconCache = IconCache()

    val musicRandom: RandomIconCache by lazy {
        RandomIconCache("style_music_indeterminate_icon_0", 8, R.drawable.style_music_no_data, 240f, 240f, 12f)
    }

    /**
     * Coroutines of this scope run on mHandler's looper thread.
     */
    private val mScope = CoroutineScope(mHandler.asCoroutineDispatcher())

    /** Main thread only, like the icon of the Bluetooth track. */
    private val mBtAvIconHandlers = mutableListOf<LauncherApplication.UpdateIcon>()
    private var mBtAvIcon: Bitmap? = null

    init {
        // Runs on the main thread (LauncherApplication.onCreate), as observeForever requires.
        AutoManager.requestInstance().bluetoothModel.title.observeForever { title ->
            mScope.launch {
                // A null title becomes the key "NULL", so all untitled tracks share one icon.
                val icon = musicRandom.getIcon(title ?: "NULL")
                withContext(Dispatchers.Main) {
                    // Written on the main thread, so addUpdateBtAvIconHandler reads it on the same
                    // thread.
                    mBtAvIcon = icon
                    // Iterating a copy lets a handler remove itself while being updated.
                    mBtAvIconHandlers.toList().forEach { it.onUpdate(icon) }
                }
            }
        }
    }

    /** The callback runs on the main thread. */
    fun handleMusic(song: MediaSource?, callback: (isFavorite: Boolean, icon: Bitmap?) -> Unit) {
        // The lookup runs on the work thread; only the callback returns to the main thread.
        mScope.launch { handleMusicTask(song, this@MusicRes, callback) }
    }

    /** The handler gets the icon of the current Bluetooth track at once, then each new one. */
    fun addUpdateBtAvIconHandler(handler: LauncherApplication.UpdateIcon) {
        if (!mBtAvIconHandlers.contains(handler)) mBtAvIconHandlers.add(handler)
        // Before the first title's icon arrives, nothing is sent.
        mBtAvIcon?.let { handler.onUpdate(it) }
    }

    fun removeUpdateBtAvIconHandler(handler: LauncherApplication.UpdateIcon) {
        mBtAvIconHandlers.remove(handler)
    }
}
