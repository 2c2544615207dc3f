/*
 * Downloads radar frame metadata over HTTP and converts the JSON into RadarData. fetchByDate and
 * fetchByHours each build a query URL and pass it to fetch. fetch appends the pro parameter
 * through ProManager and runs the call on the IO dispatcher. It executes the request through the
 * Firebase Performance wrapper, then hands the body to parse. Empty bodies, non-success codes and
 * malformed JSON surface as exceptions to the caller.
 */
package com.norrator.getweatherAPP.report

import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/** 雷達圖 API：共用一個 OkHttpClient 並集中 HTTP IO。 */
object RadarApiClient {
    /**
     * One client is shared by every request, with a 10-second connect timeout and a 20-second read
     * timeout.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    /** 在 IO 執行緒以 FirebasePerfOkHttpClient.execute 取得 radar_frames 並解析；URL 先經 ProManager.appendProParam 處理，.use 釋放 response。 */
    private suspend fun fetch(url: String): RadarData = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(ProManager.appendProParam(url))
            .get()
            .build()
        client.newCall(request).let { FirebasePerfOkHttpClient.execute(it) }.use { response ->
            val body = response.body?.string() ?: error("radar_frames 空回應")
            // The body is read before the status check, so a null body reports the empty-response
            // error even when the HTTP code is also a failure.
            if (!response.isSuccessful) error("radar_frames HTTP ${response.code}")
            parse(JSONObject(body))
        }
    }

    /** 依日期取圖 — GET /radar_frames?date=… */
    suspend fun fetchByDate(date: String): RadarData {
        return fetch("https://api.example/radar_frames?date=$date")
    }

    /** 依時數取圖 — GET /radar_frames?hours=N */
    suspend fun fetchByHours(hours: Int): RadarData {
        return fetch("https://api.example/radar_frames?hours=$hours")
    }

    private fun parse(json: JSONObject): RadarData {
        // getJSONObject throws if "bounds" is absent, so top-level bounds are required, while
        // "latest", "frames" and "conv" may be missing; missing coordinates become NaN.
        val bounds = json.getJSONObject("bounds").let {
            RadarBounds(
                it.optDouble("west"),
                it.optDouble("south"),
                it.optDouble("east"),
                it.optDouble("north")
            )
        }
        val latest = json.optJSONObject("latest")
        val framesArr = json.optJSONArray("frames")

        // 解析 conv 欄位：僅當 conv 存在且有 bounds 時解析，frames 依 time 排序
        val conv = json.optJSONObject("conv")?.let { convJson ->
            val convBounds = convJson.optJSONObject("bounds")?.let { cb ->
                RadarBounds(
                    cb.optDouble("west"),
                    cb.optDouble("south"),
                    cb.optDouble("east"),
                    cb.optDouble("north")
                )
            } ?: return@let null
            // Conv frames are sorted by comparing time strings, unlike the main frames, which keep
            // server order.
            val convFrames = convJson.optJSONArray("frames")?.let { arr ->
                (0 until arr.length()).map { i ->
                    val fobj = arr.getJSONObject(i)
                    RadarFrame(
                        time = fobj.optString("time"),
                        url  = fobj.optString("url")
                    )
                }.sortedBy { it.time }
            } ?: emptyList()
            ConvData(bounds = convBounds, frames = convFrames)
        }

        // Missing fields fall back to type "005", an update interval of 600 and raw false;
        // optString yields "" for an absent url, which takeIf turns into null.
        return RadarData(
            type           = json.optString("type", "005"),
            updateInterval = json.optInt("updateInterval", 600),
            bounds         = bounds,
            latestUrl      = latest?.optString("url")?.takeIf { it.isNotEmpty() },
            latestMetaUrl  = latest?.optString("metaUrl")?.takeIf { it.isNotEmpty() },
            latestRaw      = latest?.optBoolean("raw", false) ?: false,
            frames         = framesArr?.let { arr ->
                (0 until arr.length()).map { i ->
                    val fobj = arr.getJSONObject(i)
                    RadarFrame(
                        time = fobj.optString("time"),
                        url  = fobj.optString("url")
                    )
                }
            } ?: emptyList(),
            conv = conv
        )
    }
}
