/*
 * Draws live road overlays on a MapLibre style: cameras, freeway traffic lines with road shields,
 * incident circles, service areas and message signs. Each dataset is fetched through LiveApiClient
 * on the given scope, cached in a field, turned into GeoJSON on Dispatchers.Default, and pushed
 * into a GeoJSON source whose layer setupStyleLayers creates once per style. Which features show
 * depends on boolean toggles in the "map_prefs" preferences and on a favourites-only mode, applied
 * through layer filters and visibility. attachStyle must run first; it starts loading and a
 * two-minute main-looper refresh loop, which detachStyle and stop cancel, while onStyleReloaded
 * rebuilds the layers from cached data.
 */
package com.norrator.getweatherAPP.report

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PointF
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.util.Log
import com.norrator.getweatherAPP.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.PropertyValue
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * The data caches, loading flags and style reference are plain fields without locks. They are
 * changed from coroutines launched on scope and from the main-looper refresh runnable, and only
 * the feature building moves onto Dispatchers.Default.
 */
class LiveLayerController(
    private val context: Context,
    private val scope: CoroutineScope
) {
    /**
     * Constant tables and pure helpers that read no instance state, so other classes can format
     * values without a controller.
     */
    companion object {
        /**
         * Base pixel value used in two places: findCamsAt takes half of it, times the zoom scale,
         * as the camera hit radius, and buildIconSizeStops multiplies favourite sizes by it over
         * 40.
         */
        private const val ZOOM_SCALE_BASE = 144f
        /**
         * Its keys are the only parking states the map can draw. buildSaFeature rewrites any other
         * state to "green", and setupStyleLayers registers one "sa-<key>" image and one
         * "sa-<key>_love" image for each entry, so a new key here also needs a new icon.
         */
        private val PARKING_COLORS = mapOf(
            "green" to "#22c55e",
            "yellow" to "#facc15",
            "red" to "#ef4444"
        )
        /**
         * Keyed like PARKING_COLORS; buildSaSpannable falls back to a fixed "unknown" label when
         * the parking state has no entry.
         */
        private val PARKING_LABELS = mapOf(
            "green" to "車位充足",
            "yellow" to "車位將滿",
            "red" to "車位已滿"
        )
        // (layer id, rank, min zoom)
        private val SHIELD_LAYERS = listOf(
            Triple("live-shield-1", 1, 6.5f),
            Triple("live-shield-2", 2, 9.0f),
            Triple("live-shield-3", 3, 11.0f)
        )
        /**
         * Toggle ids for message signs; their order sets the order of the status values in the
         * "st" filter built by updateCmsPoints.
         */
        private val CMS_IDS = listOf("cms_warn", "cms_tt", "cms_routine", "cms_fee")
        /**
         * Maps each sign toggle to the "st" value that cmsStatusKey writes into features. The
         * values must match cmsStatusKey's outputs and stay unique, because findCmsKeyByStatus
         * looks the key up by value.
         */
        private val CMS_STATUS_LABELS = mapOf(
            "cms_warn" to "warn",
            "cms_tt" to "tt",
            "cms_routine" to "routine",
            "cms_fee" to "fee"
        )
        /**
         * Toggle ids that are also the "cat" values of cameras; updateCamPoints filters the camera
         * layer on "cat" with the enabled ones.
         */
        private val CAM_CATEGORY_IDS = listOf("epa_aq", "freeway", "thb", "tpe_city", "yt_attractions")
        /**
         * Toggles for traffic line classes; FWY_CLASS_LABELS turns each one into the "cls" value
         * that buildFwyLines writes.
         */
        private val TRAFFIC_IDS = listOf("traffic", "traffic_thb", "traffic_tpe")
        /**
         * Toggles that count as on when no preference has been stored yet; every other id defaults
         * to off.
         */
        private val DEFAULT_TOGGLE_IDS = setOf("traffic", "evt", "sa", "freeway")
        /**
         * Maps toggle ids to the road classes returned by classifyRoadKind; toggleIdForClass reads
         * it in reverse.
         */
        private val FWY_CLASS_LABELS = mapOf(
            "traffic" to "fwy",
            "traffic_thb" to "thb",
            "traffic_tpe" to "tpe"
        )
        /**
         * Each stop is zoom to (base size, freeway/thb size). camIconSize uses it for drawing
         * (times density) and zoomScale uses it for hit testing, so changing it keeps the two
         * consistent.
         */
        private val CAM_SIZE_STOPS = listOf(
            6f to (0.13f to 0.095f),
            10f to (0.18f to 0.140f),
            14f to (0.28f to 0.240f)
        )
        /**
         * One size per zoom, used for every camera and sign icon in favourites-only mode, and
         * scaled by buildIconSizeStops for service areas.
         */
        private val FAVORITE_SIZE_STOPS = listOf(
            6f to 0.240f,
            10f to 0.330f,
            14f to 0.500f
        )
        /**
         * Vertical icon offset per zoom for service areas, shared by saIconProperties,
         * getOffsetScale and textOffsetAt.
         */
        private val SA_ICON_OFFSET_STOPS = listOf(
            7f to 22f,
            12f to 60f
        )
        /**
         * Image ids registered in each style. buildCamFeature and buildCmsFeature build icon names
         * that must appear here, including the "_love" variants used for favourites.
         */
        private val ICON_RESOURCES = mapOf(
            "live-cam-epa" to R.drawable.map_epa_cam,
            "live-cam-yt" to R.drawable.map_attraction_cam,
            "live-cam-fwy0" to R.drawable.map_highway_cam0,
            "live-cam-fwy1" to R.drawable.map_highway_cam1,
            "live-cms-tt" to R.drawable.map_cms_time,
            "live-cms-routine" to R.drawable.map_cms_normal,
            "live-cms-warn" to R.drawable.map_cms_warning,
            "live-cms-fee" to R.drawable.map_cms_fee,
            "live-cam-epa_love" to R.drawable.map_epa_cam_love,
            "live-cam-yt_love" to R.drawable.map_attraction_cam_love,
            "live-cam-fwy0_love" to R.drawable.map_highway_cam0_love,
            "live-cam-fwy1_love" to R.drawable.map_highway_cam1_love,
            "live-cms-warn_love" to R.drawable.map_cms_warning_love,
            "live-cms-tt_love" to R.drawable.map_cms_time_love,
            "live-cms-routine_love" to R.drawable.map_cms_normal_love,
            "live-cms-fee_love" to R.drawable.map_cms_fee_love
        )

        /**
         * Shared with UI code so legends use the same parking colours as the map icons.
         */
        fun getParkingColors(): Map<String, String> = PARKING_COLORS

        fun getParkingLabels(): Map<String, String> = PARKING_LABELS

        /**
         * An explicit kind wins only when it is "fwy", "thb" or "tpe". Otherwise an id starting
         * with "L_" gives "tpe", a name starting with 台 gives "thb", and anything else gives
         * "fwy". For example, kind null with id "L_12" gives "tpe", and an empty kind falls
         * through to the id and name checks.
         */
        fun classifyRoadKind(kind: String?, id: String, name: String?): String {
            if (kind != null && (kind == "fwy" || kind == "thb" || kind == "tpe")) return kind
            return when {
                id.startsWith("L_") -> "tpe"
                name != null && name.startsWith("台") -> "thb"
                else -> "fwy"
            }
        }

        /**
         * "cams" is stored as JSON text, which is how buildSaFeature writes it. A missing key
         * parses as "[]", and malformed text yields an empty array instead of an exception.
         */
        fun parseCams(obj: JSONObject): JSONArray {
            return try {
                JSONArray(obj.optString("cams", "[]"))
            } catch (e: Exception) {
                JSONArray()
            }
        }

        /**
         * optDouble returns NaN for a missing or non-numeric key, so the NaN checks drop absent
         * readings. Parts end with an ideographic space that trim removes. For example,
         * {"temp":21.5} alone gives "21.5°C", and an object with none of the four keys gives null.
         */
        fun buildWeatherLine(weather: JSONObject?): String? {
            if (weather == null) return null
            val parts = StringBuilder()
            val station = weather.optString("station").takeIf { it.isNotEmpty() }
            if (station != null) parts.append("附近測站（$station）　")
            val condition = weather.optString("weather").takeIf { it.isNotEmpty() }
            if (condition != null) parts.append("$condition　")
            val temp = weather.optDouble("temp")
            if (!temp.isNaN()) parts.append("$temp°C　")
            val rain = weather.optDouble("rain")
            if (!rain.isNaN()) parts.append("雨量 ${rain}mm")
            val line = parts.trim().toString()
            return if (line.isEmpty()) null else line
        }

        /**
         * Builds the service-area summary: a coloured square and parking label, the space count
         * when positive, facilities joined on one line, then an optional weather line and message,
         * each on its own line.
         */
        fun buildSaSpannable(obj: JSONObject): CharSequence {
            val parking = obj.optString("parking")
            val parts = SpannableStringBuilder()
            val color = getParkingColors()[parking] ?: "#94a3b8"
            // EXCLUSIVE_EXCLUSIVE keeps the colour on the square only, so text appended afterwards
            // is not coloured.
            parts.append("■ ", ForegroundColorSpan(Color.parseColor(color)), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            parts.append(getParkingLabels()[parking] ?: "停車狀況未知")
            if (obj.optInt("spaces") > 0) parts.append("　共 ${obj.optInt("spaces")} 位")
            val facilities = mutableListOf<String>()
            if (obj.optBoolean("wc")) facilities.add("廁所")
            if (obj.optBoolean("rest")) facilities.add("休息")
            if (obj.optBoolean("dine")) facilities.add("餐飲")
            // The brand is added in full-width brackets only when the string is non-empty.
            if (obj.optBoolean("gas")) {
                val gasBrand = obj.optString("gasBrand").takeIf { it.isNotEmpty() }
                val label = "加油" + (gasBrand?.let { "（$it）" } ?: "")
                facilities.add(label)
            }
            // Only a positive charger count is listed; zero or a missing key adds nothing.
            if (obj.optInt("charging") > 0) facilities.add("充電 ${obj.optInt("charging")} 站")
            if (obj.optBoolean("pray")) facilities.add("祈禱室")
            if (facilities.isNotEmpty()) parts.append("\n" + facilities.joinToString("・"))
            buildWeatherLine(obj.optJSONObject("wx"))?.let { parts.append("\n$it") }
            obj.optString("msg").takeIf { it.isNotEmpty() }?.let { parts.append("\n$it") }
            return parts
        }

        /**
         * Gives names such as "live-cms-tt" that match ICON_RESOURCES; buildCmsFeature may append
         * "_love".
         */
        fun cmsIconName(tt: Boolean, routine: Boolean, fee: Boolean): String =
            "live-cms-" + cmsStatusKey(tt, routine, fee)

        /**
         * Priority order is tt, then routine, then fee, with "warn" when none is set. For example,
         * routine and fee both true gives "routine".
         */
        fun cmsStatusKey(tt: Boolean, routine: Boolean, fee: Boolean): String = when {
            tt -> "tt"
            routine -> "routine"
            fee -> "fee"
            else -> "warn"
        }

        /**
         * Green when any of the three flags is set, amber only for the warning case that
         * cmsStatusKey maps to "warn".
         */
        fun cmsIconColor(tt: Boolean, routine: Boolean, fee: Boolean): String =
            if (tt || routine || fee) "#4ade80" else "#f59e0b"

        /**
         * Uses the same priority as cmsStatusKey, so the text always matches the icon chosen for
         * the same flags.
         */
        fun cmsStatusText(tt: Boolean, routine: Boolean, fee: Boolean): String = when {
            tt -> "旅行時間"
            routine -> "交通安全宣導"
            fee -> "費率相關"
            else -> "事件及公告"
        }

        // Linear interpolation between zoom stops, clamped at both ends
        private fun interpolateStops(stops: List<Pair<Float, Float>>, zoom: Float): Float {
            // Stops must be non-empty, because first() throws on an empty list, and sorted by
            // ascending zoom. Example: FAVORITE_SIZE_STOPS at zoom 8 gives 0.24 + 0.09 × 2/4 = 0.285.
            if (zoom <= stops.first().first) return stops.first().second
            // Walks consecutive stop pairs and interpolates inside the first pair whose end zoom
            // reaches the requested zoom.
            for (index in 1 until stops.size) {
                val (startZoom, startValue) = stops[index - 1]
                val (endZoom, endValue) = stops[index]
                if (zoom <= endZoom) {
                    return startValue + (endValue - startValue) * (zoom - startZoom) / (endZoom - startZoom)
                }
            }
            return stops.last().second
        }

        /**
         * Favourites-only mode uses FAVORITE_SIZE_STOPS for every camera. Otherwise the freeway/thb size
         * (the second value) or the base size (the first value) is interpolated. Example: a
         * freeway camera at zoom 12 gives 0.14 + 0.10 × 2/4 = 0.19.
         */
        fun zoomScale(zoom: Double, isFreewayOrThb: Boolean, favoritesOnly: Boolean): Float {
            val z = zoom.toFloat()
            if (favoritesOnly) {
                return interpolateStops(FAVORITE_SIZE_STOPS, z)
            }
            // Reduces each stop to the single size for this camera kind so interpolateStops can
            // work on plain pairs.
            val stops = CAM_SIZE_STOPS.map { (stopZoom, sizes) ->
                stopZoom to (if (isFreewayOrThb) sizes.second else sizes.first)
            }
            return interpolateStops(stops, z)
        }

        /**
         * The product of the service-area offset and icon size at this zoom, matching how the
         * renderer multiplies icon-offset by icon-size. For example, without favourites at zoom 12
         * it is 60 × 0.8 = 48, and with favourites at zoom 10 it is 44.8 × 1.188 ≈ 53.2.
         */
        fun getOffsetScale(zoom: Double, favoritesOnly: Boolean): Float {
            val z = zoom.toFloat()
            return interpolateStops(SA_ICON_OFFSET_STOPS, z) * interpolateStops(buildIconSizeStops(favoritesOnly), z)
        }

        /**
         * Favourite sizes are multiplied by 144/40 = 3.6, so 0.24 at zoom 6 becomes 0.864.
         * Otherwise the size runs from 0.5 to 0.8 between zoom 7 and 12. Neither table is scaled
         * by density, unlike the camera and sign sizes.
         */
        private fun buildIconSizeStops(favoritesOnly: Boolean): List<Pair<Float, Float>> {
            return if (favoritesOnly) {
                FAVORITE_SIZE_STOPS.map { it.first to it.second * ZOOM_SCALE_BASE / 40f }
            } else {
                listOf(7f to 0.5f, 12f to 0.8f)
            }
        }

        /**
         * Inverts CMS_STATUS_LABELS, so "tt" gives "cms_tt". first throws NoSuchElementException
         * when the status matches no value.
         */
        fun findCmsKeyByStatus(st: String): String {
            return CMS_STATUS_LABELS.entries.first { it.value == st }.key
        }

        /**
         * Each event is re-parsed from its text, so adding the "c" colour does not change the
         * cached event object. Coordinates follow GeoJSON order, longitude then latitude, and a
         * missing value becomes NaN through optDouble.
         */
        private fun buildEventFeatures(events: List<JSONObject>): String {
            val features = JSONArray()
            for (event in events) {
                features.put(
                    JSONObject()
                        .put("type", "Feature")
                        .put("properties", JSONObject(event.toString()).put("c", WeatherLabels.incidentColor(event.optString("title"))))
                        .put(
                            "geometry",
                            JSONObject().put("type", "Point")
                                .put("coordinates", JSONArray().put(event.optDouble("lon")).put(event.optDouble("lat")))
                        )
                )
            }
            // Returned as text because the apply* methods hand it straight to
            // GeoJsonSource.setGeoJson.
            return JSONObject().put("type", "FeatureCollection").put("features", features).toString()
        }
    }

    /**
     * Passed as extra coroutine context to every apply* launch.
     */
    private val exceptionHandler = RenderErrorHandler()
    /**
     * Triples of shield image id, road kind and road name from buildShieldPoints;
     * updateShieldSource registers one image for each.
     */
    private var shieldSpecs: List<Triple<String, String, String>> = emptyList()
    /**
     * Shield bitmaps keyed by image id. They outlive a style, so after a reload the images are
     * registered again without being rendered again.
     */
    private val iconCache = HashMap<String, Bitmap>()
    /**
     * Toggle states are stored here under "live_toggle_<id>".
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("map_prefs", Context.MODE_PRIVATE)
    /**
     * Posts refreshRunnable on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Null while detached; every method that touches the map reads it first and returns early when
     * it is null.
     */
    private var style: Style? = null
    private var camsData: LiveCameraData? = null
    private var fwyData: FreewayLive? = null
    private var cmsData: FreewayCms? = null
    /**
     * Road geometry; its "linkVersion" is compared with the live data's version to decide when to
     * fetch it again.
     */
    private var shapeJson: JSONObject? = null
    /**
     * Cached shield points, rebuilt in applyFwy only when shieldVersion differs from the shape's
     * linkVersion.
     */
    private var shieldGeoJson: String? = null
    private var shieldVersion: String? = null
    /**
     * Snapshot used only by refreshFavorites to detect changes. Feature builders and filters query
     * FavoritesStore directly.
     */
    private var favoriteIds = setOf<String>()
    /**
     * True from attachStyle until detachStyle or stop. It gates the refresh loop, the work done on
     * style reload, and whether updateLayerVisibility shows anything.
     */
    private var attached = false
    /**
     * Set at the end of setupStyleLayers and cleared by onStyleReloaded, so most repeat setup
     * calls return at once.
     */
    private var styleSetUp = false

    // Loading states
    private var camsLoading = false
    /**
     * Each per-dataset flag makes a second load call return while the first fetch is still
     * running.
     */
    private var fwyLoading = false
    private var cmsLoading = false
    private var shapeLoading = false
    /**
     * Number of loads in flight; onLoadingChanged reports whether it is above zero.
     */
    private var loadCount = 0
    /**
     * Time of the last successful camera fetch, used for the five-minute reuse window in loadCams.
     */
    private var camsFetchedAt = 0L

    // Search
    @Volatile
    private var searchIndex = emptyList<LiveSearchSheet.SearchEntry>()
    /**
     * Together with searchPending, allows at most one index build running and one queued.
     */
    private var searchRebuilding = false
    private var searchPending = false

    // Filters
    private var favoritesOnly = false

    // Callbacks
    var onLoadingChanged: ((Boolean) -> Unit)? = null
    /**
     * Called when a camera, sign or freeway fetch fails, but not when the shape fetch in
     * ensureSearchData fails.
     */
    var onError: (() -> Unit)? = null
    /**
     * Receives the camera and freeway "updated" values, either of which is null until that dataset
     * has loaded.
     */
    var onReady: ((String?, String?) -> Unit)? = null
    /**
     * Receives one of "cam", "cms", "fwy", "sa", "shape" or "search", naming the dataset that just
     * changed.
     */
    var onDataChanged: ((String) -> Unit)? = null

    /**
     * The layers must exist before styles and visibility are applied. loadCams(false) reuses
     * cameras fetched less than five minutes ago, and scheduleRefresh loads freeway and sign data
     * when their toggles are on. onReady fires at once with whatever is already cached, which may
     * be null.
     */
    fun attachStyle(mapStyle: Style) {
        style = mapStyle
        attached = true
        favoriteIds = FavoritesStore.getFavorites(context)
        setupStyleLayers(mapStyle)
        refreshLayerStyles()
        updateLayerVisibility()
        loadCams(false)
        scheduleRefresh()
        onReady?.invoke(camsData?.updated, fwyData?.updated)
    }

    /**
     * Stops the refresh loop and drops the style but keeps the cached data. Loads already running
     * still finish, and their apply* calls skip the map because style is null.
     */
    fun detachStyle() {
        attached = false
        handler.removeCallbacks(refreshRunnable)
        style = null
    }

    /**
     * A new style has none of the live images, sources or layers, so the flag is cleared to force
     * a full setup. Cached data is then pushed again: applyEvents and applySa return by themselves
     * when no freeway data exists. The direct updateShieldSource call restores shields from cached
     * points without waiting for applyFwy.
     */
    fun onStyleReloaded(mapStyle: Style) {
        style = mapStyle
        styleSetUp = false
        if (attached) {
            setupStyleLayers(mapStyle)
            updateLayerVisibility()
            if (camsData != null) applyCams()
            if (shapeJson != null) applyFwy()
            applyEvents()
            applySa()
            if (cmsData != null) applyCms()
            updateShieldSource()
            refreshLayerStyles()
            updateFavoriteSaLayer()
            if (favoritesOnly) {
                updateCamPoints()
                updateCmsPoints()
            }
        }
    }

    /**
     * The forced camera load skips the five-minute reuse window; freeway and sign data load only
     * when some layer needs them.
     */
    fun refresh() {
        loadCams(true)
        if (isAnyFwyLayerEnabled()) loadFwy()
        if (hasAnyCmsEnabled()) loadCms()
    }

    /**
     * Unlike detachStyle, it keeps the style and hides every live layer. The load counter is
     * zeroed at once; loads still running decrement it in their finally blocks, and the clamp in
     * adjustLoadingCount keeps it at zero.
     */
    fun stop() {
        attached = false
        handler.removeCallbacks(refreshRunnable)
        loadCount = 0
        onLoadingChanged?.invoke(false)
        setLayersVisibility(false)
    }

    /**
     * When signs are cached, listeners get "cms" at once instead of waiting for a fetch. The
     * search rebuild uses the data present now; a fetch started here rebuilds it again through
     * applyCms.
     */
    fun ensureCmsData() {
        if (cmsData == null) {
            loadCms()
        } else {
            onDataChanged?.invoke("cms")
        }
        rebuildSearchIndex()
    }

    /**
     * Service areas come with the freeway data, so a missing dataset triggers loadFwy, which
     * always applies service areas on success.
     */
    fun ensureSaData() {
        if (fwyData == null) {
            loadFwy()
        } else {
            onDataChanged?.invoke("sa")
        }
        rebuildSearchIndex()
    }

    /**
     * Starts every missing load. The shape is fetched here with a null version, separately from
     * loadFwy, which fetches it only when a traffic toggle is on. shapeLoading blocks a second
     * shape fetch from this method, and the inner null check skips the fetch if loadFwy has filled
     * shapeJson in the meantime.
     */
    fun ensureSearchData() {
        if (camsData == null) loadCams(false)
        if (cmsData == null) loadCms()
        if (fwyData == null) loadFwy()
        if (shapeJson == null && !shapeLoading) {
            shapeLoading = true
            scope.launch {
                try {
                    if (shapeJson == null) {
                        shapeJson = LiveApiClient.fetchFreewayShape(context, null)
                    }
                    onDataChanged?.invoke("shape")
                    rebuildSearchIndex()
                } catch (exception: Exception) {
                    Log.w("LiveLayer", "shape 載入失敗", exception)
                } finally {
                    shapeLoading = false
                }
            }
        }
    }

    /**
     * Within 300,000 ms (five minutes) of the last fetch, an unforced call only reapplies the
     * cached cameras. That still refreshes the source and the search index.
     */
    private fun loadCams(force: Boolean) {
        if (camsLoading) return
        if (!force && camsData != null && System.currentTimeMillis() - camsFetchedAt < 300_000L) {
            applyCams()
            return
        }
        camsLoading = true
        // The counter rises before launch and falls in finally, so success and failure both leave
        // it balanced.
        adjustLoadingCount(1)
        scope.launch {
            try {
                camsData = LiveApiClient.fetchCameras()
                camsFetchedAt = System.currentTimeMillis()
                applyCams()
                onReady?.invoke(camsData?.updated, fwyData?.updated)
            } catch (exception: Exception) {
                Log.w("LiveLayer", "cameras 載入失敗", exception)
                onError?.invoke()
            } finally {
                camsLoading = false
                adjustLoadingCount(-1)
            }
        }
    }

    /**
     * There is no freshness window here: each call made while no sign fetch is running fetches
     * again.
     */
    private fun loadCms() {
        if (cmsLoading) return
        cmsLoading = true
        adjustLoadingCount(1)
        scope.launch {
            try {
                cmsData = LiveApiClient.fetchFreewayCms()
                applyCms()
            } catch (exception: Exception) {
                Log.w("LiveLayer", "cms 載入失敗", exception)
                onError?.invoke()
            } finally {
                cmsLoading = false
                adjustLoadingCount(-1)
            }
        }
    }

    /**
     * Events and service areas are applied on every successful fetch. Line work happens only when
     * a traffic toggle is on; otherwise listeners just get "fwy".
     */
    private fun loadFwy() {
        if (fwyLoading) return
        fwyLoading = true
        adjustLoadingCount(1)
        scope.launch {
            try {
                val live = LiveApiClient.fetchFreewayLive()
                fwyData = live
                if (!hasAnyTrafficEnabled()) {
                    onDataChanged?.invoke("fwy")
                } else {
                    val shape = shapeJson
                    // The shape is fetched again when missing or when its version differs; for
                    // example, a cached "a" against a live "b" triggers a fetch. An empty live
                    // version is passed as null.
                    if (shape == null || shape.optString("linkVersion") != live.linkVersion) {
                        shapeJson = LiveApiClient.fetchFreewayShape(context, live.linkVersion.takeIf { it.isNotEmpty() })
                        onDataChanged?.invoke("shape")
                        rebuildSearchIndex()
                    }
                    applyFwy()
                }
                applyEvents()
                applySa()
                onReady?.invoke(camsData?.updated, live.updated)
            } catch (exception: Exception) {
                Log.w("LiveLayer", "freeway 載入失敗", exception)
                onError?.invoke()
            } finally {
                fwyLoading = false
                adjustLoadingCount(-1)
            }
        }
    }

    private fun rebuildSearchIndex() {
        if (searchRebuilding) {
            searchPending = true
            return
        }
        searchRebuilding = true
        scope.launch {
            try {
                searchIndex = withContext(Dispatchers.Default) { SearchIndex.buildItems(this@LiveLayerController) }
                onDataChanged?.invoke("search")
            } catch (e: Throwable) {
                Log.w("LiveLayer", "搜尋索引建構失敗", e)
            } finally {
                searchRebuilding = false
                if (searchPending) {
                    searchPending = false
                    rebuildSearchIndex()
                }
            }
        }
    }

    /**
     * Switches the camera, sign and service-area filters between favourite ids and toggles, swaps
     * in favourite icon sizes, and forces those three layers visible. Signs are loaded because
     * favourite signs need data even when every sign toggle is off.
     */
    fun setFavoritesOnlyMode(favoritesOnly: Boolean) {
        this.favoritesOnly = favoritesOnly
        updateCamPoints()
        updateCmsPoints()
        updateFavoriteSaLayer()
        refreshLayerStyles()
        updateLayerVisibility()
        if (favoritesOnly && cmsData == null) loadCms()
    }

    /**
     * The preference is written first so that the isLayerEnabled calls below see the new value.
     * Camera categories only need a new filter. Traffic, sign, event and service-area toggles also
     * restart the refresh timer.
     */
    fun setLayerToggle(id: String, enabled: Boolean) {
        prefs.edit().putBoolean("live_toggle_$id", enabled).apply()
        if (id !in TRAFFIC_IDS && id !in CMS_IDS && id != "evt" && id != "sa") {
            if (attached) updateCamPoints()
        } else {
            handler.removeCallbacks(refreshRunnable)
            if (enabled && attached) {
                // Sign toggles load sign data; traffic, event and service-area toggles all come
                // from loadFwy.
                if (id in CMS_IDS) {
                    loadCms()
                } else {
                    loadFwy()
                }
                handler.postDelayed(refreshRunnable, 120_000L)
            } else if (attached && (isAnyFwyLayerEnabled() || hasAnyCmsEnabled())) {
                handler.postDelayed(refreshRunnable, 120_000L)
            }
            // Traffic toggles change both the line class filter and the shield kind filter.
            if (id in TRAFFIC_IDS) {
                updateFwyLines()
                updateFwyFilters()
            }
            if (id in CMS_IDS) updateCmsPoints()
        }
        updateLayerVisibility()
    }

    /**
     * Returns early when the stored set is unchanged. The re-apply calls rebuild features, so
     * icons switch to or from their "_love" variants. applySa returns by itself when no freeway
     * data is cached.
     */
    fun refreshFavorites() {
        val favorites = FavoritesStore.getFavorites(context)
        if (favorites == favoriteIds) return
        favoriteIds = favorites
        if (camsData != null) applyCams()
        if (cmsData != null) applyCms()
        applySa()
        if (favoritesOnly) {
            updateCamPoints()
            updateCmsPoints()
            updateFavoriteSaLayer()
        }
    }

    fun getFavoritesOnlyMode(): Boolean = favoritesOnly
    fun getSearchIndexList(): List<LiveSearchSheet.SearchEntry> = searchIndex

    /**
     * Each getter returns empty, or null for features, until its dataset has loaded.
     */
    fun getCams(): List<LiveCamera> = camsData?.cams ?: emptyList()
    fun getCmsList(): List<JSONObject> = cmsData?.items ?: emptyList()
    fun getFwyAreas(): List<JSONObject> = fwyData?.areas ?: emptyList()
    fun getFwyFeatures(): JSONArray? = shapeJson?.optJSONArray("features")

    /**
     * A match on code beats a match on id. For example, if the key equals one camera's code and
     * another camera's id, the first camera is returned.
     */
    fun findCam(key: String): LiveCamera? {
        val cams = camsData?.cams ?: return null
        return cams.firstOrNull { it.code == key } ?: cams.firstOrNull { it.id == key }
    }

    /**
     * Same precedence as findCam: "code" is searched across all signs before "id".
     */
    fun findCms(key: String): JSONObject? {
        val items = cmsData?.items ?: return null
        return items.firstOrNull { it.optString("code") == key } ?: items.firstOrNull { it.optString("id") == key }
    }

    fun findServiceArea(id: String): JSONObject? {
        return fwyData?.areas?.firstOrNull { it.optString("id") == id }
    }

    fun findSegment(id: String): FreewaySection? {
        return fwyData?.sections?.firstOrNull { it.id == id }
    }

    // The road feature of the loaded shape with this id, or null while the shape is not loaded
    fun findFwyRoute(id: String?): JSONObject? {
        // Every feature is converted before the search. optString never returns null, so a null id
        // matches only a feature without a properties object.
        val features = getFwyFeatures() ?: return null
        return (0 until features.length()).map { features.getJSONObject(it) }
            .firstOrNull { it.optJSONObject("properties")?.optString("id") == id }
    }

    /**
     * Inverts FWY_CLASS_LABELS, so "thb" gives "traffic_thb"; an unknown class throws
     * NoSuchElementException.
     */
    fun toggleIdForClass(cls: String): String {
        return FWY_CLASS_LABELS.entries.first { it.value == cls }.key
    }

    /**
     * Hit-tests visible cameras around a screen point. Each candidate's screen position is shifted
     * by the same ±70 icon offset the map draws, and it counts as hit within the larger of radius
     * and half the icon plus 6 dp. Results come nearest first, as feature property objects.
     */
    fun findCamsAt(map: MapLibreMap, screen: PointF, radius: Float): List<JSONObject> {
        val data = camsData ?: return emptyList()
        val enabledCats = CAM_CATEGORY_IDS.filter { isLayerEnabled(it) }.toSet()
        // Reads stored favourites fresh rather than the favoriteIds snapshot, matching the filter
        // that updateCamPoints sets.
        val favorites = if (favoritesOnly) FavoritesStore.getFavorites(context) else emptySet()
        val bounds = map.projection.visibleRegion.latLngBounds
        val projection = map.projection
        val zoom = map.cameraPosition.zoom
        val density = context.resources.displayMetrics.density
        return data.cams.asSequence()
            .filter {
                (if (favoritesOnly) favorites.contains(it.id) else enabledCats.contains(it.cat)) &&
                    bounds.contains(LatLng(it.lat, it.lng))
            }
            .mapNotNull { cam ->
                val scale = zoomScale(zoom, isFreewayOrThb(cam), favoritesOnly) * density
                val point = projection.toScreenLocation(LatLng(cam.lat, cam.lng))
                val distance = hypot(
                    (point.x + directionOffset(cam) * 70f * scale - screen.x).toDouble(),
                    (point.y - screen.y).toDouble()
                )
                // Example: a freeway camera at zoom 12 with density 2 has scale 0.19 × 2 = 0.38,
                // an x shift of ±26.6 px, and a hit limit of max(radius, 27.36 + 12) = 39.36 px
                // when radius is 30.
                if (distance <= max(radius, ZOOM_SCALE_BASE * scale / 2 + 6 * density)) distance to cam else null
            }
            .sortedWith(PairDoubleComparator())
            .map { buildCamFeature(it.second) }
            .toList()
    }

    /**
     * The clamp keeps late finally blocks from making the count negative after stop has reset it.
     * The callback fires on every change, even when the boolean result stays the same.
     */
    private fun adjustLoadingCount(delta: Int) {
        loadCount = (loadCount + delta).coerceAtLeast(0)
        onLoadingChanged?.invoke(loadCount > 0)
    }

    /**
     * Reposts itself every 120,000 ms while attached and while freeway-backed or sign layers are
     * on. Returning without posting ends the loop until scheduleRefresh or setLayerToggle posts it
     * again. Cameras are not refreshed here.
     */
    private val refreshRunnable = object : Runnable {
        override fun run() {
            if (!attached) return
            val refreshTraffic = isAnyFwyLayerEnabled()
            val refreshCms = hasAnyCmsEnabled()
            if (!refreshTraffic && !refreshCms) return
            if (refreshTraffic) loadFwy()
            if (refreshCms) loadCms()
            handler.postDelayed(this, 120_000L)
        }
    }

    /**
     * Camera and sign icons switch between their own size expressions and one shared,
     * density-scaled favourite expression. Service-area size and offsets are rebuilt for the
     * current mode.
     */
    private fun refreshLayerStyles() {
        val density = context.resources.displayMetrics.density
        val favoriteSize = Expression.interpolate(
            Expression.linear(), Expression.zoom(),
            *FAVORITE_SIZE_STOPS.map { (zoom, size) -> Expression.stop(zoom, size * density) }.toTypedArray()
        )
        style?.getLayer("live-cam-pts")?.setProperties(
            PropertyFactory.iconSize(if (favoritesOnly) favoriteSize else camIconSize())
        )
        style?.getLayer("live-cms-pts")?.setProperties(
            PropertyFactory.iconSize(if (!favoritesOnly) cmsIconSize() else favoriteSize)
        )
        style?.getLayer("live-sa")?.setProperties(*saIconProperties(favoritesOnly))
    }

    /**
     * The full list of live layers that stop hides; a new layer id must be added here too.
     */
    private fun setLayersVisibility(visible: Boolean) {
        val layerIds = listOf("live-cam-pts", "live-fwy-line", "live-evt-pts", "live-sa", "live-cms-pts", "live-tpe-name") +
            SHIELD_LAYERS.map { it.first }
        for (layerId in layerIds) {
            setLayerVisibility(layerId, visible)
        }
    }

    /**
     * Every image, source and layer is added only when the style lacks it, so repeated calls never
     * add anything twice. All layers start hidden and go above the "post-pin" layer. The closing
     * update calls apply the current toggle filters to the new layers.
     */
    private fun setupStyleLayers(mapStyle: Style) {
        // styleSetUp marks a style as already set up. Every apply* call runs this, so after the
        // first pass it returns early. onStyleReloaded clears the flag so that a new style gets
        // its images, sources and layers again.
        if (styleSetUp && mapStyle.getSource("live-cam-src") != null) return
        // inScaled = false decodes drawables at their file size; density is applied later through
        // the icon-size expressions.
        ICON_RESOURCES.forEach { (id, resource) ->
            if (mapStyle.getImage(id) == null) {
                val options = BitmapFactory.Options().apply { inScaled = false }
                mapStyle.addImage(id, BitmapFactory.decodeResource(context.resources, resource, options))
            }
        }
        // Sources start as empty collections so layers can reference them before any data arrives.
        if (mapStyle.getSource("live-fwy-src") == null) mapStyle.addSource(GeoJsonSource("live-fwy-src").apply { setGeoJson("""{"type":"FeatureCollection","features":[]}""") })
        if (mapStyle.getSource("live-shield-src") == null) mapStyle.addSource(GeoJsonSource("live-shield-src").apply { setGeoJson("""{"type":"FeatureCollection","features":[]}""") })
        if (mapStyle.getSource("live-evt-src") == null) mapStyle.addSource(GeoJsonSource("live-evt-src").apply { setGeoJson("""{"type":"FeatureCollection","features":[]}""") })
        if (mapStyle.getSource("live-cms-src") == null) mapStyle.addSource(GeoJsonSource("live-cms-src").apply { setGeoJson("""{"type":"FeatureCollection","features":[]}""") })
        if (mapStyle.getSource("live-cam-src") == null) mapStyle.addSource(GeoJsonSource("live-cam-src").apply { setGeoJson("""{"type":"FeatureCollection","features":[]}""") })
        if (mapStyle.getLayer("live-fwy-line") == null) {
            // Matches the "lv" string set by buildFwyLines: "1" to "5" and "-1" use TrafficLevels
            // colours, and "" (no live segment) or any other value falls back to slate.
            val lineColor = Expression.match(
                Expression.get("lv"),
                Expression.color(Color.parseColor("#64748b")),
                Expression.stop("1", Expression.color(Color.parseColor(TrafficLevels.levelColor(1)))),
                Expression.stop("2", Expression.color(Color.parseColor(TrafficLevels.levelColor(2)))),
                Expression.stop("3", Expression.color(Color.parseColor(TrafficLevels.levelColor(3)))),
                Expression.stop("4", Expression.color(Color.parseColor(TrafficLevels.levelColor(4)))),
                Expression.stop("5", Expression.color(Color.parseColor(TrafficLevels.levelColor(5)))),
                Expression.stop("-1", Expression.color(Color.parseColor(TrafficLevels.levelColor(-1))))
            )
            // Each offset is multiplied by elevationFactor, so at zoom 12 an elevated segment
            // shifts 12 px and others shift 4 px.
            val offsetStops = listOf(6 to 1f, 9 to 2.5f, 12 to 4f, 15 to 6f).map { (zoom, offset) ->
                Expression.stop(zoom, Expression.product(elevationFactor(), Expression.literal(offset)))
            }
            mapStyle.addLayerAbove(
                LineLayer("live-fwy-line", "live-fwy-src").withProperties(
                    PropertyFactory.lineCap("round"),
                    PropertyFactory.lineJoin("round"),
                    PropertyFactory.lineColor(lineColor),
                    PropertyFactory.lineWidth(
                        Expression.interpolate(
                            Expression.linear(), Expression.zoom(),
                            Expression.stop(6, 2f), Expression.stop(9, 3.5f),
                            Expression.stop(12, 6f), Expression.stop(15, 9f)
                        )
                    ),
                    PropertyFactory.lineOffset(
                        Expression.interpolate(Expression.linear(), Expression.zoom(), *offsetStops.toTypedArray())
                    ),
                    PropertyFactory.lineOpacity(0.9f),
                    PropertyFactory.visibility("none")
                ),
                "post-pin"
            )
        }
        // Only the first shield layer id is checked, since all three are always added together.
        if (mapStyle.getLayer(SHIELD_LAYERS[0].first) == null) {
            for ((id, rank, minZoom) in SHIELD_LAYERS) {
                mapStyle.addLayerAbove(buildShieldLayer(id, rank, minZoom), "post-pin")
            }
        }
        if (mapStyle.getSource("live-sa-src") == null) mapStyle.addSource(GeoJsonSource("live-sa-src").apply { setGeoJson("""{"type":"FeatureCollection","features":[]}""") })
        // Both icon variants are drawn for each parking colour, so buildSaFeature can name
        // "sa-<parking>" or "sa-<parking>_love".
        if (mapStyle.getLayer("live-sa") == null) {
            val density = context.resources.displayMetrics.density
            PARKING_COLORS.forEach { (key, color) ->
                val colorInt = Color.parseColor(color)
                if (mapStyle.getImage("sa-$key") == null) mapStyle.addImage("sa-$key", RoadIconRenderer.createLogoBitmap(colorInt, density))
                if (mapStyle.getImage("sa-${key}_love") == null) mapStyle.addImage("sa-${key}_love", RoadIconRenderer.createLogoBitmap(colorInt, density, true))
            }
            val layer = SymbolLayer("live-sa", "live-sa-src").withProperties(
                PropertyFactory.iconImage(Expression.get("icon")),
                *saIconProperties(favoritesOnly),
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconIgnorePlacement(true),
                PropertyFactory.textField(Expression.get("name")),
                PropertyFactory.textSize(
                    Expression.interpolate(
                        Expression.linear(), Expression.zoom(),
                        Expression.stop(8, 0f), Expression.stop(9.5, 13f), Expression.stop(12, 15f)
                    )
                ),
                PropertyFactory.textAnchor("top"),
                PropertyFactory.textFont(arrayOf("Noto Sans Regular")),
                PropertyFactory.textAllowOverlap(true),
                PropertyFactory.textIgnorePlacement(true),
                PropertyFactory.textColor(Color.parseColor("#e5eaf0")),
                PropertyFactory.textHaloColor(Color.argb(217, 12, 15, 20)),
                PropertyFactory.textHaloWidth(1.4f),
                PropertyFactory.visibility("none")
            )
            // Text size is 0 at zoom 8, so labels only become readable above that, while the icons
            // appear from zoom 6.
            layer.setMinZoom(6f)
            mapStyle.addLayerAbove(layer, "post-pin")
        }
        // Writes road names along lines from the traffic source, only for "tpe" features that have
        // a "road" property, from zoom 11.
        if (mapStyle.getLayer("live-tpe-name") == null) {
            val layer = SymbolLayer("live-tpe-name", "live-fwy-src").withProperties(
                PropertyFactory.symbolPlacement("line"),
                PropertyFactory.symbolSpacing(600f),
                PropertyFactory.textField(Expression.get("road")),
                PropertyFactory.textSize(
                    Expression.interpolate(
                        Expression.linear(), Expression.zoom(),
                        Expression.stop(11, 10.5f), Expression.stop(14, 13f)
                    )
                ),
                PropertyFactory.textFont(arrayOf("Noto Sans Regular")),
                PropertyFactory.textMaxAngle(40f),
                PropertyFactory.textColor(Color.parseColor("#e5eaf0")),
                PropertyFactory.textHaloColor(Color.argb(217, 12, 15, 20)),
                PropertyFactory.textHaloWidth(1.6f),
                PropertyFactory.visibility("none")
            ).withFilter(
                Expression.all(
                    Expression.eq(Expression.get("cls"), Expression.literal("tpe")),
                    Expression.has("road")
                )
            )
            layer.setMinZoom(11f)
            mapStyle.addLayerAbove(layer, "post-pin")
        }
        // Each circle is coloured by the "c" string that buildEventFeatures adds.
        if (mapStyle.getLayer("live-evt-pts") == null) {
            mapStyle.addLayerAbove(
                CircleLayer("live-evt-pts", "live-evt-src").withProperties(
                    PropertyFactory.circleColor(Expression.toColor(Expression.get("c"))),
                    PropertyFactory.circleRadius(
                        Expression.interpolate(
                            Expression.linear(), Expression.zoom(),
                            Expression.stop(6, 4.5f), Expression.stop(10, 8f)
                        )
                    ),
                    PropertyFactory.circleStrokeColor(Color.WHITE),
                    PropertyFactory.circleStrokeWidth(1.5f),
                    PropertyFactory.circleOpacity(0.95f),
                    PropertyFactory.visibility("none")
                ),
                "post-pin"
            )
        }
        // The "dx" property is the string "1", "-1" or "0" from buildCamFeature; the match shifts
        // the icon sideways for the first two. Overlapping icons are hidden below zoom 12 and
        // allowed from zoom 12.
        if (mapStyle.getLayer("live-cam-pts") == null) {
            val density = context.resources.displayMetrics.density
            mapStyle.addLayerAbove(
                SymbolLayer("live-cam-pts", "live-cam-src").withProperties(
                    PropertyFactory.iconImage(Expression.get("icon")),
                    PropertyFactory.iconSize(camIconSize()),
                    PropertyFactory.iconOffset(
                        Expression.match(
                            Expression.get("dx"),
                            camOffset(density, 0f),
                            Expression.stop("1", camOffset(density, 70f)),
                            Expression.stop("-1", camOffset(density, -70f))
                        )
                    ),
                    PropertyFactory.iconAllowOverlap(
                        Expression.step(Expression.zoom(), Expression.literal(false), Expression.stop(12, Expression.literal(true)))
                    ),
                    PropertyFactory.iconOpacity(1f),
                    PropertyFactory.visibility("none")
                ),
                "post-pin"
            )
        }
        // Sign icons are lifted by 60/density and never overlap each other.
        if (mapStyle.getLayer("live-cms-pts") == null) {
            val density = context.resources.displayMetrics.density
            mapStyle.addLayerAbove(
                SymbolLayer("live-cms-pts", "live-cms-src").withProperties(
                    PropertyFactory.iconImage(Expression.get("icon")),
                    PropertyFactory.iconSize(cmsIconSize()),
                    PropertyFactory.iconOffset(Expression.literal(arrayOf<Number>(0f, -60f / density))),
                    PropertyFactory.iconAllowOverlap(false),
                    PropertyFactory.iconOpacity(1f),
                    PropertyFactory.visibility("none")
                ),
                "post-pin"
            )
        }
        // The flag is set before the filter updates so the apply* calls that follow see a finished
        // setup.
        styleSetUp = true
        updateCamPoints()
        updateFwyLines()
        updateCmsPoints()
        updateFwyFilters()
    }

    /**
     * icon-offset is multiplied by icon-size, which already includes density, so dividing by
     * density makes the net shift dx times the unscaled size.
     */
    private fun camOffset(density: Float, dx: Float): Expression {
        return Expression.literal(arrayOf<Number>(dx / density, 0f))
    }

    // Elevated segments get a wider line offset
    private fun elevationFactor(): Expression {
        // "elev" equal to 1 gives 3; any other value, or a missing one, gives 1.
        return Expression.switchCase(
            Expression.eq(Expression.get("elev"), Expression.literal(1)),
            Expression.literal(3f),
            Expression.literal(1f)
        )
    }

    /**
     * Interpolates over zoom, and each stop chooses its size by category. For example, at density
     * 3 and zoom 10 a freeway camera gets 0.42 and an EPA camera gets 0.54.
     */
    private fun camIconSize(): Expression {
        val density = context.resources.displayMetrics.density
        return Expression.interpolate(
            Expression.linear(), Expression.zoom(),
            *CAM_SIZE_STOPS.map { (zoom, sizes) ->
                Expression.stop(zoom, camSizeByCategory(density, sizes.first, sizes.second))
            }.toTypedArray()
        )
    }

    /**
     * Freeway and thb cameras share the highway size; every other category uses the base size.
     */
    private fun camSizeByCategory(density: Float, baseSize: Float, highwaySize: Float): Expression {
        val scaledHighway = highwaySize * density
        return Expression.match(
            Expression.get("cat"),
            Expression.literal(baseSize * density),
            Expression.stop("freeway", scaledHighway),
            Expression.stop("thb", scaledHighway)
        )
    }

    /**
     * Runs from 0.12 to 0.19 times density between zoom 7 and 11, staying at the end values beyond
     * them.
     */
    private fun cmsIconSize(): Expression {
        val density = context.resources.displayMetrics.density
        return Expression.interpolate(
            Expression.linear(), Expression.zoom(),
            Expression.stop(7, 0.12f * density),
            Expression.stop(11, density * 0.19f)
        )
    }

    /**
     * Size, icon offset and label offset all come from one size table, so the label follows the
     * icon when favourites-only mode changes the size.
     */
    private fun saIconProperties(favoritesOnly: Boolean): Array<PropertyValue<*>> {
        val sizeStops = buildIconSizeStops(favoritesOnly)
        val iconSize = PropertyFactory.iconSize(
            Expression.interpolate(
                Expression.linear(), Expression.zoom(),
                *sizeStops.map { (zoom, size) -> Expression.stop(zoom, size) }.toTypedArray()
            )
        )
        val iconOffset = PropertyFactory.iconOffset(
            Expression.interpolate(
                Expression.linear(), Expression.zoom(),
                *SA_ICON_OFFSET_STOPS.map { (zoom, offset) ->
                    Expression.stop(zoom, Expression.literal(arrayOf<Any>(0f, offset)))
                }.toTypedArray()
            )
        )
        // Only two stops are needed, because labels have zero size below zoom 8 and the values
        // stay at the end stops beyond 9.5 and 12.
        val textOffset = PropertyFactory.textOffset(
            Expression.interpolate(
                Expression.linear(), Expression.zoom(),
                Expression.stop(9.5, Expression.literal(arrayOf<Any>(0f, textOffsetAt(sizeStops, 9.5f)))),
                Expression.stop(12, Expression.literal(arrayOf<Any>(0f, textOffsetAt(sizeStops, 12f))))
            )
        )
        return arrayOf(iconSize, iconOffset, textOffset)
    }

    // Label offset (in ems) that places the text just below the icon at the given zoom
    private fun textOffsetAt(sizeStops: List<Pair<Float, Float>>, zoom: Float): Float {
        // Example without favourites at zoom 12: (60 + 20) × 0.8 + 2 = 66, divided by text size 15
        // gives 4.4 ems. At zoom 9.5: (41 + 20) × 0.65 + 2 = 41.65, divided by 13 gives about 3.2.
        return ((interpolateStops(SA_ICON_OFFSET_STOPS, zoom) + 20f) * interpolateStops(sizeStops, zoom) + 2f) /
            interpolateStops(listOf(9.5f to 13f, 12f to 15f), zoom)
    }

    /**
     * Does nothing until both shield points and a style exist. Images are registered before the
     * source data, so symbols naming a "shield" id find their image.
     */
    private fun updateShieldSource() {
        val shield = shieldGeoJson ?: return
        val mapStyle = style ?: return
        val density = context.resources.displayMetrics.density
        for ((id, kind, name) in shieldSpecs) {
            if (mapStyle.getImage(id) == null) {
                val bitmap = iconCache.getOrPut(id) { RoadIconRenderer.createRoadShieldBitmap(kind, name, density) }
                mapStyle.addImage(id, bitmap)
            }
        }
        mapStyle.getSourceAs<GeoJsonSource>("live-shield-src")?.setGeoJson(shield)
    }

    /**
     * Each layer shows one rank from its own minimum zoom: rank 1 from 6.5, rank 2 from 9 and rank
     * 3 from 11. updateFwyFilters later replaces this filter with rank plus road kind.
     */
    private fun buildShieldLayer(id: String, rank: Int, minZoom: Float): SymbolLayer {
        return SymbolLayer(id, "live-shield-src").withProperties(
            PropertyFactory.iconImage(Expression.get("shield")),
            PropertyFactory.iconSize(
                Expression.interpolate(
                    Expression.linear(), Expression.zoom(),
                    Expression.stop(7, 0.55f), Expression.stop(12, 0.95f)
                )
            ),
            PropertyFactory.iconOffset(Expression.literal(arrayOf<Number>(0f, -66f))),
            PropertyFactory.iconAllowOverlap(true),
            PropertyFactory.iconIgnorePlacement(true),
            PropertyFactory.visibility("none")
        ).withFilter(
            Expression.eq(Expression.get("rank"), Expression.literal(rank))
        ).apply {
            setMinZoom(minZoom)
        }
    }

    /**
     * Features are built off the main thread. style is read only afterwards, so a detach during
     * the build skips the map update. setupStyleLayers here guarantees the source exists.
     */
    private fun applyCams() {
        val data = camsData ?: return
        scope.launch(exceptionHandler) {
            val features = withContext(Dispatchers.Default) { buildCamFeatures(data) }
            val mapStyle = style ?: return@launch
            setupStyleLayers(mapStyle)
            mapStyle.getSourceAs<GeoJsonSource>("live-cam-src")?.setGeoJson(features)
            onDataChanged?.invoke("cam")
            rebuildSearchIndex()
        }
    }

    /**
     * The shape and live data are captured when called. Shields are rebuilt only when the shape
     * version differs from the one last built, while the lines are rebuilt every time to pick up
     * new traffic levels.
     */
    private fun applyFwy() {
        val json = shapeJson ?: return
        val live = fwyData
        scope.launch(exceptionHandler) {
            val features = json.optJSONArray("features") ?: JSONArray()
            val version = json.optString("linkVersion")
            val lines = withContext(Dispatchers.Default) {
                if (shieldVersion != version) {
                    val (shieldJson, specs) = buildShieldPoints(features)
                    shieldGeoJson = shieldJson
                    shieldSpecs = specs
                    shieldVersion = version
                }
                buildFwyLines(features, live)
            }
            val mapStyle = style ?: return@launch
            setupStyleLayers(mapStyle)
            mapStyle.getSourceAs<GeoJsonSource>("live-fwy-src")?.setGeoJson(lines)
            updateShieldSource()
            onDataChanged?.invoke("fwy")
        }
    }

    /**
     * Unlike the other apply methods, it sends no onDataChanged and triggers no search rebuild.
     */
    private fun applyEvents() {
        val events = fwyData?.events ?: return
        scope.launch(exceptionHandler) {
            val features = withContext(Dispatchers.Default) { buildEventFeatures(events) }
            val mapStyle = style ?: return@launch
            setupStyleLayers(mapStyle)
            mapStyle.getSourceAs<GeoJsonSource>("live-evt-src")?.setGeoJson(features)
        }
    }

    /**
     * Both the map and the search index are refreshed, because service areas are searchable.
     */
    private fun applySa() {
        val areas = fwyData?.areas ?: return
        scope.launch(exceptionHandler) {
            val features = withContext(Dispatchers.Default) { buildSaFeatures(areas) }
            val mapStyle = style ?: return@launch
            setupStyleLayers(mapStyle)
            mapStyle.getSourceAs<GeoJsonSource>("live-sa-src")?.setGeoJson(features)
            onDataChanged?.invoke("sa")
            rebuildSearchIndex()
        }
    }

    /**
     * Called after every sign fetch and after favourite changes, so icons pick up "_love" states.
     */
    private fun applyCms() {
        val data = cmsData ?: return
        scope.launch(exceptionHandler) {
            val features = withContext(Dispatchers.Default) { buildCmsFeatures(data) }
            val mapStyle = style ?: return@launch
            setupStyleLayers(mapStyle)
            mapStyle.getSourceAs<GeoJsonSource>("live-cms-src")?.setGeoJson(features)
            onDataChanged?.invoke("cms")
            rebuildSearchIndex()
        }
    }

    /**
     * Feature properties come from buildCamFeature, the same builder findCamsAt uses, so a tap
     * returns the same fields the map holds.
     */
    private fun buildCamFeatures(data: LiveCameraData): String {
        val features = JSONArray()
        for (cam in data.cams) {
            features.put(
                JSONObject()
                    .put("type", "Feature")
                    .put("properties", buildCamFeature(cam))
                    .put(
                        "geometry",
                        JSONObject().put("type", "Point")
                            .put("coordinates", JSONArray().put(cam.lng).put(cam.lat))
                    )
            )
        }
        return JSONObject().put("type", "FeatureCollection").put("features", features).toString()
    }

    /**
     * EPA and attraction cameras get fixed icons; every other category picks by direction sign, so
     * dx 0 falls to "fwy0". "_love" is appended for favourites. For example, a favourite freeway
     * camera facing forward gets "live-cam-fwy1_love" with dx "1". The "wx" and "aq" values are
     * added only when present.
     */
    fun buildCamFeature(cam: LiveCamera): JSONObject {
        val dx = directionOffset(cam)
        val love = if (FavoritesStore.isFavorite(context, cam.id)) "_love" else ""
        val icon = when {
            cam.cat == "epa_aq" -> "live-cam-epa"
            cam.cat == "yt_attractions" -> "live-cam-yt"
            dx > 0 -> "live-cam-fwy1"
            else -> "live-cam-fwy0"
        } + love
        return JSONObject()
            .put("icon", icon)
            .put("dx", dx.toString())
            .put("id", cam.id)
            .put("code", cam.code)
            .put("lat", cam.lat)
            .put("lng", cam.lng)
            .put("cat", cam.cat)
            .put("cat_name", cam.catName)
            .put("name", cam.name)
            .put("desc", cam.desc)
            .put("type", cam.type)
            .put("url", cam.url)
            .put("player", cam.player)
            .put("shot_at", cam.shotAt)
            .put("credit", cam.credit)
            .also {
                cam.wx?.let { wx -> it.put("wx", wx) }
                cam.aq?.let { aq -> it.put("aq", aq) }
            }
    }

    /**
     * Works on a copy of the sign and adds the icon name and the "st" key used by the status
     * filter. For example, only fee set gives icon "live-cms-fee" and st "fee".
     */
    fun buildCmsFeature(cms: JSONObject): JSONObject {
        val tt = cms.optBoolean("tt")
        val routine = cms.optBoolean("routine")
        val fee = cms.optBoolean("fee")
        val love = if (FavoritesStore.isFavorite(context, cms.optString("id"))) "_love" else ""
        return JSONObject(cms.toString())
            .put("icon", cmsIconName(tt, routine, fee) + love)
            .put("st", cmsStatusKey(tt, routine, fee))
    }

    /**
     * An unknown parking state becomes "green" so that an icon image exists for it. The "cams"
     * array is stored as text, which parseCams reads back. "fav" holds the storage key, used both
     * for the favourite check and for the favourites-only filter.
     */
    fun buildSaFeature(area: JSONObject): JSONObject {
        val feature = JSONObject(area.toString())
        if (!PARKING_COLORS.containsKey(feature.optString("parking"))) {
            feature.put("parking", "green")
        }
        area.optJSONArray("cams")?.let { feature.put("cams", it.toString()) }
        val favoriteId = FavoritesStore.toStorageKey(area.optString("id"))
        feature.put("fav", favoriteId)
        feature.put(
            "icon",
            "sa-" + feature.optString("parking") + (if (FavoritesStore.isFavorite(context, favoriteId)) "_love" else "")
        )
        return feature
    }

    /**
     * Coordinates are read from "lon" and "lat" and written in GeoJSON order.
     */
    private fun buildCmsFeatures(data: FreewayCms): String {
        val features = JSONArray()
        for (cms in data.items) {
            features.put(
                JSONObject()
                    .put("type", "Feature")
                    .put("properties", buildCmsFeature(cms))
                    .put(
                        "geometry",
                        JSONObject().put("type", "Point")
                            .put("coordinates", JSONArray().put(cms.optDouble("lon")).put(cms.optDouble("lat")))
                    )
            )
        }
        return JSONObject().put("type", "FeatureCollection").put("features", features).toString()
    }

    private fun buildSaFeatures(areas: List<JSONObject>): String {
        val features = JSONArray()
        for (area in areas) {
            features.put(
                JSONObject()
                    .put("type", "Feature")
                    .put("properties", buildSaFeature(area))
                    .put(
                        "geometry",
                        JSONObject().put("type", "Point")
                            .put("coordinates", JSONArray().put(area.optDouble("lon")).put(area.optDouble("lat")))
                    )
            )
        }
        return JSONObject().put("type", "FeatureCollection").put("features", features).toString()
    }

    /**
     * Each feature is re-parsed so that cached shapeJson stays unchanged between rebuilds. It
     * gains "cls", an "lv" string (empty without a live segment), and level, speed and time when a
     * live segment matches. Sections are searched linearly for each feature.
     */
    private fun buildFwyLines(features: JSONArray, live: FreewayLive?): String {
        val lines = JSONArray()
        for (index in 0 until features.length()) {
            val feature = JSONObject(features.getJSONObject(index).toString())
            val props = feature.getJSONObject("properties")
            val id = props.optString("id")
            val cls = classifyRoadKind(props.optString("rt", null), id, props.optString("road", null))
            props.put("cls", cls)
            val segment = live?.sections?.firstOrNull { it.id == id }
            props.put("lv", segment?.level?.toString() ?: "")
            if (segment != null) props.put("level", segment.level).put("speed", segment.speed).put("time", segment.time)
            else if (cls == "tpe") continue
            lines.put(feature)
        }
        return JSONObject().put("type", "FeatureCollection").put("features", lines).toString()
    }

    // Places road shields along each route, about every 15 km and at least 7.5 km apart
    private fun buildShieldPoints(features: JSONArray): Pair<String, List<Triple<String, String, String>>> {
        val groups = HashMap<String, MutableList<JSONObject>>()
        val shields = HashMap<String, Pair<String, String>>()
        for (index in 0 until features.length()) {
            val feature = features.getJSONObject(index)
            val props = feature.getJSONObject("properties")
            val roadKind = classifyRoadKind(props.optString("rt", null), props.optString("id"), props.optString("road", null))
            val shield = RoadIconRenderer.parseRoadCode(roadKind, props.optString("road", null)) ?: continue
            val key = "sh-" + shield.first + "-" + shield.second
            shields[key] = shield
            groups.getOrPut(key) { ArrayList() }.add(feature)
        }
        val points = JSONArray()
        for ((key, value) in groups) {
            val preferred = value.filter {
                val dir = it.getJSONObject("properties").optString("dir")
                dir == "S" || dir == "E"
            }
            val segments = if (preferred.isEmpty()) value else preferred
            val placed = ArrayList<Pair<Double, Double>>()
            var placedCount = 0
            // Starts at 15 so the first segment of each road already places a shield.
            var distance = 15.0
            for (segment in segments.sortedWith(FeatureIdComparator())) {
                val coords = segment.getJSONObject("geometry").getJSONArray("coordinates")
                distance += lineLengthKm(coords)
                if (distance >= 15.0) {
                    // Uses the middle vertex; a five-vertex line gives index 2.
                    val middle = coords.getJSONArray(coords.length() / 2)
                    val lng = middle.getDouble(0)
                    val lat = middle.getDouble(1)
                    if (placed.none { distanceKm(it.first, it.second, lat, lng) < 7.5 }) {
                        placed.add(lat to lng)
                        // The rank depends on how many shields the road already has: counts 0, 1,
                        // 2, 3, 4 give ranks 1, 3, 2, 3, 1, so zooming in fills gaps between
                        // coarser shields.
                        val rank = when {
                            placedCount % 4 == 0 -> 1
                            placedCount % 2 != 0 -> 3
                            else -> 2
                        }
                        placedCount++
                        points.put(
                            JSONObject()
                                .put("type", "Feature")
                                .put(
                                    "properties",
                                    JSONObject().put("shield", key).put("kind", shields.getValue(key).first).put("rank", rank)
                                )
                                .put(
                                    "geometry",
                                    JSONObject().put("type", "Point").put("coordinates", JSONArray().put(lng).put(lat))
                                )
                        )
                    }
                    // Resets even when the candidate was dropped for being within 7.5 km of an
                    // earlier shield.
                    distance = 0.0
                }
            }
        }
        val json = JSONObject().put("type", "FeatureCollection").put("features", points).toString()
        // One spec per distinct road key, which updateShieldSource turns into one image.
        val specs = shields.map { (key, value) -> Triple(key, value.first, value.second) }
        return json to specs
    }

    // Haversine distance in kilometres
    private fun distanceKm(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val halfLat = dLat / 2
        val a = sin(halfLat) * sin(halfLat)
        val b = cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2))
        val halfLng = dLng / 2
        return 2.0 * 6371.0 * asin(sqrt(a + b * sin(halfLng) * sin(halfLng)))
    }

    /**
     * Vertices are [lng, lat], so index 1 is passed as latitude. A line with fewer than two
     * vertices has length 0.
     */
    private fun lineLengthKm(coords: JSONArray): Double {
        var total = 0.0
        for (index in 1 until coords.length()) {
            val previous = coords.getJSONArray(index - 1)
            val current = coords.getJSONArray(index)
            total += distanceKm(previous.getDouble(1), previous.getDouble(0), current.getDouble(1), current.getDouble(0))
        }
        return total
    }

    private fun isFreewayOrThb(cam: LiveCamera): Boolean {
        return cam.cat == "freeway" || cam.cat == "thb"
    }

    // 0 for non-highway cameras, otherwise 1 or -1 depending on travel direction
    private fun directionOffset(cam: LiveCamera): Int {
        if (!isFreewayOrThb(cam)) return 0
        return if (TrafficLevels.isForward(cam.name, cam.id)) 1 else -1
    }

    /**
     * An empty list gives a literal false filter in setFilterOf, so no favourites or no enabled
     * categories hide every camera.
     */
    private fun updateCamPoints() {
        if (favoritesOnly) {
            // 收藏模式：只顯示已收藏的攝影機
            setFilterOf("live-cam-pts", "id", FavoritesStore.getFavorites(context).toList())
            return
        }
        // 正常模式：根據開關顯示類別
        val visibleCats = CAM_CATEGORY_IDS.filter { isLayerEnabled(it) }
        setFilterOf("live-cam-pts", "cat", visibleCats)
    }

    private fun updateCmsPoints() {
        if (favoritesOnly) {
            // 收藏模式：只顯示已收藏的電子看板
            setFilterOf("live-cms-pts", "id", FavoritesStore.getFavorites(context).toList())
            return
        }
        // 正常模式：根據狀態開關顯示
        val visibleSt = CMS_IDS.filter { isLayerEnabled(it) }.map { CMS_STATUS_LABELS.getValue(it) }
        setFilterOf("live-cms-pts", "st", visibleSt)
    }

    /**
     * Filters lines on the "cls" values set by buildFwyLines.
     */
    private fun updateFwyLines() {
        val visibleCls = TRAFFIC_IDS.filter { isLayerEnabled(it) }.map { FWY_CLASS_LABELS.getValue(it) }
        setFilterOf("live-fwy-line", "cls", visibleCls)
    }

    /**
     * The "kind" values "f" and "e" are the shield kinds stored from parseRoadCode; "traffic"
     * enables "f" and "traffic_thb" enables "e". Each layer keeps its rank test, and with neither
     * toggle on every shield layer is filtered out.
     */
    private fun updateFwyFilters() {
        val kinds = mutableListOf<String>()
        if (isLayerEnabled("traffic")) kinds.add("f")
        if (isLayerEnabled("traffic_thb")) kinds.add("e")
        val kindFilter = if (kinds.isEmpty()) {
            Expression.literal(false)
        } else {
            Expression.any(*kinds.map { Expression.eq(Expression.get("kind"), Expression.literal(it)) }.toTypedArray())
        }
        for ((id, rank) in SHIELD_LAYERS) {
            (style?.getLayer(id) as? SymbolLayer)?.setFilter(
                Expression.all(Expression.eq(Expression.get("rank"), Expression.literal(rank)), kindFilter)
            )
        }
    }

    /**
     * In normal mode any feature with an "id" is shown.
     */
    private fun updateFavoriteSaLayer() {
        if (favoritesOnly) {
            // 收藏模式：只顯示已收藏的服務區
            setFilterOf("live-sa", "fav", FavoritesStore.getFavorites(context).toList())
            return
        }
        // 正常模式
        (style?.getLayer("live-sa") as? SymbolLayer)?.setFilter(Expression.has("id"))
    }

    /**
     * Builds an OR of equality tests, or literal false for an empty list. Only symbol and line
     * layers take the filter; other layer types are left unchanged.
     */
    private fun setFilterOf(layerId: String, key: String, values: List<String>) {
        val mapStyle = style ?: return
        val layer = mapStyle.getLayer(layerId) ?: return
        val filterExpr = if (values.isEmpty()) {
            Expression.literal(false)
        } else {
            Expression.any(*values.map { value ->
                Expression.eq(Expression.get(key), Expression.literal(value))
            }.toTypedArray())
        }
        when (layer) {
            is SymbolLayer -> layer.setFilter(filterExpr)
            is LineLayer -> layer.setFilter(filterExpr)
        }
    }

    private fun setLayerVisibility(layerId: String, visible: Boolean) {
        val mapStyle = style ?: return
        val layer = mapStyle.getLayer(layerId) ?: return
        layer.setProperties(PropertyFactory.visibility(if (visible) "visible" else "none"))
    }

    /**
     * Favourites-only mode forces the camera, sign and service-area layers visible. Lines, events
     * and shields follow their toggles only. Shields need "traffic" or "traffic_thb", while
     * "traffic_tpe" shows only the road-name labels.
     */
    private fun updateLayerVisibility() {
        if (!attached) {
            setLayersVisibility(false)
            return
        }
        setLayerVisibility("live-cam-pts", favoritesOnly || CAM_CATEGORY_IDS.any { isLayerEnabled(it) })
        setLayerVisibility("live-cms-pts", favoritesOnly || hasAnyCmsEnabled())
        setLayerVisibility("live-fwy-line", hasAnyTrafficEnabled())
        setLayerVisibility("live-evt-pts", isLayerEnabled("evt"))
        setLayerVisibility("live-sa", favoritesOnly || isLayerEnabled("sa"))
        val showShields = isLayerEnabled("traffic") || isLayerEnabled("traffic_thb")
        for ((id) in SHIELD_LAYERS) {
            setLayerVisibility(id, showShields)
        }
        setLayerVisibility("live-tpe-name", isLayerEnabled("traffic_tpe"))
    }

    fun isLayerEnabled(id: String): Boolean {
        // With nothing stored, "freeway" reads as on and "thb" as off.
        return prefs.getBoolean("live_toggle_$id", DEFAULT_TOGGLE_IDS.contains(id))
    }

    fun hasAnyTrafficEnabled(): Boolean {
        return TRAFFIC_IDS.any { isLayerEnabled(it) }
    }

    fun hasAnyCmsEnabled(): Boolean {
        return CMS_IDS.any { isLayerEnabled(it) }
    }

    /**
     * Events and service areas come from the same freeway fetch as traffic, so any of them needs
     * loadFwy.
     */
    private fun isAnyFwyLayerEnabled(): Boolean {
        return hasAnyTrafficEnabled() || isLayerEnabled("evt") || isLayerEnabled("sa")
    }

    /**
     * Loads now, then removes any posted runnable before posting, so only one refresh loop runs.
     * When nothing needs refreshing, it neither loads nor posts.
     */
    private fun scheduleRefresh() {
        val refreshTraffic = isAnyFwyLayerEnabled()
        val refreshCms = hasAnyCmsEnabled()
        if (!refreshTraffic && !refreshCms) return
        if (refreshTraffic) loadFwy()
        if (refreshCms) loadCms()
        handler.removeCallbacks(refreshRunnable)
        handler.postDelayed(refreshRunnable, 120_000L)
    }
}
