/*
 * Fetches typhoon data over HTTP on the IO dispatcher and turns the JSON into model objects. fetch
 * loads the main document and hands it to parseTyphoonData, which fans out to private parsers for
 * cyclones, warning areas, county forecasts, strike probability and radar. ecTrack, fnv3Ens and
 * jmaTrack each load a separate document by path through getJson. All requests share one
 * OkHttpClient and pass their URL through ProManager.appendProParam. Most missing optional fields
 * become empty strings, zeros, empty lists or null, while a null body or non-success status throws
 * IllegalStateException via error().
 */
package com.norrator.getweatherAPP.report

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * typhoon_path 客戶端：
 * 取 cyclones + 公告 + 預測路徑等資料。
 */
object TyphoonApiClient {

    /**
     * One client serves every call here, so its 10 s connect and 20 s read timeouts apply to all
     * requests.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    // 非 null 時取代內建的 typhoon_path URL；null = 走內建 URL。
    var baseUrlOverride: String? = null
        /**
         * Only code inside this object can assign it; everything else can read it.
         */
        private set

    /**
     * The blocking execute() runs inside withContext(Dispatchers.IO), so callers need a coroutine
     * and the caller's thread is not blocked; with no override the built-in URL is used.
     */
    suspend fun fetch(): TyphoonData = withContext(Dispatchers.IO) {
        val base = baseUrlOverride ?: "https://weather.example/typhoon_path"
        val request = Request.Builder()
            .url(ProManager.appendProParam(base))
            .get()
            .build()
        // use closes the response whether parsing succeeds or throws; a body that is not valid
        // JSON makes the JSONObject constructor throw JSONException out of fetch.
        client.newCall(request).execute().use { response ->
            val body = response.body?.string()
                ?: error("typhoon_path 空回應")
            if (!response.isSuccessful) error("typhoon_path HTTP ${response.code}")
            parseTyphoonData(JSONObject(body))
        }
    }

