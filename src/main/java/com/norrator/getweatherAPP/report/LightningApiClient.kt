/*
 * Turns one of three query variants into a /lightning URL, rewrites it for test mode, runs a
 * blocking OkHttp call on the IO dispatcher and parses the JSON into LightningData. The test-mode
 * fields are volatile and are read on every request, so changes made on other threads are seen by
 * the next call. Failures reach the caller as exceptions thrown by error(), OkHttp or JSON
 * parsing.
 */
package com.norrator.getweatherAPP.report

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * 閃電資料 `/lightning` 端點的 client。
 *
 * - 以三種查詢參數變體（date / t / hours）呼叫 `/lightning`
 * - test 模式下改送測試端點並附帶 mode / scene / token 參數，回應解析走同一條 parseJson
 * - 一次呼叫回傳一份 [LightningData]
 */
object LightningApiClient {

    /** test 模式請求以 `&at=` 附帶的 token。 */
    @Volatile
    var token: String? = null
        private set

    /** test 模式的 scene；test 模式且有值時請求改送測試端點。 */
    @Volatile
    var scene: String? = null
        private set

    /** 是否處於 test 模式。 */
    @Volatile
    var isTestMode: Boolean = false
        private set

    // 連線逾時 10 秒，整段呼叫上限 20 秒
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .callTimeout(20, TimeUnit.SECONDS)
        .build()

    /** 依日期查詢。 */
    suspend fun fetchByDate(date: String): LightningData =
        fetch("https://api.example/lightning?date=$date")

    /** 依時間查詢。 */
    suspend fun fetchByTime(time: String): LightningData =
        fetch("https://api.example/lightning?t=$time")

    /** 依最近小時數查詢。 */
    suspend fun fetchByHours(hours: Int): LightningData =
        fetch("https://api.example/lightning?hours=$hours")

    private suspend fun fetch(url: String): LightningData =
        withContext(Dispatchers.IO) {
            // Copying scene into a local keeps the check and the query parameter on the same
            // value.
            val currentScene = scene
            // Example: test mode with scene "a" and token "k" moves the request to the staging
            // host and appends "&mode=test&scene=a&at=k". Test mode without a scene keeps the host
            // and appends only "&mode=test".
            val effective = if (isTestMode && currentScene != null) {
                val gae = url.replace(
                    "https://api.example/lightning",
                    "https://staging.example/lightning"
                )
                "$gae&mode=test&scene=$currentScene" + (token?.let { "&at=$it" } ?: "")
            } else if (isTestMode) url + "&mode=test" else url

            val request = Request.Builder().url(UrlCodec.encode(effective)).get().build()
            // use closes the response even when error() throws inside the block.
            httpClient.newCall(request).execute().use { resp ->
                val body = resp.body?.string() ?: error("lightning 空回應")
                // The body is read before the status is checked, so a missing body reports the
                // empty-response error even on an HTTP failure.
                if (!resp.isSuccessful) error("lightning HTTP ${resp.code}")
                parseJson(JSONObject(body))
            }
        }

    private fun parseJson(json: JSONObject): LightningData {
        // A missing frames array gives an empty list, and a missing cnt counts as 0.
        val arr = json.optJSONArray("frames")
        val frames = arr?.let { a ->
            (0 until a.length()).map { i ->
                val o = a.getJSONObject(i)
                LightningFrame(
                    time = o.optString("time"),
                    cnt = o.optInt("cnt", 0)
                )
            }
        } ?: emptyList()
        return LightningData(
            updateInterval = json.optInt("updateInterval", 300),
            latest = parseBucket(json.optJSONObject("latest")),
            window = parseBucket(json.optJSONObject("window")),
            frames = frames
        )
    }

    /** 解析單一 bucket（latest / window）；缺少 strikes 時為空 list，time 為空字串或 "null" 時為 null。 */
    private fun parseBucket(o: JSONObject?): LightningWindow? {
        if (o == null) return null
        val arr = o.optJSONArray("strikes")
        val strikes = arr?.let { a ->
            (0 until a.length()).map { i ->
                val s = a.getJSONObject(i)
                LightningStrike(
                    time = s.optString("t"),
                    kind = s.optInt("k", 1),
                    lat = s.optDouble("lat"),
                    lng = s.optDouble("lng")
                )
            }
        } ?: emptyList()
        val time = o.optString("time").takeIf { it.isNotEmpty() && it != "null" }
        return LightningWindow(time = time, strikes = strikes)
    }
}
