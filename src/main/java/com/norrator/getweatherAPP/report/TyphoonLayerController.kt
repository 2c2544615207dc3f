/*
 * Draws typhoon data onto a MapLibre style. It fetches one data bundle through TyphoonApiClient,
 * fetches extra model tracks per selected storm on demand, and turns everything into GeoJSON
 * collections written into fixed sources. restoreState loads saved toggles. attach(style) then
 * builds the source and layer stack and starts a periodic refresh prompt; detach hides the layers
 * and detachStyle drops the style. render() rebuilds every source from the shared state (data,
 * selectedIds, enabledModels, layerOn and the track caches) on each call. A loading counter and
 * several nullable callbacks report progress, bounds, warnings and selection to the caller.
 */
package com.norrator.getweatherAPP.report

import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.Log
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.FillLayer
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.RasterLayer
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.android.style.sources.ImageSource

/**
 * 颱風圖層：官方路徑（歷史＋預報＋70% 機率圈）、各模式與系集路徑、侵襲機率、警戒區、
 * 颱風雷達回波與縣市風雨預測；資料來自 [TyphoonApiClient]。
 */
class TyphoonLayerController(
    private val map: MapLibreMap,
    private val scope: CoroutineScope,
    private val markerIcon: Bitmap
) {
    /** 路徑圖層的模式與圖例定義。 */
    object TyphoonFormat {
        /** key：圖層／圖例鍵（也是 setModelEnabled 用的模式 id）；isEns：系集路徑。 */
        data class ModelSpec(val key: String, val label: String, val isOfficial: Boolean, val isEns: Boolean) {
            /**
             * Returns key unchanged, so a spec can be passed by either name where a model id is
             * expected.
             */
            val id: String get() = key
        }

        /** 圖例列：modelKey 為 ModelSpec.key；color "#rrggbb"。 */
        data class LegendRow(val modelKey: String, val color: String, val isDash: Boolean, val isThin: Boolean, val isGradient: Boolean)

        // Grouped by isOfficial: the layer sheet adds a header each time it changes.
        val modelSpecs = listOf(
            ModelSpec("cwa", "中央氣象署", isOfficial = true, isEns = false),
            ModelSpec("jma", "日本氣象廳", isOfficial = true, isEns = false),
            ModelSpec("fnv3", "Google DeepMind（AI）", isOfficial = false, isEns = false),
            ModelSpec("fnv3ens", "Google DeepMind 系集", isOfficial = false, isEns = true),
            ModelSpec("ec", "ECMWF", isOfficial = false, isEns = false),
            ModelSpec("ecens", "ECMWF 系集", isOfficial = false, isEns = true),
            ModelSpec("aifs", "ECMWF AIFS（AI）", isOfficial = false, isEns = false),
            ModelSpec("aifsens", "ECMWF AIFS 系集", isOfficial = false, isEns = true),
        )

        /**
         * colorOf finds rows with first(), so every model in POINT_MODELS and ENS_MODELS needs a
         * row here, or first() throws NoSuchElementException.
         */
        val legendRows = listOf(
            LegendRow("cwa", "#FFFFFF", isDash = false, isThin = false, isGradient = true),
            LegendRow("jma", "#F06292", isDash = true, isThin = false, isGradient = false),
            LegendRow("fnv3", "#BA68C8", isDash = true, isThin = false, isGradient = false),
            LegendRow("fnv3ens", "#BA68C8", isDash = false, isThin = true, isGradient = false),
            LegendRow("ec", "#4FC3F7", isDash = true, isThin = false, isGradient = false),
            LegendRow("ecens", "#4FC3F7", isDash = false, isThin = true, isGradient = false),
            LegendRow("aifs", "#4DB6AC", isDash = true, isThin = false, isGradient = false),
            LegendRow("aifsens", "#4DB6AC", isDash = false, isThin = true, isGradient = false),
        )
    }

    companion object {
        val FORMAT = TyphoonFormat

        /**
         * The whole typhoon layer stack is anchored above this layer id, which the style is
         * expected to contain when ensureLayers runs.
         */
        private const val POST_PIN_LAYER = "post-pin"
        private const val MARKER_ID = "ty-marker"
        /**
         * Keys saved as "ty_layer_<key>". Any other key given to setLayerEnabled is treated as a
         * model id.
         */
        private val SUB_LAYERS = listOf("track", "strike", "warn", "radar")
        private val DEFAULT_ON = setOf("track", "strike", "warn")
        /**
         * Each of these gets its own line and point layer; ENS_MODELS draw only into the shared
         * ty-ens-line layer.
         */
        private val POINT_MODELS = listOf("jma", "fnv3", "ec", "aifs")
        private val ENS_MODELS = listOf("fnv3ens", "ecens", "aifsens")
        /**
         * Initial content of every GeoJSON source, so layers can be added before any data exists.
         */
        private const val EMPTY = """{"type":"FeatureCollection","features":[]}"""

        /**
         * 依最大風速（m/s）的強度色階：負值為未知，其後為熱帶性低氣壓、輕度、中度、強烈颱風。
         */
        fun colorStops(): List<Pair<Float, Int>> = listOf(
            -1f to Color.parseColor("#9E9E9E"),
            0f to Color.parseColor("#4FC3F7"),
            17.2f to Color.parseColor("#FFEB3B"),
            32.7f to Color.parseColor("#FF9800"),
            51.0f to Color.parseColor("#F44336"),
        )

        /** 可點選的預報點圖層（官方預報與各模式）。 */
        fun forecastPointLayers(): Array<String> =
            (listOf("ty-fc-pts") + POINT_MODELS.map { "ty-model-$it-pts" }).toTypedArray()

        /**
         * Throws if the key has no legend row; labelOf behaves the same way for modelSpecs.
         */
        private fun colorOf(key: String): String = FORMAT.legendRows.first { it.modelKey == key }.color

        private fun labelOf(key: String): String = FORMAT.modelSpecs.first { it.key == key }.label
    }

    var onLoadingChanged: ((Boolean) -> Unit)? = null
    var onBoundsReady: ((LatLngBounds) -> Unit)? = null
    var onWarningsChanged: ((Boolean) -> Unit)? = null
    var onStormSelected: ((Cyclone?) -> Unit)? = null
    var onRefreshNeeded: (() -> Unit)? = null
    var onActiveChanged: ((Boolean) -> Unit)? = null
    var onPremiumRequired: (() -> Unit)? = null

    /** 颱風雷達回波透明度。 */
    var opacity: Float = 0.7f
        set(value) {
            field = value
            style?.getLayer("ty-radar")?.setProperties(PropertyFactory.rasterOpacity(value))
        }

    private var style: Style? = null
    private var prefs: SharedPreferences? = null
    /**
     * Set by attach and cleared by detach and detachStyle. While false, refreshTask stops and
     * setVisible hides every layer it touches.
     */
    private var active = false
    private var data: TyphoonData? = null
    /**
     * Compared against the refresh interval in attach to decide whether cached data is still fresh
     * enough to reuse.
     */
    private var lastFetchMillis = 0L
    /**
     * Count of loads in flight. Each setLoading(1) is paired with a setLoading(-1) in a finally
     * block.
     */
    private var loading = 0
    /**
     * Cleared by attach, so the first usable data after each attach refits the camera once.
     */
    private var boundsSent = false
    private val layerOn = HashMap<String, Boolean>()
    private var enabledModels: Set<String> = setOf("cwa")
    /** null = 全部颱風。 */
    private var selectedIds: MutableSet<String>? = null
    /**
     * Keyed by cyclone id. One EcTrack serves ec, ecens, aifs and aifsens. This class never
     * removes entries, so each storm's track is fetched at most once per controller.
     */
    private val ecTracks = HashMap<String, EcTrack>()
    private val fnv3Tracks = HashMap<String, List<List<ModelPt>>>()
    /**
     * One list for all storms, matched to each cyclone by jmaFor.
     */
    private var jmaStorms: List<JmaStorm>? = null
    /**
     * Keys of fetches in flight, such as "ec:<id>" or "jma", so the same track is not requested
     * twice at once.
     */
    private val modelLoads = HashSet<String>()
    /**
     * Ids added by ensureLayers, in stacking order; setAllVisible walks them.
     */
    private val layerIds = ArrayList<String>()
    private var radarBitmap: Bitmap? = null
    /**
     * URL the current radarBitmap came from. A refresh compares it with the new radar URL to
     * decide whether the bitmap is stale.
     */
    private var radarUrl: String? = null
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Only prompts the caller through onRefreshNeeded, then reschedules itself. The interval is in
     * seconds with a floor of 60: updateInterval 30 gives 60000 ms, and a missing value gives
     * 600000 ms.
     */
    private val refreshTask = object : Runnable {
        override fun run() {
            if (!active) return
            onRefreshNeeded?.invoke()
            handler.postDelayed(this, (data?.updateInterval ?: 600).coerceAtLeast(60) * 1000L)
        }
    }

    /** 目前的警戒公告（無則 null）。 */
    val warning: TyWarning? get() = data?.warning

    // ── 狀態 ──

    fun restoreState(prefs: SharedPreferences) {
        this.prefs = prefs
        // A missing preference falls back to DEFAULT_ON, so radar starts off and the other three
        // start on.
        for (key in SUB_LAYERS) layerOn[key] = prefs.getBoolean("ty_layer_$key", key in DEFAULT_ON)
        // Nothing saved yet means only the official CWA track.
        enabledModels = prefs.getStringSet("ty_models", null)?.toSet() ?: setOf("cwa")
        // Models saved during an unlock that has since ended are not restored.
        if (!PremiumManager.isUnlocked(PremiumFeature.TYPHOON_MODELS)) enabledModels = enabledModels.filter { it == "cwa" }.toSet()
    }

    /**
     * Does nothing before restoreState has supplied prefs. Each call rewrites all four layer flags
     * and the whole model set.
     */
    private fun saveState() {
        val p = prefs ?: return
        val edit = p.edit()
        for (key in SUB_LAYERS) edit.putBoolean("ty_layer_$key", isLayerEnabled(key))
        edit.putStringSet("ty_models", enabledModels).apply()
    }

    // ── 查詢 ──

    /** 目前資料中的所有颱風（颱風選擇列用）。 */
    val cyclones: List<Cyclone> get() = data?.cyclones ?: emptyList()

    private fun selectedCyclones(): List<Cyclone> {
        // Keeps the order of data.cyclones, not the order in which storms were selected.
        val ids = selectedIds ?: return cyclones
        return cyclones.filter { it.id in ids }
    }

    /** 所選颱風中是否有任一個提供此模式（cwa 一律有）。 */
    fun hasStormFor(key: String): Boolean =
        key == "cwa" || selectedCyclones().any { it.sources?.let { s -> s.hasAnyEnabled && s.isModelEnabled(key) } == true }

    val isSingleStorm: Boolean get() = selectedCyclones().size == 1

    /** 單一颱風時，系集模式是否有可配對的系集資料。 */
    fun hasDataFor(key: String): Boolean {
        // singleOrNull gives false whenever none or several storms are selected.
        val cyc = selectedCyclones().singleOrNull() ?: return false
        return when (key) {
            "ecens", "aifsens" -> cyc.ecUrl != null
            "fnv3ens" -> cyc.fnv3?.ensUrl != null
            else -> hasStormFor(key)
        }
    }

    fun isLayerEnabled(key: String): Boolean =
        if (key in SUB_LAYERS) layerOn[key] ?: (key in DEFAULT_ON) else key in enabledModels

    /** 子圖層（track/strike/warn/radar）或模式是否有資料可顯示。 */
    fun isLayerPresent(key: String): Boolean {
        // Before the first successful fetch, nothing is present.
        val d = data ?: return false
        return when (key) {
            "track" -> d.cyclones.isNotEmpty()
            "strike" -> !d.strikeProb.isNullOrEmpty()
            "warn" -> d.warning?.areas?.isNotEmpty() == true
            "radar" -> d.radar != null
            else -> hasStormFor(key)
        }
    }

    /**
     * A null selection means all storms, so this returns true for any id, even one not in the
     * data.
     */
    fun isCycloneSelected(id: String): Boolean = selectedIds?.contains(id) ?: true

    /** 縣市風雨預測：(縣市名, 說明)；無資料時 null。 */
    fun buildCountySummary(county: String): Pair<String, String>? {
        val forecast = data?.countyForecast ?: return null
        // Both sides are normalised, so "臺北市" matches an area named "台北市".
        val key = county.replace('臺', '台')
        fun match(area: String) = area.replace('臺', '台') == key
        val lines = ArrayList<String>()
        // Each of the three kinds uses only its first matching area, and each adds its line
        // independently.
        forecast.wind.firstOrNull { match(it.area) }?.let {
            lines.add("平均風 ${range(it.windMin, it.windMax)} 級，陣風 ${range(it.gustMin, it.gustMax)} 級")
        }
        forecast.rain24?.areas?.firstOrNull { match(it.area) }?.let {
            lines.add("24 小時雨量 ${range(it.min, it.max)} 毫米")
        }
        forecast.rainTotal?.areas?.firstOrNull { match(it.area) }?.let {
            lines.add("累積雨量 ${range(it.min, it.max)} 毫米")
        }
        // Null when the county appears in none of the three lists.
        if (lines.isEmpty()) return null
        return county to lines.joinToString("\n")
    }

    /**
     * (3, 3) gives "3"; (3, 5) gives "3–5".
     */
    private fun range(min: Int, max: Int) = if (min == max) "$min" else "$min–$max"

    // ── 動作 ──

    fun setLayerEnabled(key: String, enabled: Boolean) {
        if (key !in SUB_LAYERS) {
            setModelEnabled(key, enabled)
            return
        }
        layerOn[key] = enabled
        saveState()
        // Enabling radar starts a load; render keeps the layer hidden until the bitmap exists.
        if (key == "radar" && enabled) loadRadar()
        render()
    }

    /** 開關一個路徑模式；非官方（cwa 以外）模式未解鎖時改呼叫 [onPremiumRequired]。 */
    fun setModelEnabled(id: String, enabled: Boolean) {
        // Only enabling is gated. Turning any model off, or cwa on, always goes through.
        if (enabled && id != "cwa" && !PremiumManager.isUnlocked(PremiumFeature.TYPHOON_MODELS)) {
            onPremiumRequired?.invoke()
            return
        }
        enabledModels = if (enabled) enabledModels + id else enabledModels - id
        saveState()
        // Starts fetches for newly needed tracks before render. render draws whatever is cached
        // now, and each finished fetch renders again.
        loadModelData()
        render()
    }

    /** 解鎖到期：關掉 cwa 以外的模式；有變動時回 true。 */
    fun revertToDefaultModelIfLocked(): Boolean {
        if (PremiumManager.isUnlocked(PremiumFeature.TYPHOON_MODELS)) return false
        // Nothing changes if the set holds only cwa or is empty.
        if (enabledModels.none { it != "cwa" }) return false
        // The set becomes exactly cwa, even if the user had switched cwa off. For example, {"ec"}
        // becomes {"cwa"}.
        enabledModels = setOf("cwa")
        saveState()
        render()
        return true
    }

    fun toggleCyclone(id: String) {
        // The first toggle makes the implicit "all" explicit. With three storms shown, toggling
        // one leaves the other two selected.
        val ids = selectedIds ?: cyclones.map { it.id }.toMutableSet()
        if (!ids.remove(id)) ids.add(id)
        selectedIds = ids
        loadModelData()
        render()
        onStormSelected?.invoke(selectedCyclones().singleOrNull())
        // Unlike notifyData, this refits even after bounds were sent once, so the camera follows
        // the new selection.
        sendBounds()
    }

    fun attach(style: Style) {
        this.style = style
        active = true
        boundsSent = false
        ensureLayers(style)
        // Example: updateInterval 300 gives 300000 ms. Data younger than that is redrawn without a
        // new fetch.
        val interval = (data?.updateInterval ?: 600).coerceAtLeast(60) * 1000L
        if (data == null || System.currentTimeMillis() - lastFetchMillis > interval) {
            refresh()
        } else {
            render()
            notifyData()
        }
        // Removing first ensures repeated attach calls leave a single pending task.
        handler.removeCallbacks(refreshTask)
        handler.postDelayed(refreshTask, interval)
    }

    fun detach() {
        active = false
        handler.removeCallbacks(refreshTask)
        // Hides layers but keeps the style, data and caches, so a later attach can redraw without
        // fetching.
        setAllVisible(false)
    }

    fun detachStyle() {
        active = false
        handler.removeCallbacks(refreshTask)
        // Unlike detach, this leaves the layers' visibility untouched and only forgets the style.
        style = null
    }

    fun refresh() {
        // Counted before launch, so the loading state shows at once.
        setLoading(1)
        scope.launch {
            try {
                val fresh = TyphoonApiClient.fetch()
                data = fresh
                lastFetchMillis = System.currentTimeMillis()
                // Selections of storms that are gone are dropped.
                selectedIds?.retainAll(fresh.cyclones.map { it.id }.toSet())
                if (selectedIds?.isEmpty() == true) selectedIds = null
                // A new radar URL drops the old bitmap, so loadRadar fetches again and render
                // hides the layer until it arrives.
                if (fresh.radar?.url != radarUrl) radarBitmap = null
                loadModelData()
                if (isLayerEnabled("radar")) loadRadar()
                render()
                notifyData()
            } catch (e: Exception) {
                Log.w("TyphoonLayer", "typhoon_path 載入失敗", e)
            } finally {
                setLoading(-1)
            }
        }
    }

    // ── 資料載入 ──

    private fun notifyData() {
        // No callbacks fire before the first successful fetch.
        val d = data ?: return
        onActiveChanged?.invoke(d.cyclones.isNotEmpty())
        // True when either a warning or a county forecast exists, since both feed the warnings
        // view.
        onWarningsChanged?.invoke(d.warning != null || d.countyForecast != null)
        onStormSelected?.invoke(selectedCyclones().singleOrNull())
        if (!boundsSent) sendBounds()
    }

    private fun sendBounds() {
        // Past track, forecast and current position of every selected storm; NaN coordinates are
        // dropped.
        val points = selectedCyclones().flatMap { c -> c.track + c.forecast + listOfNotNull(c.current) }
            .filter { !it.lat.isNaN() && !it.lon.isNaN() }
        // With fewer than two points nothing is sent and boundsSent stays false, so the next
        // notifyData tries again.
        if (points.size < 2) return
        val builder = LatLngBounds.Builder()
        points.forEach { builder.include(LatLng(it.lat, it.lon)) }
        boundsSent = true
        onBoundsReady?.invoke(builder.build())
    }

    private fun setLoading(delta: Int) {
        // The floor at zero keeps an extra decrement from driving the counter negative.
        loading = (loading + delta).coerceAtLeast(0)
        onLoadingChanged?.invoke(loading > 0)
    }

    /** 依啟用的模式補抓所選颱風的 EC／FNV3 系集／JMA 路徑。 */
    private fun loadModelData() {
        // A single EC fetch per storm feeds all four EC-based models.
        val wantEc = enabledModels.any { it in setOf("ec", "ecens", "aifs", "aifsens") }
        for (cyc in selectedCyclones()) {
            val ecUrl = cyc.ecUrl
            // The cache check stops refetching finished tracks; fetchModel's key check stops
            // duplicate fetches while one is still running.
            if (wantEc && ecUrl != null && !ecTracks.containsKey(cyc.id)) {
                fetchModel("ec:${cyc.id}") { ecTracks[cyc.id] = TyphoonApiClient.ecTrack(ecUrl) }
            }
            val ensUrl = cyc.fnv3?.ensUrl
            if ("fnv3ens" in enabledModels && ensUrl != null && !fnv3Tracks.containsKey(cyc.id)) {
                fetchModel("fnv3:${cyc.id}") { fnv3Tracks[cyc.id] = TyphoonApiClient.fnv3Ens(ensUrl) }
            }
        }
        val jmaUrl = data?.jmaUrl
        // JMA tracks come from one URL in the bundle and are fetched once for all storms.
        if ("jma" in enabledModels && jmaUrl != null && jmaStorms == null) {
            fetchModel("jma") { jmaStorms = TyphoonApiClient.jmaTrack(jmaUrl) }
        }
    }

    private fun fetchModel(key: String, block: suspend () -> Unit) {
        // add() returns false when the key is already in flight, so the call is skipped.
        if (!modelLoads.add(key)) return
        setLoading(1)
        scope.launch {
            try {
                block()
                render()
            } catch (e: Exception) {
                Log.w("TyphoonLayer", "模式路徑 $key 載入失敗", e)
            } finally {
                // The key is removed on success and failure alike, so a failed track is retried on
                // the next loadModelData call.
                modelLoads.remove(key)
                setLoading(-1)
            }
        }
    }

    private fun loadRadar() {
        val meta = data?.radar ?: return
        // Skips the work when this URL's bitmap is already decoded.
        if (radarBitmap != null && radarUrl == meta.url) return
        setLoading(1)
        scope.launch {
            try {
                // Decoding runs on the IO dispatcher. A null result leaves the old state
                // unchanged, and the finally block still decrements the counter.
                val bmp = withContext(Dispatchers.IO) { decodeRadarBitmap(meta) } ?: return@launch
                radarBitmap = bmp
                radarUrl = meta.url
                applyRadar(meta)
            } finally {
                setLoading(-1)
            }
        }
    }

    // ── 繪製 ──

    private fun ensureLayers(st: Style) {
        // Idempotent: the image and sources are added only if missing.
        if (st.getImage(MARKER_ID) == null) st.addImage(MARKER_ID, markerIcon)
        for (id in listOf("ty-strike-src", "ty-warn-src", "ty-circle-src", "ty-ens-src", "ty-model-src", "ty-model-pt-src",
                "ty-fc-src", "ty-fc-pt-src", "ty-track-src", "ty-track-pt-src", "ty-cur-src")) {
            if (st.getSource(id) == null) st.addSource(GeoJsonSource(id).apply { setGeoJson(EMPTY) })
        }
        // ty-strike-fill stands for the whole stack; if it exists, all the layers below are
        // assumed present.
        if (st.getLayer("ty-strike-fill") != null) return
        layerIds.clear()
        val windColor = windColorExpression()
        // Each layer is added above the previous one, so code order is bottom to top. Strike fills
        // sit lowest and the current-position marker sits on top.
        var below = POST_PIN_LAYER
        fun add(layer: Layer) {
            st.addLayerAbove(layer, below)
            below = layer.id
            layerIds.add(below)
        }
        // Step on percent: below 30 uses the base colour, and from 30, 50 and 70 upward the next
        // colours. For example, 55 takes the 50 stop.
        add(FillLayer("ty-strike-fill", "ty-strike-src").withProperties(
            PropertyFactory.fillColor(Expression.step(Expression.get("percent"), Expression.color(Color.parseColor("#FFF59D")),
                Expression.stop(30, Expression.color(Color.parseColor("#FFB74D"))),
                Expression.stop(50, Expression.color(Color.parseColor("#FF7043"))),
                Expression.stop(70, Expression.color(Color.parseColor("#E53935"))))),
            PropertyFactory.fillOpacity(0.35f)))
        add(FillLayer("ty-warn-fill", "ty-warn-src").withProperties(
            PropertyFactory.fillColor(Expression.toColor(Expression.get("color"))),
            PropertyFactory.fillOpacity(0.3f)))
        add(LineLayer("ty-warn-line", "ty-warn-src").withProperties(
            PropertyFactory.lineColor(Expression.toColor(Expression.get("color"))),
            PropertyFactory.lineWidth(1.5f)))
        add(FillLayer("ty-circle-fill", "ty-circle-src").withProperties(
            PropertyFactory.fillColor(Expression.toColor(Expression.get("color"))),
            PropertyFactory.fillOpacity(0.18f)))
        add(LineLayer("ty-ens-line", "ty-ens-src").withProperties(
            PropertyFactory.lineColor(Expression.toColor(Expression.get("color"))),
            PropertyFactory.lineWidth(0.8f),
            PropertyFactory.lineOpacity(0.55f)))
        // All four model line layers share ty-model-src, and each filters on the feature's "model"
        // property.
        for (model in POINT_MODELS) {
            add(LineLayer("ty-model-$model-line", "ty-model-src").withProperties(
                PropertyFactory.lineColor(Color.parseColor(colorOf(model))),
                PropertyFactory.lineWidth(2.5f),
                PropertyFactory.lineDasharray(arrayOf(2f, 1.5f))
            ).withFilter(Expression.eq(Expression.get("model"), Expression.literal(model))))
        }
        add(LineLayer("ty-fc-line", "ty-fc-src").withProperties(
            PropertyFactory.lineColor(windColor),
            PropertyFactory.lineWidth(3f),
            PropertyFactory.lineDasharray(arrayOf(2f, 1f))))
        add(LineLayer("ty-track-line", "ty-track-src").withProperties(
            PropertyFactory.lineColor(windColor),
            PropertyFactory.lineWidth(3f)))
        for (model in POINT_MODELS) {
            add(CircleLayer("ty-model-$model-pts", "ty-model-pt-src").withProperties(
                PropertyFactory.circleColor(Color.parseColor(colorOf(model))),
                PropertyFactory.circleRadius(4f),
                PropertyFactory.circleStrokeColor(Color.WHITE),
                PropertyFactory.circleStrokeWidth(1f)
            ).withFilter(Expression.eq(Expression.get("model"), Expression.literal(model))))
        }
        add(CircleLayer("ty-fc-pts", "ty-fc-pt-src").withProperties(
            PropertyFactory.circleColor(windColor),
            PropertyFactory.circleRadius(5f),
            PropertyFactory.circleStrokeColor(Color.WHITE),
            PropertyFactory.circleStrokeWidth(1.2f)))
        add(CircleLayer("ty-track-pts", "ty-track-pt-src").withProperties(
            PropertyFactory.circleColor(windColor),
            PropertyFactory.circleRadius(3.5f)))
        add(SymbolLayer("ty-pts", "ty-cur-src").withProperties(
            PropertyFactory.iconImage(MARKER_ID),
            PropertyFactory.iconAllowOverlap(true),
            PropertyFactory.iconIgnorePlacement(true)))
    }

    /**
     * The first stop's colour becomes the step's default, used for wind below 0. The rest become
     * stops, so wind 20 takes the 17.2 colour.
     */
    private fun windColorExpression(): Expression {
        val stops = colorStops()
        return Expression.step(
            Expression.get("wind"), Expression.color(stops.first().second),
            *stops.drop(1).map { Expression.stop(it.first, Expression.color(it.second)) }.toTypedArray()
        )
    }

    private fun setAllVisible(visible: Boolean) {
        val st = style ?: return
        // ty-radar is added separately in applyRadar and is not in layerIds, so it is named here
        // explicitly.
        for (id in layerIds + "ty-radar") {
            st.getLayer(id)?.setProperties(PropertyFactory.visibility(if (visible) "visible" else "none"))
        }
    }

    private fun setVisible(id: String, visible: Boolean) {
        // While inactive, every layer is hidden whatever its flag says.
        style?.getLayer(id)?.setProperties(PropertyFactory.visibility(if (visible && active) "visible" else "none"))
    }

    private fun setSource(id: String, features: JSONArray) {
        style?.getSourceAs<GeoJsonSource>(id)?.setGeoJson(
            JSONObject().put("type", "FeatureCollection").put("features", features).toString()
        )
    }

    /**
     * Rebuilds every source from scratch on each call and does nothing while no style is attached.
     */
    private fun render() {
        val st = style ?: return
        ensureLayers(st)
        val d = data
        val storms = selectedCyclones()
        val trackOn = isLayerEnabled("track")
        val cwaOn = "cwa" in enabledModels

        // Official track, current position and CWA forecast
        val trackLines = JSONArray(); val trackPts = JSONArray(); val fcLines = JSONArray(); val fcPts = JSONArray()
        val curPts = JSONArray(); val circles = JSONArray()
        for (cyc in storms) {
            // The current position is appended so the past-track line reaches the marker.
            addSegments(trackLines, cyc.track + listOfNotNull(cyc.current))
            cyc.track.forEach { trackPts.put(pointFeature(it.lon, it.lat, pointProps(cyc, it, "past"))) }
            cyc.current?.let { cur ->
                curPts.put(pointFeature(cur.lon, cur.lat, pointProps(cyc, cur, "current")))
                // This circle is drawn with the track even when cwa is off; only the prob70
                // circles below depend on cwa.
                cur.circle15?.let { r -> circles.put(circleFeature(cur.lat, cur.lon, r.toDouble(), "#FFCA28")) }
            }
            if (cwaOn) {
                // The forecast line starts at the current position, so it joins the past track.
                addSegments(fcLines, listOfNotNull(cyc.current) + cyc.forecast)
                cyc.forecast.forEach { p ->
                    fcPts.put(pointFeature(p.lon, p.lat, pointProps(cyc, p, "forecast").put("model", "cwa")))
                    p.prob70?.let { r -> circles.put(circleFeature(p.lat, p.lon, r.toDouble(), "#FFFFFF")) }
                }
            }
        }
        setSource("ty-track-src", trackLines); setSource("ty-track-pt-src", trackPts)
        setSource("ty-fc-src", fcLines); setSource("ty-fc-pt-src", fcPts)
        setSource("ty-cur-src", curPts); setSource("ty-circle-src", circles)

        // Model and ensemble paths
        val modelLines = JSONArray(); val modelPts = JSONArray(); val ensLines = JSONArray()
        for (cyc in storms) {
            for (model in POINT_MODELS) {
                if (model !in enabledModels) continue
                // Each triple holds lon, lat and a (title, detail) pair for the tap popup. The
                // else branch is aifs.
                val pts: List<Triple<Double, Double, Pair<String, String>>> = when (model) {
                    "jma" -> jmaFor(cyc)?.pts?.map { Triple(it.lon, it.lat, modelDetail(cyc, model, it.time, null, it.wind.toDouble(), it.pres)) }
                    "fnv3" -> cyc.fnv3?.mean?.map { Triple(it.lon, it.lat, modelDetail(cyc, model, it.t, it.h, it.wind, null)) }
                    "ec" -> ecTracks[cyc.id]?.hres?.map { Triple(it.lon, it.lat, modelDetail(cyc, model, it.t, it.h, it.wind, null)) }
                    else -> ecTracks[cyc.id]?.aifs?.map { Triple(it.lon, it.lat, modelDetail(cyc, model, it.t, it.h, it.wind, null)) }
                } ?: continue
                // A line needs at least two points, but the points themselves are still added.
                if (pts.size >= 2) modelLines.put(lineFeature(pts.map { it.first to it.second }, JSONObject().put("model", model)))
                for ((lon, lat, text) in pts) {
                    modelPts.put(pointFeature(lon, lat, JSONObject().put("model", model).put("cyclone", cyc.id)
                        .put("stage", "model").put("title", text.first).put("detail", text.second)))
                }
            }
            // Ensemble paths are drawn only while a single storm is shown.
            if (storms.size != 1) continue
            for (model in ENS_MODELS) {
                if (model !in enabledModels) continue
                val tracks = when (model) {
                    "fnv3ens" -> fnv3Tracks[cyc.id]
                    "ecens" -> ecTracks[cyc.id]?.let { it.tracks + listOf(it.mean) }
                    else -> ecTracks[cyc.id]?.let { it.aifsTracks + listOf(it.aifsMean) }
                } ?: continue
                for (track in tracks) {
                    if (track.size < 2) continue
                    ensLines.put(lineFeature(track.map { it.lon to it.lat }, JSONObject().put("model", model).put("color", colorOf(model))))
                }
            }
        }
        setSource("ty-model-src", modelLines); setSource("ty-model-pt-src", modelPts); setSource("ty-ens-src", ensLines)

        // Strike probability, lowest percent first so higher levels draw on top
        val strike = JSONArray()
        d?.strikeProb?.sortedWith(TyphoonItemComparator())?.forEach { level ->
            level.polygons.forEach { poly -> strike.put(polygonFeature(poly, JSONObject().put("percent", level.percent))) }
        }
        setSource("ty-strike-src", strike)

        // Warning areas
        val warn = JSONArray()
        d?.warning?.let { w ->
            val color = rgbToHex(w.colorRgb) ?: "#FF5252"
            val until = w.expires?.let { "\n有效至 ${formatTime(it)}" } ?: ""
            for (area in w.areas) {
                for (poly in area.polygons) {
                    warn.put(polygonFeature(poly, JSONObject().put("title", w.type).put("area", area.name)
                        .put("color", color).put("detail", "${area.name}$until")))
                }
            }
        }
        setSource("ty-warn-src", warn)

        // These four layers follow only the track flag, whichever models are enabled.
        for (id in listOf("ty-track-line", "ty-track-pts", "ty-pts", "ty-circle-fill")) setVisible(id, trackOn)
        setVisible("ty-fc-line", trackOn && cwaOn)
        setVisible("ty-fc-pts", trackOn && cwaOn)
        for (model in POINT_MODELS) {
            setVisible("ty-model-$model-line", trackOn && model in enabledModels)
            setVisible("ty-model-$model-pts", trackOn && model in enabledModels)
        }
        setVisible("ty-ens-line", trackOn && ENS_MODELS.any { it in enabledModels })
        setVisible("ty-strike-fill", isLayerEnabled("strike"))
        setVisible("ty-warn-fill", isLayerEnabled("warn"))
        setVisible("ty-warn-line", isLayerEnabled("warn"))
        // Radar stays hidden until a bitmap has been decoded.
        setVisible("ty-radar", isLayerEnabled("radar") && radarBitmap != null)
    }

    private fun applyRadar(meta: TyRadar) {
        val st = style ?: return
        val bmp = radarBitmap ?: return
        val quad = meta.bounds.toLatLngQuad()
        val source = st.getSourceAs<ImageSource>("ty-radar-src")
        if (source == null) {
            st.addSource(ImageSource("ty-radar-src", quad, bmp))
            // The raster layer is created on the first bitmap and placed below ty-strike-fill, so
            // it sits under every other typhoon layer.
            st.addLayerBelow(RasterLayer("ty-radar", "ty-radar-src").withProperties(PropertyFactory.rasterOpacity(opacity)), "ty-strike-fill")
        } else {
            source.setCoordinates(quad)
            source.setImage(bmp)
        }
        // Reads the flag now, so radar switched off during the load stays hidden.
        setVisible("ty-radar", isLayerEnabled("radar"))
    }

    /**
     * Tries the CWA name first, then the English name ignoring case; null if neither matches.
     */
    private fun jmaFor(cyc: Cyclone): JmaStorm? =
        jmaStorms?.firstOrNull { it.cwaName == cyc.name } ?: jmaStorms?.firstOrNull { it.name.equals(cyc.nameEn, ignoreCase = true) }

    // ── GeoJSON ──

    /** Each segment carries the wind of its start point, so the line takes the intensity colours. */
    private fun addSegments(out: JSONArray, pts: List<TyPoint>) {
        // n points give n − 1 segments; a single point gives none.
        for (i in 1 until pts.size) {
            val a = pts[i - 1]; val b = pts[i]
            out.put(lineFeature(listOf(a.lon to a.lat, b.lon to b.lat), JSONObject().put("wind", a.wind)))
        }
    }

    private fun pointProps(cyc: Cyclone, p: TyPoint, stage: String): JSONObject {
        val lines = ArrayList<String>()
        // Zero or negative pressure and wind are left out as unknown.
        if (p.pressure > 0) lines.add("中心氣壓 ${p.pressure} hPa")
        if (p.wind > 0) lines.add("最大風速 ${p.wind} m/s" + if (p.gust > 0) "（陣風 ${p.gust} m/s）" else "")
        // Example: direction "西北" with speed 0 gives "移動 西北" once trim removes the trailing space.
        if (p.moveDir != null || p.moveSpeed > 0) lines.add("移動 ${p.moveDir ?: ""} ${if (p.moveSpeed > 0) "${p.moveSpeed} km/h" else ""}".trim())
        p.circle15?.let { lines.add("七級風暴風半徑 $it 公里") }
        p.prob70?.let { lines.add("70% 機率半徑 $it 公里") }
        p.state?.let { lines.add(it) }
        // A label wins over the "+Nh" offset; with neither, the title has only the name and time.
        val head = p.label ?: p.hour?.let { "+${it}h" }
        val title = listOfNotNull(cyc.name.ifEmpty { cyc.nameEn }, head, formatTime(p.time)).joinToString(" ")
        return JSONObject().put("title", title).put("detail", lines.joinToString("\n")).put("stage", stage)
            .put("cyclone", cyc.id).put("wind", p.wind).also { o -> p.hour?.let { o.put("hour", it) } }
    }

    private fun modelDetail(cyc: Cyclone, model: String, time: String?, hour: Int?, wind: Double?, pres: Int?): Pair<String, String> {
        val title = listOfNotNull(labelOf(model), cyc.name.ifEmpty { cyc.nameEn }, hour?.let { "+${it}h" }).joinToString(" ")
        val lines = ArrayList<String>()
        time?.let { lines.add("時間 ${formatTime(it)}") }
        // NaN is left out, and the value is rounded to a whole number, so 33.6 shows as "34".
        wind?.takeIf { !it.isNaN() }?.let { lines.add("最大風速 ${"%.0f".format(it)} m/s") }
        pres?.takeIf { it > 0 }?.let { lines.add("中心氣壓 $it hPa") }
        return title to lines.joinToString("\n")
    }

    private fun formatTime(t: String): String {
        val digits = t.filter { it.isDigit() }
        // Keeps only the digits and reads positions 4–5, 6–7, 8–9 and 10–11 as month, day, hour
        // and minute. Strings with fewer than 12 digits are returned unchanged.
        return if (digits.length >= 12) "${digits.substring(4, 6)}/${digits.substring(6, 8)} ${digits.substring(8, 10)}:${digits.substring(10, 12)}" else t
    }

    private fun rgbToHex(rgb: String?): String? {
        val parts = rgb?.split(",")?.mapNotNull { it.trim().toIntOrNull() } ?: return null
        if (parts.size != 3) return null
        // For example, "255, 82, 82" gives "#FF5252".
        return String.format("#%02X%02X%02X", parts[0], parts[1], parts[2])
    }

    private fun pointFeature(lon: Double, lat: Double, props: JSONObject): JSONObject =
        JSONObject().put("type", "Feature").put("properties", props)
            .put("geometry", JSONObject().put("type", "Point").put("coordinates", JSONArray().put(lon).put(lat)))

    private fun lineFeature(pts: List<Pair<Double, Double>>, props: JSONObject): JSONObject {
        val coords = JSONArray()
        pts.forEach { coords.put(JSONArray().put(it.first).put(it.second)) }
        return JSONObject().put("type", "Feature").put("properties", props)
            .put("geometry", JSONObject().put("type", "LineString").put("coordinates", coords))
    }

    /** Polygon points come in JSON order, (lon, lat). */
    private fun polygonFeature(ring: List<Pair<Double, Double>>, props: JSONObject): JSONObject {
        val coords = JSONArray()
        ring.forEach { coords.put(JSONArray().put(it.first).put(it.second)) }
        // Repeats the first point when the ring is not already closed, as GeoJSON polygons
        // require.
        if (ring.isNotEmpty() && ring.first() != ring.last()) coords.put(JSONArray().put(ring.first().first).put(ring.first().second))
        return JSONObject().put("type", "Feature").put("properties", props)
            .put("geometry", JSONObject().put("type", "Polygon").put("coordinates", JSONArray().put(coords)))
    }

    private fun circleFeature(lat: Double, lon: Double, radiusKm: Double, color: String): JSONObject {
        val ring = ArrayList<Pair<Double, Double>>()
        // 111.32 km per degree of latitude. A longitude degree shrinks by cos(lat), so 100 km at
        // latitude 23.5° gives about 0.898° north–south and 0.980° east–west.
        val dLat = radiusKm / 111.32
        val dLon = radiusKm / (111.32 * cos(Math.toRadians(lat)))
        // 49 points make 48 segments; i = 48 returns to the starting angle.
        for (i in 0..48) {
            val a = 2 * Math.PI * i / 48
            ring.add(lon + dLon * cos(a) to lat + dLat * sin(a))
        }
        return polygonFeature(ring, JSONObject().put("color", color))
    }
}
