/*
 * Caches cover bitmaps by media path and hands out fallback icon ids for paths that have no cover.
 * get fills the map lazily by reading the file's frame or embedded picture. loadedCover stores
 * covers produced elsewhere, and removeWith drops and recycles the entries whose path contains a
 * directory. Every access to the map runs while locked on this instance.
 */
package com.valdetra.launcher

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.util.Log
import com.valdetra.media.MediaFiles
import com.valdetra.utils.BitmapUtils
import kotlin.random.Random

class IconCache : MediaFiles.CoverHandler {
    data class Cover(
        val source: String,
        var hasCover: Boolean = true,
        var bitmapString: String? = null,
        var bitmap: Bitmap? = null,
        var iconId: Int = 0,
    )

    /**
     * Size of the fallback icon id range, 0 to CNT minus 1.
     */
    private val CNT = 10
    private val covers = HashMap<String, Cover>()
    private var lastId = 0

    operator fun get(key: String): Bitmap? = synchronized(this) {
        Log.e("music", " get 00 ---------------->>  " + key)
        // A missing path is read once and cached even when no bitmap was found, so later calls do
        // not reopen the file.
        if (!covers.containsKey(key)) synchronized(this) {
            val bitmap = create(key)
            val hasCover = bitmap != null
            if (!hasCover) {
                val nextInt = Random.nextInt(CNT)
                // A new id is taken only when the roll differs from lastId, and it is then shifted
                // by one. With lastId 3, a roll of 7 gives 8, a roll of 9 gives 0, and a roll of 3
                // keeps 3.
                if (nextInt != lastId) {
                    lastId = (nextInt + 1) % CNT
                }
            }
            val cover = Cover(
                key,
                hasCover = hasCover,
                iconId = if (hasCover) -1 else lastId,
                bitmap = bitmap
            )
            covers[key] = cover
        }
        covers[key]?.bitmap
    }

    @Synchronized
    fun getResId(key: String): Int? {
        // Gives null for a path not cached yet and -1 for one with a bitmap from get. Otherwise it
        // gives the fallback id, and entries from loadedCover keep the default 0.
        val cover = covers[key]
        Log.e("music", " getResId " + key + " ---->>  " + cover?.iconId)
        return covers[key]?.iconId
    }

    fun create(key: String): Bitmap? {
        Log.e("music", " create 00 ---------------->>  " + key)
        return createAlbumCover(key)
    }

    fun createAlbumCover(path: String): Bitmap? {
        val mmr = MediaMetadataRetriever()
        try {
            // A failed source is only logged, and the lookups below still run.
            mmr.setDataSource(path)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        var albumCover: Bitmap? = mmr.getFrameAtTime(-1)
        if (albumCover == null) {
            val embeddedPicture = mmr.embeddedPicture
            albumCover = if (embeddedPicture != null) {
                BitmapFactory.decodeByteArray(embeddedPicture, 0, embeddedPicture.size)
            } else {
                null
            }
        }
        mmr.close()
        mmr.release()
        return albumCover
    }

    override fun handleAudioCover(bitmap: Bitmap): Bitmap? {
        return BitmapUtils.filletBitmap(bitmap, 240f, 240f, 12f, false)
    }

    @Synchronized
    override fun handleVideoCover(bitmap: Bitmap): Bitmap? {
        return BitmapUtils.filletBitmap(bitmap, 180f, 100f, 12f, false)
    }

    override fun removeWith(dirPath: String) {
        synchronized(this) {
            val iterator = covers.entries.iterator()
            while (iterator.hasNext()) {
                val entry = iterator.next()
                val key = entry.key
                if (key.contains(dirPath)) {
                    entry.value.bitmap?.let {
                        if (!it.isRecycled) {
                            it.recycle()
                        }
                    }
                    // Removing through the iterator keeps the walk valid while the map shrinks.
                    iterator.remove()
                }
            }
        }
    }

    override fun loadedCover(path: String, bitmapString: String?, bitmap: Bitmap?) {
        synchronized(this) {
            // Counts as having a cover if either form is present, and replaces any entry already
            // held for the path.
            val cover = Cover(path, bitmapString != null || bitmap != null, bitmapString, bitmap)
            covers.put(path, cover)
        }
    }
}