    /**
     * Same request and error handling as fetch, but any path is accepted: absoluteUrl prefixes
     * relative paths, and error messages carry the path to tell failing endpoints apart.
     */
    private suspend fun getJson(path: String): JSONObject = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(ProManager.appendProParam(absoluteUrl(path)))
            .get()
            .build()
        client.newCall(request).execute().use { response ->
            val body = response.body?.string()
                ?: error("空回應 $path")
            if (!response.isSuccessful) error("HTTP ${response.code} $path")
            JSONObject(body)
        }
    }

    /**
     * Each list falls back to empty when its key is missing, and init becomes null when absent or
     * empty because optString returns an empty string for a missing key.
     */
    suspend fun ecTrack(path: String): EcTrack {
        val j = getJson(path)
        return EcTrack(
            init = j.optString("init").takeIf { it.isNotEmpty() },
            mean = parseEnsemblePoints(j.optJSONArray("mean")),
            hres = parseEnsemblePoints(j.optJSONArray("hres")),
            aifs = parseEnsemblePoints(j.optJSONArray("aifs")),
            aifsMean = parseEnsemblePoints(j.optJSONArray("aifsMean")),
            tracks = parseEnsembleTracks(j.optJSONArray("tracks")),
            aifsTracks = parseEnsembleTracks(j.optJSONArray("aifsTracks")),
        )
    }

    /**
     * Only the tracks array is read, so tracks with fewer than two points are already dropped
     * here.
     */
    suspend fun fnv3Ens(path: String): List<List<ModelPt>> =
        parseEnsembleTracks(getJson(path).optJSONArray("tracks"))

    /** 相對路徑補上站台前綴；已是 http 開頭者原樣回傳 */
    private fun absoluteUrl(url: String): String =
        if (url.startsWith("http")) url else "https://weather.example$url"

    /** 缺欄 → null；JSONObject.NULL 也當 null */
    private fun optNullableInt(o: JSONObject, key: String): Int? =
        if (o.isNull(key)) null else o.optInt(key)

    /**
     * A non-object element inside cyclones makes getJSONObject throw and aborts the whole parse; a
     * missing cyclones array just yields an empty list.
     */
    private fun parseTyphoonData(json: JSONObject): TyphoonData {
        val cyclones = json.optJSONArray("cyclones")
            ?.let { arr ->
                (0 until arr.length()).map { i ->
                    val c = arr.getJSONObject(i)
                    // distanceKm defaults to 0 when absent, fnv3 and sources are null when their
                    // objects are missing, and genesis is kept only when it is a non-empty JSON
                    // string, so a number or boolean there becomes null.
                    Cyclone(
                        id = c.optString("id"),
                        name = c.optString("name"),
                        nameEn = c.optString("nameEn"),
                        status = c.optString("status"),
                        cat = c.optString("cat"),
                        distanceKm = c.optInt("distanceKm"),
                        current = c.optJSONObject("current")?.let { parseTrackPoint(it) },
                        track = parseTrack(c, "track"),
                        forecast = parseTrack(c, "forecast"),
                        fnv3 = c.optJSONObject("fnv3")?.let { f ->
                            Fnv3(
                                mean = parseEnsemblePoints(f.optJSONArray("mean")),
                                ensUrl = f.optString("ensUrl").takeIf { it.isNotEmpty() },
                                init = f.optString("init").takeIf { it.isNotEmpty() },
                            )
                        },
                        ecUrl = c.optString("ecUrl").takeIf { it.isNotEmpty() },
                        sources = c.optJSONObject("sources")?.let { s ->
                            TySources(
                                jma = s.optBoolean("jma"),
                                ec = s.optBoolean("ec"),
                                fnv3 = s.optBoolean("fnv3"),
                                genesis = s.opt("genesis").let { if (it is String && it.isNotEmpty()) it else null },
                            )
                        },
                    )
                }
            } ?: emptyList()

        val warning = json.optJSONObject("warning")?.let { parseWarning(it) }
        val countyForecast = json.optJSONObject("countyForecast")?.let { parseCountyForecast(it) }
        val strikeProb = json.optJSONObject("strikeProb")?.let { parseStrikeProbability(it) }
        val radar = json.optJSONObject("radar")?.let { parseRadar(it) }

        // updateInterval falls back to 600 when the key is missing or not numeric.
        return TyphoonData(
            updateInterval = json.optInt("updateInterval", 600),
            cyclones = cyclones,
            warning = warning,
            countyForecast = countyForecast,
            strikeProb = strikeProb,
            radar = radar,
            jmaUrl = json.optString("jmaUrl").takeIf { it.isNotEmpty() },
        )
    }

    /**
     * A missing wind or gust object leaves both its bounds at 0, so such an entry looks the same
     * as a reported 0 to 0 range.
     */
    private fun parseCountyForecast(json: JSONObject): CountyForecast {
        val wind = mutableListOf<TyWindArea>()
        json.optJSONArray("wind")?.let { arr ->
            for (i in 0 until arr.length()) {
                val a = arr.getJSONObject(i)
                val w = a.optJSONObject("wind")
                val g = a.optJSONObject("gust")
                wind.add(
                    TyWindArea(
                        area = a.optString("area"),
                        windMin = w?.optInt("min") ?: 0,
                        windMax = w?.optInt("max") ?: 0,
                        gustMin = g?.optInt("min") ?: 0,
                        gustMax = g?.optInt("max") ?: 0,
                    )
                )
            }
        }
        return CountyForecast(
            wind = wind,
            rain24 = parseRainfall(json, "rain24"),
            rainTotal = parseRainfall(json, "rainTotal"),
        )
    }

    /**
     * Returns null only when the key itself is absent; an object without areas still yields a
     * RainGroup with an empty list.
     */
    private fun parseRainfall(json: JSONObject, key: String): RainGroup? {
        val obj = json.optJSONObject(key) ?: return null
        val areas = mutableListOf<TyRainArea>()
        obj.optJSONArray("areas")?.let { arr ->
            for (i in 0 until arr.length()) {
                val a = arr.getJSONObject(i)
                areas.add(
                    TyRainArea(
                        area = a.optString("area"),
                        min = a.optInt("min"),
                        max = a.optInt("max"),
                    )
                )
            }
        }
        return RainGroup(areas)
    }

    /**
     * Entries that are not objects are skipped rather than failing; missing lon or lat become NaN
     * because optDouble defaults to NaN, and wind is null only when its key is absent.
     */
    private fun parseEnsemblePoints(arr: JSONArray?): List<ModelPt> {
        arr ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            ModelPt(
                h = o.optInt("h"),
                lon = o.optDouble("lon"),
                lat = o.optDouble("lat"),
                wind = if (o.has("wind")) o.optDouble("wind") else null,
                t = o.optString("t").takeIf { it.isNotEmpty() },
            )
        }
    }

    /** 只保留至少兩點的路徑 */
    private fun parseEnsembleTracks(arr: JSONArray?): List<List<ModelPt>> {
        // Example: [[a,b],[c],"x"] gives [[a,b]], because [c] has one point and "x" is not an
        // array so optJSONArray yields null and parses to an empty list.
        arr ?: return emptyList()
        return (0 until arr.length()).map { i ->
            parseEnsemblePoints(arr.optJSONArray(i))
        }.filter { it.size >= 2 }
    }

    /**
     * moveDir, label and state are null when missing, empty or the text null, which optString can
     * return for a JSON null; plain integers default to 0, while circle15, hour and prob70 stay
     * null.
     */
    private fun parseTrackPoint(json: JSONObject) = TyPoint(
        lat = json.optDouble("lat"),
        lon = json.optDouble("lon"),
        time = json.optString("time"),
        wind = json.optInt("wind"),
        gust = json.optInt("gust"),
        pressure = json.optInt("pressure"),
        moveDir = json.optString("moveDir").takeIf { it.isNotEmpty() && it != "null" },
        moveSpeed = json.optInt("moveSpeed"),
        circle15 = optNullableInt(json, "circle15"),
        hour = optNullableInt(json, "hour"),
        label = json.optString("label").takeIf { it.isNotEmpty() && it != "null" },
        prob70 = optNullableInt(json, "prob70"),
        state = json.optString("state").takeIf { it.isNotEmpty() && it != "null" },
    )

    /**
     * Stricter than parseEnsemblePoints: an element that is not an object throws instead of being
     * skipped.
     */
    private fun parseTrack(json: JSONObject, key: String) =
        json.optJSONArray(key)?.let { arr ->
            (0 until arr.length()).map { i -> parseTrackPoint(arr.getJSONObject(i)) }
        } ?: emptyList()

    /** 每個多邊形為座標對列表，取每個 JSON 座標陣列的前兩個值 */
    private fun parsePolygons(arr: JSONArray?): List<List<Pair<Double, Double>>> {
        // getJSONArray and getDouble throw when a ring or point is not an array or holds fewer
        // than two numbers, failing the whole parse; a point [121.5, 25.0, 0] becomes the pair
        // (121.5, 25.0).
        arr ?: return emptyList()
        val polys = mutableListOf<List<Pair<Double, Double>>>()
        for (i in 0 until arr.length()) {
            val ring = arr.getJSONArray(i)
            val pts = mutableListOf<Pair<Double, Double>>()
            for (j in 0 until ring.length()) {
                val p = ring.getJSONArray(j)
                pts.add(p.getDouble(0) to p.getDouble(1))
            }
            polys.add(pts)
        }
        return polys
    }

    /**
     * colorRgb and expires become null when empty, and an area without polygons gets an empty
     * polygon list.
     */
    private fun parseWarning(json: JSONObject): TyWarning {
        val areas = mutableListOf<TyWarnArea>()
        json.optJSONArray("areas")?.let { arr ->
            for (i in 0 until arr.length()) {
                val a = arr.getJSONObject(i)
                areas.add(
                    TyWarnArea(
                        name = a.optString("name"),
                        polygons = parsePolygons(a.optJSONArray("polygons")),
                    )
                )
            }
        }
        return TyWarning(
            type = json.optString("type"),
            colorRgb = json.optString("color").takeIf { it.isNotEmpty() },
            expires = json.optString("expires").takeIf { it.isNotEmpty() },
            areas = areas,
        )
    }

    /**
     * Levels keep their JSON order; a missing levels array returns the still-empty list.
     */
    private fun parseStrikeProbability(json: JSONObject): List<StrikeLevel> {
        val levels = mutableListOf<StrikeLevel>()

        val arr = json.optJSONArray("levels") ?: return levels
        for (i in 0 until arr.length()) {
            val l = arr.getJSONObject(i)
            levels.add(
                StrikeLevel(
                    percent = l.optInt("percent"),
                    polygons = parsePolygons(l.optJSONArray("polygons")),
                )
            )
        }

        return levels
    }

    /**
     * Radar is dropped entirely, returning null, when url is empty or bounds is missing; raw is
     * true only for the value 1, so 2 or an absent key give false, and missing bound keys become
     * NaN.
     */
    private fun parseRadar(json: JSONObject): TyRadar? {
        val url = json.optString("url").takeIf { it.isNotEmpty() } ?: return null
        val b = json.optJSONObject("bounds") ?: return null
        return TyRadar(
            url = url,
            obsTime = json.optString("obsTime").takeIf { it.isNotEmpty() },
            raw = json.optInt("raw", 0) == 1,
            bounds = RadarBounds(
                b.optDouble("west"),
                b.optDouble("south"),
                b.optDouble("east"),
                b.optDouble("north"),
            ),
        )
    }

    /** 讀取 storms 陣列與各點資料（r70 可缺） */
    suspend fun jmaTrack(path: String): List<JmaStorm> {
        // A missing storms array gives an empty result; a storm without pts gets an empty point
        // list because the range is 0 until 0, so the non-null assertion is never evaluated.
        val j = getJson(path)
        val arr = j.optJSONArray("storms") ?: return emptyList()
        return (0 until arr.length()).map { i ->
            val s = arr.getJSONObject(i)
            val ptArr = s.optJSONArray("pts")
            JmaStorm(
                cwaName = s.optString("cwaName").takeIf { it.isNotEmpty() },
                name = s.optString("name"),
                pts = (0 until (ptArr?.length() ?: 0)).map { k ->
                    val p = ptArr!!.getJSONObject(k)
                    // r70 is null only when its key is absent; wind and pres default to 0 and lon
                    // and lat to NaN.
                    JmaPt(
                        time = p.optString("t"),
                        lon = p.optDouble("lon"),
                        lat = p.optDouble("lat"),
                        wind = p.optInt("wind"),
                        pres = p.optInt("pres"),
                        r70 = if (p.has("r70")) p.optInt("r70") else null,
                    )
                },
            )
        }
    }
}
