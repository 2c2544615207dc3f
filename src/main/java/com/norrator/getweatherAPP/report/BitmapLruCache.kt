/*
 * Caches bitmaps by string key and evicts the least recently used ones once their combined byte
 * counts exceed the budget.
 */
package com.norrator.getweatherAPP.report

import android.graphics.Bitmap
import android.util.LruCache

/**
 * 幀快取 LruCache：容量以 Bitmap 的實際位元組（Int）計算而非張數。
 */
class BitmapLruCache(maxBytes: Int) : LruCache<String, Bitmap>(maxBytes) {
    override fun sizeOf(key: String, value: Bitmap) = value.byteCount
}
