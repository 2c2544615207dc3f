/*
 * Fetches live camera, message-sign, traffic and road-network shape JSON through one shared OkHttp
 * client and maps it into the app's data objects. Each public call requests its body through
 * fetchJson, which blocks on the IO dispatcher, then parses on Default. Items without coordinates
 * are dropped. Only the shape call keeps a file cache, keyed by linkVersion, and goes to the
 * network when that cache is missing, unreadable or of another version.
 */
package com.norrator.getweatherAPP.report

import android.content.Context
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

/**
 * 即時路況 live JSON 客戶端。
 *
 * 端點：
 * - /cameras                          公路即時影像
 * - /freeway_traffic?c=cms            電子看板警示
 * - /freeway_traffic                  即時路況（sections + areas + events）
 * - /freeway_traffic?c=shape          路網形狀
 * 走 OkHttp，套 FirebasePerfOkHttpClient。suspend，背景執行。
 */
object LiveApiClient {

    private const val CAMERAS_URL = "https://live-data.example/cameras"
    private const val CMS_URL = "https://live-data.example/freeway_traffic?c=cms"
    private const val FREEWAY_URL = "https://live-data.example/freeway_traffic"

    // 連線逾時 10s，讀取逾時 30s
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(10L, TimeUnit.SECONDS)
        .readTimeout(30L, TimeUnit.SECONDS)
        .build()

    /** GET 一個 JSON 端點，回傳內文字串；空回應或 HTTP 失敗都 throw。 */
    private suspend fun fetchJson(url: String): String = withContext(Dispatchers.IO) {
        val req = Request.Builder().url(UrlCodec.encode(url)).get().build()
        FirebasePerfOkHttpClient.execute(httpClient.newCall(req)).use { r ->
            val body = r.body?.string() ?: error("live 空回應")
            if (!r.isSuccessful) error("live HTTP ${r.code}")
            body
        }
    }

    /** 只留有 lat/lon 的項目 */
    private fun parseLocated(arr: JSONArray?): List<JSONObject> {
        // A null array gives n = 0, so the range is empty and arr!! is never evaluated.
        val n = arr?.length() ?: 0
        // isNull is true for a missing key and for JSON null alike, so either case drops the item.
        return (0 until n).map { arr!!.getJSONObject(it) }
            .filter { !it.isNull("lat") && !it.isNull("lon") }
    }

    /**
     * 抓 /cameras：公路即時影像，濾掉缺座標者。
     */
    suspend fun fetchCameras(): LiveCameraData = withContext(Dispatchers.Default) {
        val body = fetchJson(CAMERAS_URL)
        val root = JSONObject(body)
        // A missing cameras array is an error, whereas missing cms, areas or events arrays become
        // empty lists through parseLocated.
        val arr = root.optJSONArray("cameras") ?: error("cameras 無資料")
        val cams = (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            LiveCamera(
                id = o.optString("id"),
                cat = o.optString("cat"),
                catName = o.optString("cat_name"),
                code = o.optString("code"),
                name = o.optString("name"),
                desc = o.optString("desc"),
                lat = o.optDouble("lat"),   // 缺欄位回 NaN，下一行濾掉
                lng = o.optDouble("lng"),
                type = o.optString("type"),
                url = o.optString("url"),
                shotAt = o.optString("shot_at"),
                credit = o.optString("credit"),
                player = o.optString("player"),
                wx = o.optJSONObject("wx"),
                aq = o.optJSONObject("aq"),
            )
        }.filter { !it.lat.isNaN() && !it.lng.isNaN() }
        LiveCameraData(updated = root.optString("updated"), cams = cams)
    }

    /**
     * 抓 ?c=cms：電子看板警示（只留有座標的）。
     */
    suspend fun fetchFreewayCms(): FreewayCms = withContext(Dispatchers.Default) {
        val body = fetchJson(CMS_URL)
        val root = JSONObject(body)
        FreewayCms(
            updated = root.optString("updated"),
            items = parseLocated(root.optJSONArray("cms")),
        )
    }

    /**
     * 抓 freeway_traffic：即時路況 sections + areas + events。
     */
    suspend fun fetchFreewayLive(): FreewayLive = withContext(Dispatchers.Default) {
        val body = fetchJson(FREEWAY_URL)
        val root = JSONObject(body)
        // Only sections is required here; areas and events may be absent.
        val secArr = root.optJSONArray("sections") ?: error("freeway 無資料")
        val sections = (0 until secArr.length()).map { i ->
            val o = secArr.getJSONObject(i)
            // speed and time default to -1 when absent, which keeps a missing reading distinct
            // from a real zero; level defaults to 0.
            FreewaySection(
                id = o.optString("id"),
                speed = o.optInt("speed", -1),  // 缺欄位回 -1
                time = o.optInt("time", -1),
                level = o.optInt("level", 0),
            )
        }
        FreewayLive(
            updated = root.optString("updated"),
            linkVersion = root.optString("linkVersion"),
            sections = sections,
            areas = parseLocated(root.optJSONArray("areas")),
            events = parseLocated(root.optJSONArray("events")),
        )
    }

    /**
     * 抓路網形狀 shape。
     *
     * 快取檔存在且未指定版本或 linkVersion 相符 → 直接用快取。
     * 沒快取 / linkVersion 不同 → 抓網路並寫快取（寫入失敗不擋，仍 return）。
     * 抓取或解析的錯誤都向外 throw，由呼叫端處理。
     */
    suspend fun fetchFreewayShape(context: Context, wantVersion: String?): JSONObject =
        withContext(Dispatchers.IO) {
            val cacheFile = File(context.filesDir, "freeway_shape.geojson")
            // 快取命中：版本吻合就直接回（不上網）
            if (cacheFile.exists()) {
                try {
                    val cached = JSONObject(cacheFile.readText())
                    val v = cached.optString("linkVersion")
                    // A null wantVersion accepts any cached copy; otherwise the versions must
                    // match exactly, so cached "12" against wanted "13" falls through to the
                    // network.
                    if (wantVersion == null || v == wantVersion) return@withContext cached
                } catch (e: Exception) { /* 損毀 → 走網路重抓 */ }
            }
            // 抓網路
            val vParam = wantVersion?.let { "&v=" + URLEncoder.encode(it, "UTF-8") } ?: ""
            // URLEncoder turns a version like "a b" into v=a+b; with no version the query carries
            // only c=shape.
            val body = fetchJson("https://live-data.example/freeway_traffic?c=shape$vParam")
            val geo = JSONObject(body)   // HTTP 錯誤在 fetchJson throw，格式錯在這裡 throw
            // The cache is written only after this check, so a reply without features never
            // replaces a cached copy.
            if (!geo.has("features")) error("shape 無資料")
            // 寫快取（寫入失敗不擋，仍回傳）
            try { cacheFile.writeText(body) } catch (e: Exception) {}
            geo
        }
}
