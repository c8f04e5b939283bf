/*
 * Gives each string key a random icon index that stays fixed for that key, then turns indexes into
 * bitmaps loaded through the skin delegate. The outer LRU maps keys to indexes and the inner LRU
 * maps indexes to bitmaps, so keys that drew the same index share one bitmap.
 */
package com.valdetra.launcher.utils

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.util.LruCache

import com.valdetra.utils.BitmapUtils

import kotlin.random.Random

import qin.skin.SkinCore

class RandomIconCache(
    private val prefix: String,
    private val count: Int,
    private val defId: Int= 0,
    val fixWidth: Float = -1f,
    val fixHeight: Float = -1f,
    val mRadius: Float = 0f
) : LruCache<String, Int>(8 * 1024) {
    private var mSkinCore: SkinCore = SkinCore.skinCore()
    var last: Int = -1

    /**
     * Sized in bytes through sizeOf, about 16 MB of bitmaps. A bitmap is recycled only when it is
     * evicted, not when it is removed or replaced.
     */
    private val mRandomCache = object : LruCache<Int, Bitmap>(16* 1024 * 1024) {
        override fun create(key: Int): Bitmap? {
            // The resource name is prefix followed by the index; images are rounded only when
            // width, height and radius are all positive.
            val drawable = mSkinCore.skinDelegate.getDrawable(prefix + key, "drawable", defId)
            if (drawable != null) {
                val isFromDrawable = drawable !is BitmapDrawable
                val bmp = if (drawable is BitmapDrawable) {
                    drawable.bitmap
                } else {
                    BitmapUtils.drawable2Bitmap(drawable)
                }
                if (fixWidth > 0 && fixHeight > 0 && mRadius > 0) {
                    return BitmapUtils.filletBitmap(bmp!!, fixWidth, fixHeight, mRadius, isFromDrawable)
                }
                return bmp
            }
            return null
        }

        override fun sizeOf(key: Int, value: Bitmap): Int {
            return value.byteCount
        }

        override fun entryRemoved(
            evicted: Boolean,
            key: Int,
            oldValue: Bitmap,
            newValue: Bitmap?
        ) {
            if (evicted) {
                oldValue.run {
                    if (!this.isRecycled) {
                        recycle()
                    }
                }
            }
        }
    }

    /**
     * last is shared by all keys, so only back-to-back picks are kept apart: with count 5 and last
     * 3, a draw of 3 becomes 4, and a draw of 4 after last 4 wraps to 0.
     */
    override fun create(key: String?): Int? {
        var random = Random.nextInt(count)
        if (last == random) {
            random = (++random) % count
        }
        last = random
        return random
    }

    /**
     * get creates and keeps the index on the first lookup of a key, and the bitmap cache then
     * loads that index on demand.
     */
    fun getIcon(key: String): Bitmap {
        val position = get(key)
        return mRandomCache[position]
    }
}
