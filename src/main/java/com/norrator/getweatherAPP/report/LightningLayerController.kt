/*
 * Draws lightning strikes on a MapLibre style. Frame lists for the last 24 hours or a single day,
 * and strike snapshots for chosen times, are fetched through LightningApiClient in coroutines and
 * cached in maps. Strikes are turned into GeoJSON and pushed into one source that two filtered
 * layers display. The host calls attachStyle first, then setFilter, setSelected or refresh.
 * pauseUpdates and detachFromStyle stop updates, and reattachStyle rebuilds the layers on a new
 * style. Shared state holds it together: requestToken discards stale async renders, pendingCount
 * drives the loading callback, and a main-looper handler re-runs the 24-hour fetch while in
 * instant mode.
 */
package com.norrator.getweatherAPP.report

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.sources.GeoJsonSource

class LightningLayerController(
    private val scope: CoroutineScope
) : ObservationSource {

    /**
     * Host callbacks are all nullable; when one is unset its event is simply skipped.
     */
    var onLoadingChanged: ((Boolean) -> Unit)? = null
    var onLabelChanged: ((String) -> Unit)? = null
    var onRecentLoaded: (() -> Unit)? = null
    var onLoadError: (() -> Unit)? = null
    var onSelectionChanged: (() -> Unit)? = null
    var onDataReady: (() -> Unit)? = null

    private var mapStyle: Style? = null

    private var active = false
    private var selectedDay: String? = null // null=最近24小時, yyyyMMdd=單日
    var selectedTime: String? = null // null=即時
        private set
    private var layersReady = false
    /**
     * Every render request and every pause or detach bumps this value. An async fetch draws only
     * if the token it captured still equals it.
     */
    private var requestToken = 0

    /**
     * Defaults to 300 seconds. Each 24-hour fetch replaces it with the server's update interval,
     * floored at 60.
     */
    private var refreshSeconds: Int = 300

    /** mapStyle 還原後，若距上次 API 呼叫 > 5 分鐘，重新整理資料 */
    private var lastFetchTime: Long = 0L

    /**
     * Time of the latest frame from the 24-hour fetch, used as the reference time when drawing
     * instant strikes.
     */
    private var serverTime: String? = null
    /**
     * Number of fetches in flight; the loading callback reports true whenever it is above zero.
     */
    private var pendingCount = 0

    /**
     * Keyed by a yyyyMMdd day or "24h". selectedCache is keyed by time string and is emptied only
     * by reload().
     */
    private val dayCache = HashMap<String, List<LightningFrame>>()
    private val selectedCache = HashMap<String, List<LightningStrike>>()

    private var strikeItems: List<LightningStrike> = emptyList()
    /**
     * Keys with a fetch in flight. A second request for the same key returns early, and its
     * onReady never runs.
     */
    private val loadingDays: MutableSet<String> = HashSet()

    /** key 固定：選日期時是日期字串，未選時為「24h」 */
    private val dayKey: String
        get() = selectedDay ?: "24h"

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Fires only while attached and in instant mode, and reposts itself only then. Selecting a day
     * or a time ends the cycle.
     */
    private val refreshTask = object : Runnable {
        override fun run() {
            if (active && isInstant) {
                // Passes an empty onReady because loadRecentWith already re-renders when still in
                // instant mode.
                loadRecentWith(forceReload = true) { }
                handler.postDelayed(this, refreshSeconds * 1000L)
            }
        }
    }

    /** items: first=時間字串, second=該時間是否有閃電 */
    override val items: List<Pair<String, Boolean>>
        get() {
            // Sorting compares the time strings as text, which gives time order only when they
            // have equal width.
            val frames = dayCache[dayKey] ?: return emptyList()
            return frames.sortedBy { it.time }.map { it.time to (it.cnt > 0) }
        }

    override val recentDates: List<Pair<String, String>> get() = super.recentDates

    /** 即時（null）的 strike 快照 */
    val liveStrikes: List<LightningStrike> get() = strikeItems

    /** 目前選取的時間鍵（即時模式時為空字串）。 */
    override val name: String get() = selectedTime ?: ""

    /** 已掛上地圖且圖層已建立。 */
    val isReady: Boolean get() = active && layersReady

    /** 狀態文字：無閃擊時「目前無閃電」，否則「即時」 */
    override val label: String
        get() = if (strikeItems.isEmpty()) "目前無閃電" else "即時"

    /** 日期標題文字（"最近24小時" 或 "MM/dd"） */
    override fun getDateLabel(): String =
        selectedDay?.let { "${it.substring(4, 6)}/${it.substring(6, 8)}" } ?: "最近24小時"

    /** 是否為即時模式（未選日期且未選時間） */
    override val isInstant: Boolean get() = selectedDay == null && selectedTime == null

    /** 切換閃電日期（null=最近24小時）。資料就緒後自動選第一筆。 */
    override fun setFilter(day: String?) {
        // Clearing selectedTime means choosing null returns to instant mode.
        selectedDay = day
        selectedTime = null
        onLabelChanged?.invoke(getDateLabel())
        if (day != null) {
            // onReady runs only once data is cached, so a failed or duplicate fetch leaves the
            // selection unset.
            loadDay(day) { selectFirstOrRefresh() }
        } else {
            loadRecentWith(forceReload = false) { selectFirstOrRefresh() }
        }
    }

    /** 點選時間按鈕。 */
    override fun setSelected(time: String) {
        selectedTime = time
        // Picking a time stops auto-refresh; refresh() is what schedules it again.
        handler.removeCallbacks(refreshTask)
        onSelectionChanged?.invoke()
        renderSelected()
    }

    /** 手動重新整理。 */
    override fun refresh() {
        // Re-renders from the current snapshot without fetching. New data arrives when refreshTask
        // fires.
        selectedTime = null
        onSelectionChanged?.invoke()
        renderSelected()
        // Removing before posting keeps at most one refreshTask queued.
        handler.removeCallbacks(refreshTask)
        handler.postDelayed(refreshTask, refreshSeconds * 1000L)
    }

    /** 未選日期（最近24小時模式）時為 true。 */
    override val isLast24Hours: Boolean get() = selectedDay == null

    private fun updatePending(delta: Int) {
        // The floor matters because pauseUpdates zeroes the count while fetches are still running.
        // When their finally blocks then add -1, the result is clamped back to 0.
        pendingCount = (pendingCount + delta).coerceAtLeast(0)
        onLoadingChanged?.invoke(pendingCount > 0)
    }

    /**
     * Reads yyyyMMddHHmm in Asia/Taipei time and returns 0 when parsing fails.
     */
    private fun parseTimeMillis(t12: String): Long {
        return try {
            // A new formatter on each call means no SimpleDateFormat instance is shared between
            // coroutines.
            val d = SimpleDateFormat("yyyyMMddHHmm", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("Asia/Taipei")
            }.parse(t12)
            d?.time ?: 0L
        } catch (_: Exception) {
            0L
        }
    }

    private fun ensureMapLayers(style: Style) {
        // The source check catches a new style that lacks the source even though the flag was left
        // set.
        if (layersReady && style.getSource(SRC_ID) != null) return

        if (style.getImage(ICON_ID) == null) {
            // Added as an SDF image (the true argument), so iconColor can tint the white cross
            // with each feature's "c" color.
            style.addImage(ICON_ID, createCrossIcon(), true)
        }

        if (style.getSource(SRC_ID) == null) {
            val source = GeoJsonSource(SRC_ID).apply { setGeoJson(emptyCollection) }
            style.addSource(source)
        }

        if (style.getLayer(IC_LAYER) == null) {
            // Features with k=2 are drawn as small circles, placed above the post-pin layer.
            style.addLayerAbove(
                CircleLayer(IC_LAYER, SRC_ID).withProperties(
                    PropertyFactory.circleColor(Expression.toColor(Expression.get("c"))),
                    PropertyFactory.circleRadius(3.5f),
                    PropertyFactory.circleOpacity(0.9f)
                ).withFilter(
                    Expression.eq(Expression.get("k"), Expression.literal(2))
                ),
                POST_PIN_LAYER
            )
        }

        if (style.getLayer(CG_SYMBOL_LAYER) == null) {
            // Features with k=1 are drawn as crosses. Overlap and ignore-placement stop dense
            // strikes from being hidden by symbol collision.
            style.addLayerAbove(
                SymbolLayer(CG_SYMBOL_LAYER, SRC_ID).withProperties(
                    PropertyFactory.iconImage(ICON_ID),
                    PropertyFactory.iconColor(Expression.toColor(Expression.get("c"))),
                    PropertyFactory.iconSize(0.6f),
                    PropertyFactory.iconAllowOverlap(true),
                    PropertyFactory.iconIgnorePlacement(true)
                ).withFilter(
                    Expression.eq(Expression.get("k"), Expression.literal(1))
                ),
                POST_PIN_LAYER
            )
        }

        layersReady = true
    }

    /** 載入單日資料。 */
    private fun loadDay(day: String, onReady: () -> Unit) {
        // A cached day calls onReady synchronously, without a fetch.
        if (dayCache.containsKey(day)) {
            onDataReady?.invoke()
            onReady()
            return
        }
        if (loadingDays.contains(day)) return
        loadingDays.add(day)
        updatePending(1)
        scope.launch {
            try {
                dayCache[day] = LightningApiClient.fetchByDate(day).frames
                onDataReady?.invoke()
                // If the user switched to another key meanwhile, the data stays cached but nothing
                // is selected.
                if (dayKey == day) onReady()
            } catch (e: Exception) {
                Log.w("LightningLayer", "loadDay $day 失敗", e)
                // Nothing is cached on failure, so the next call for this day fetches again.
                onLoadError?.invoke()
            } finally {
                loadingDays.remove(day)
                updatePending(-1)
            }
        }
    }

    /** 取最近24小時（須重新整理時 forceReload=true）。 */
    private fun loadRecentWith(forceReload: Boolean, onReady: () -> Unit) {
        // forceReload skips the cache check, so the fetch always runs unless one is already in
        // flight.
        if (!forceReload && dayCache.containsKey("24h")) {
            onDataReady?.invoke()
            onReady()
            return
        }
        if (loadingDays.contains("24h")) return
        loadingDays.add("24h")
        updatePending(1)
        scope.launch {
            try {
                val day24 = LightningApiClient.fetchByHours(24)
                // A server interval of 30 becomes 60; an interval of 600 stays 600.
                refreshSeconds = day24.updateInterval.coerceAtLeast(60)
                dayCache["24h"] = day24.frames
                serverTime = day24.latest?.time
                strikeItems = day24.latest?.strikes ?: emptyList()
                lastFetchTime = System.currentTimeMillis()
                onDataReady?.invoke()
                onRecentLoaded?.invoke()
                if (dayKey == "24h") {
                    onReady()
                    // Draws the new snapshot only when no time is picked; a chosen historical time
                    // keeps its own strikes.
                    if (isInstant) renderSelected()
                }
            } catch (e: Exception) {
                Log.w("LightningLayer", "loadRecent 失敗", e)
                onLoadError?.invoke()
            } finally {
                loadingDays.remove("24h")
                updatePending(-1)
            }
        }
    }

    private fun setLayersVisible(visible: Boolean) {
        // "none" is the MapLibre visibility value that hides a layer.
        val v = if (visible) "visible" else "none"
        mapStyle?.getLayer(CG_SYMBOL_LAYER)?.setProperties(PropertyFactory.visibility(v))
        mapStyle?.getLayer(IC_LAYER)?.setProperties(PropertyFactory.visibility(v))
    }

    private fun selectFirstOrRefresh() {
        // In 24-hour mode this falls through to instant view. For a day, it picks the earliest
        // frame, or only notifies if that day has no frames.
        if (selectedDay == null) {
            refresh()
        } else {
            items.firstOrNull()?.let { setSelected(it.first) } ?: onSelectionChanged?.invoke()
        }
    }

    /** 選單／日期切換後的渲染；token 防過期 */
    private fun renderSelected() {
        val key = selectedTime
        if (key == null) {
            renderLightnings(strikeItems, serverTime, ++requestToken)
            return
        }
        val cached = selectedCache[key]
        if (cached != null) {
            // A cached snapshot is drawn with its own time key as the reference for color age.
            renderLightnings(cached, key, ++requestToken)
            return
        }
        val token = ++requestToken
        updatePending(1)
        scope.launch {
            try {
                val window = LightningApiClient.fetchByTime(key)
                val strikes = window.window?.strikes ?: emptyList()
                selectedCache[key] = strikes
                if (token == requestToken) renderLightnings(strikes, key, token)
            } catch (e: Exception) {
                Log.w("LightningLayer", "byTime $key 失敗", e)
                if (token == requestToken) onLoadError?.invoke()
            } finally {
                updatePending(-1)
            }
        }
    }

    private val emptyCollection = "{\"type\":\"FeatureCollection\",\"features\":[]}"

    /** 更新地圖閃擊點（依時間差上色：<=5m紅 / <=10m黃 / <=30m綠 / 其他藍）。
     *  refTime 為快照參考時間（yyyyMMddHHmm），用於計算各點距參考時間差；
     *  無閃擊點或 refTime 為 null 時清空圖層。token 防過期。 */
    private fun renderLightnings(items: List<LightningStrike>, refTime: String?, token: Int) {
        // A stale token, or a missing style after detach, means nothing is drawn.
        if (token != requestToken) return
        val style = mapStyle ?: return
        ensureMapLayers(style)
        val source = style.getSourceAs<GeoJsonSource>(SRC_ID) ?: return
        // An empty list or a missing reference time clears the map instead of leaving old strikes
        // in place.
        if (items.isEmpty() || refTime == null) { source.setGeoJson(emptyCollection); return }
        val refMs = parseTimeMillis(refTime)
        val features = JSONArray().apply {
            items.forEach { p ->
                val diffMin = ((refMs - parseTimeMillis(p.time)) / 60_000L).coerceAtLeast(0)
                val color = when {
                    diffMin <= 5L -> "#E53935"
                    diffMin <= 10L -> "#FDD835"
                    diffMin <= 30L -> "#43A047"
                    else -> "#1E88E5"
                }
                put(JSONObject().apply {
                    put("type", "Feature")
                    put("properties", JSONObject().apply {
                        put("k", p.kind) // 1=雲對地(CG), 2=雲內
                        put("c", color)
                    })
                    put("geometry", JSONObject().apply {
                        put("type", "Point")
                        put("coordinates", JSONArray().apply {
                            // GeoJSON needs longitude before latitude.
                            put(p.lng)
                            put(p.lat)
                        })
                    })
                })
            }
        }
        source.setGeoJson(JSONObject().apply {
            put("type", "FeatureCollection")
            put("features", features)
        }.toString())
    }

    private fun createCrossIcon(): Bitmap {
        // With a 48 px canvas, center 24 and arm 18.24, each stroke spans 5.76 to 42.24. The round
        // caps of an 8 px stroke extend it by 4 on each end, reaching 1.76 to 46.24, still inside
        // the bitmap.
        val size = 48
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFFFFFFF.toInt()
            strokeWidth = 8f
            strokeCap = Paint.Cap.ROUND
        }
        val half = size / 2f
        val arm = size * 0.38f
        canvas.drawLine(half - arm, half, half + arm, half, paint)
        canvas.drawLine(half, half - arm, half, half + arm, paint)
        return bmp
    }

    /**
     * These IDs must match across ensureMapLayers, setLayersVisible and the source lookup in
     * renderLightnings.
     */
    companion object {
        private const val SRC_ID = "lightning-src"
        private const val IC_LAYER = "lightning-ic"
        private const val CG_SYMBOL_LAYER = "lightning-cg"
        private const val ICON_ID = "lightning_cross"
        private const val POST_PIN_LAYER = "post-pin"
    }

    /**
     * A cached single day counts as fresh forever. The 24-hour cache counts as fresh for 300000
     * ms, so 4 minutes after a fetch it is reused and 6 minutes after it is reloaded.
     */
    fun attachStyle(style: Style) {
        mapStyle = style
        active = true
        ensureMapLayers(style)
        setLayersVisible(true)
        val hasRecent = dayCache.containsKey(dayKey)
        val cacheFresh = selectedDay != null || System.currentTimeMillis() - lastFetchTime <= 5 * 60 * 1000
        if (hasRecent && cacheFresh) {
            onLabelChanged?.invoke(getDateLabel())
            onDataReady?.invoke()
            onSelectionChanged?.invoke()
            renderSelected()
            if (isInstant) {
                handler.removeCallbacks(refreshTask)
                handler.postDelayed(refreshTask, refreshSeconds * 1000L)
            }
        } else {
            // 快取過期：切回最近24小時並重新載入
            selectedDay = null
            selectedTime = null
            onLabelChanged?.invoke(getDateLabel())
            loadRecentWith(forceReload = true) { selectFirstOrRefresh() }
        }
    }

    /**
     * Bumping the token makes in-flight results skip drawing. The style stays attached and the
     * layers are only hidden.
     */
    fun pauseUpdates() {
        active = false
        requestToken++
        handler.removeCallbacks(refreshTask)
        pendingCount = 0
        onLoadingChanged?.invoke(false)
        setLayersVisible(false)
    }

    /**
     * Clearing mapStyle makes renderLightnings return early. The layers stay on the old style and
     * are not hidden.
     */
    fun detachFromStyle() {
        active = false
        requestToken++
        handler.removeCallbacks(refreshTask)
        mapStyle = null
    }

    /**
     * Resetting layersReady makes ensureMapLayers recheck the new style. Drawing happens only if
     * the controller is still active.
     */
    fun reattachStyle(style: Style) {
        mapStyle = style
        layersReady = false
        if (active) {
            ensureMapLayers(style)
            setLayersVisible(true)
            renderSelected()
        }
    }

    /**
     * Drops the current key's frames and every time snapshot, then fetches again. A fetch already
     * in flight for that key causes this request to be skipped.
     */
    fun reload() {
        dayCache.remove(dayKey)
        selectedCache.clear()
        if (selectedDay == null) {
            loadRecentWith(forceReload = true) {
                renderSelected()
                onSelectionChanged?.invoke()
            }
        } else {
            loadDay(selectedDay!!) {
                renderSelected()
                onSelectionChanged?.invoke()
            }
        }
    }
}
