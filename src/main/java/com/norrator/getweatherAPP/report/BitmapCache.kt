package com.norrator.getweatherAPP.report

import android.graphics.Bitmap
import android.util.LruCache

/** 以 bitmap 的實際位元組數為成本的 LRU，上限 61,200,000 位元組 */
class BitmapCache : LruCache<String, Bitmap>(61200000) {
    /**
     * Cost is byte count, so the cap limits memory, not bitmap count.
     */
    override fun sizeOf(key: String, value: Bitmap) = value.getByteCount()
}
