/*
 * Downloads a radar frame, decodes it, and reprojects it between its south and north bounds when
 * meta.raw is set. Any exception is logged and yields null, as does an undecodable payload.
 */
package com.norrator.getweatherAPP.report

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log

fun decodeRadarBitmap(meta: TyRadar): Bitmap? {
    return try {
        val bytes = RadarHttp.fetchBytes(meta.url)
        val raw = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
        val bmp = if (meta.raw) {
            MercatorReprojector.reproject(raw, meta.bounds.south, meta.bounds.north)
        } else {
            raw
        }
        // Recycles the source only when reprojection returned a new bitmap, so the returned one
        // stays usable.
        if (bmp !== raw) raw.recycle()
        bmp
    } catch (e: Exception) {
        Log.w("TyphoonLayer", "雷達幀下載/矯正失敗", e)
        null
    }
}
