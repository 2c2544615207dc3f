package com.norrator.getweatherAPP.report

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.maplibre.android.geometry.LatLngQuad

/**
 * 雷達圖層控制：在 IO 執行緒下載並解碼幀 Bitmap，再依播放 generation 貼到圖層。
 */
class RadarLayerController {
    /** 下載或解碼失敗、且該幀仍屬目前播放 generation 時呼叫。 */
    var onAfterLoad: (() -> Unit)? = null

    /**
     * 在 IO 執行緒下載 [url] 並解碼為 Bitmap。
     *
     * - 失敗且 [token] 仍為目前播放 generation：呼叫 [onAfterLoad]。
     * - 成功且 [token] 仍為目前播放 generation：貼上圖層。
     * - 不論結果，結束時都遞減在途計數。
     */
    private suspend fun loadRemoteFrame(token: Int, quad: LatLngQuad, url: String) {
        try {
            val bitmap = withContext(Dispatchers.IO) {
                try {
                    val bytes = fetchBytesOf(url)
                    // decodeByteArray returns null rather than throwing for undecodable bytes, so
                    // a bad image takes the same failure path as a download error.
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                } catch (e: Exception) {
                    // 下載或解碼失敗：記錄後回傳 null
                    Log.w("RadarLayer", "下載幀失敗 $url", e); null
                }
            }
            // 失敗且仍為目前 generation：通知呼叫端
            if (bitmap == null && token == playGeneration) {
                onAfterLoad?.invoke()
            }
            // token 不符表示期間已切換 generation；不貼圖。
            if (token != playGeneration || bitmap == null) return
            applyBitmapFor(bitmap, quad, token)
        } finally {
            // Runs on every exit, including the early return, failure and cancellation, so each
            // call decrements the in-flight count once.
            adjustInFlightFor(-1)
        }
    }

    private suspend fun decodeConvFrame(frame: RadarFrame): Bitmap? =
        withContext(Dispatchers.IO) {
            runCatching {
                val bytes = fetchBytesOf(frame.url)
                // inSampleSize 2 halves width and height, so a 1024×1024 frame decodes to 512×512.
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size,
                    BitmapFactory.Options().apply { inSampleSize = 2 })
            }.onFailure { Log.w("RadarLayer", "conv 幀失敗 ${frame.url}", it) }
                .getOrNull()
        }
}
