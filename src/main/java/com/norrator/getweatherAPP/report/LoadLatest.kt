/*
 * Downloads the live radar image on the IO dispatcher, decodes it and reprojects it to the
 * south/north latitude span. It then publishes the result to the controller only if the token
 * still matches the controller's requestToken. A successful result replaces the last bitmap and
 * refreshes the layer and the convection layer. It also triggers a nowcast attempt.
 */
package com.norrator.getweatherAPP.report

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.maplibre.android.geometry.LatLngQuad

/** 下載並矯正即時幀；仍為目前請求時套用到圖層。 */
suspend fun loadLatest(token: Int, controller: RadarLayerController, quad: LatLngQuad, url: String, south: Double, north: Double) {
    // A decode failure or any exception yields null instead of propagating, so the code below
    // always runs.
    val reproj = withContext(Dispatchers.IO) {
        try {
            val bytes = controller.fetchBytesOf(url)
            val p = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return@withContext null
            // 依南北緯範圍矯正即時幀
            MercatorReprojector.reproject(p, south, north).also { p.recycle() }
        } catch (e: Exception) { Log.w("RadarLayer", "即時下載/矯正失敗 ${url}", e); null }
    }
    try {
        // Reports a failure only for the current request, so stale requests fail silently.
        if (reproj == null && token == controller.requestToken) controller.onFrameLoadFailed?.invoke()
        if (token != controller.requestToken || reproj == null) return
        controller.lastBitmap = reproj
        // Drops the cached "instant" frame so the new live image is not shadowed by an older copy.
        controller.frameLru.remove("instant")
        controller.lastFetchMillis = System.currentTimeMillis()
        controller.applyBitmapFor(reproj, quad, token)
        controller.latestTime = null
        controller.syncConvLayer()
        // Runs after lastBitmap is set, so a nowcast attempt can see the new live image.
        controller.maybeComputeNowcast()
    } finally { controller.adjustInFlightFor(-1) }
}
