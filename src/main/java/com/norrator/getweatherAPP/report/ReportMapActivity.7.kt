package com.norrator.getweatherAPP.report

import android.animation.ValueAnimator
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.os.Handler
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.webkit.WebView
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.norrator.base.AppUtils2
import com.norrator.getweatherAPP.R
import com.norrator.getweatherAPP.viewer
import com.google.android.material.snackbar.Snackbar
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.style.sources.GeoJsonSource

class ReportMapActivity : AppCompatActivity(), LiveSearchSheet.SheetHost {

    private var map: MapLibreMap? = null
    private lateinit var defaultCenter: LatLng
    private var radarLayer: RadarLayerController? = null
    private var liveLayer: LiveLayerController? = null
    private var markerSource: GeoJsonSource? = null
    private var animator: ValueAnimator? = null
    private var lastEventTime = 0L
    private var lastUpdateTime = 0L
    private var currentIndex = 0
    private var typhoonHintShown = false
    private var onFlowDone: (() -> Unit)? = null
    private lateinit var convGateKey: GateContent
    private lateinit var uiHandler: Handler
    private lateinit var delayedAction: Runnable

    // ── 圖層 action bar ──────────────────────────────────────────────────

    private lateinit var featureCache: HashMap<String, LinearLayout>
    private var activeLayer: String? = null

    private fun addLayerButtons() {
        val bar = findViewById<LinearLayout>(R.id.layerBar)
        // Clearing both the bar and the cache lets a rebuild run without duplicate pills or stale
        // entries.
        bar.removeAllViews()
        featureCache.clear()
        val density = resources.displayMetrics.density
        LayerRegistry.visibleLayers.forEach { feature ->
            val pill = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(
                    (10 * density).toInt(), (8 * density).toInt(),
                    (10 * density).toInt(), (8 * density).toInt()
                )
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { marginEnd = (8 * density).toInt() }
                isClickable = true
                setOnClickListener { onLayerSelected(feature) }
            }
            // typhoon / lightning 圖層的判斷目前未使用
            val hasNotif = feature.id == "typhoon"
            val hasLightningNotif = feature.id == "lightning"

            // 圖層圖標
            val iv = ImageView(this).apply {
                setImageResource(feature.iconRes)
                imageTintList = ColorStateList.valueOf(Color.WHITE)
                // Every icon except report's is scaled up 1.2×.
                if (feature.id != "report") {
                    scaleX = 1.2f
                    scaleY = 1.2f
                }
                layoutParams = LinearLayout.LayoutParams(
                    (22 * density).toInt(), (22 * density).toInt()
                )
            }
            pill.addView(iv)

            // 文字：initial state = GONE in chip
            val tv = TextView(this).apply {
                text = feature.title
                setTextColor(Color.WHITE)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 19f)
                setTypeface(typeface, Typeface.BOLD)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { marginStart = (6 * density).toInt() }
                // The title starts hidden. updateLayerChips sets the visibility, and the "title"
                // tag lets the view be found inside the pill.
                visibility = View.GONE
                tag = "title"
            }
            pill.addView(tv)

            bar.addView(pill)
            featureCache[feature.id] = pill
        }
        updateLayerChips()
    }

    /**
     * Lightning and live are always locked. Radar and typhoon depend on the matching premium
     * unlock, and every other id is unlocked.
     */
    private fun isLayerLocked(id: String) = when (id) {
        "lightning" -> true
        "radar" -> !PremiumManager.isUnlocked(PremiumFeature.RADAR_CONV)
        "typhoon" -> !PremiumManager.isUnlocked(PremiumFeature.TYPHOON_MODELS)
        "live" -> true
        else -> false
    }

    private fun requestConvGate() {
        PremiumGateSheet.showPremiumGate(
            activity = this,
            feature = PremiumFeature.RADAR_CONV,
            content = convGateKey,
            source = "conv",
            onUnlock = { openProPaywall() },
            onUnlockTime = { timeMs -> onRadarConvUnlockTime(timeMs) }
        )
    }

    private fun openProPaywall() {
        // The pending action is registered before the paywall opens, so a purchase there enables
        // radar convection afterwards.
        PremiumManager.setPendingUnlockAction(this) { onRadarConvPurchased() }
        startActivity(Intent(this, ProPaywallActivity::class.java))
    }

    private fun onRadarConvPurchased() {
        AnalyticsLogger.logEvent(
            this, "gate_unlock",
            mapOf("feature" to PremiumFeature.RADAR_CONV.id, "by" to "pro")
        )
        setRadarConvEnabled(true)
    }

    private fun onRadarConvUnlockTime(timeMs: Long) {
        setRadarConvEnabled(true)
        // Only the time of day is shown, as 24-hour HH:mm, not the date the unlock ends.
        val until = SimpleDateFormat("HH:mm", Locale.TAIWAN).format(Date(timeMs))
        AlertDialog.Builder(this)
            .g("對流胞標記已解鎖，可以觀看到 $until")
            .m("知道了", null)
            .q()
    }

    companion object {
        private val HELP_URLS = mapOf(
            "live" to "https://help.example/traffic_help.html?os=and",
            "typhoon" to "https://help.example/typhoon_help.html?os=and",
        )
    }

    private fun openHelpPage() {
        // Only layers with a help URL continue. For any other layer the call returns without
        // logging.
        val url = HELP_URLS[activeLayer] ?: return
        AnalyticsLogger.logEvent(this, "map_help_open", mapOf("layer" to activeLayer))
        // Only live and typhoon have help URLs, so the non-typhoon title is the live one.
        val title = if (activeLayer == "typhoon") "颱風資訊說明" else "交通實況說明"
        AppUtils2.openPageWithScreen(this, ProManager.appendProParam(url), viewer::class.java, title)
    }

    private fun onSearchKindSelected(kind: String) {
        selectLayer(kind)
        // 從搜尋列進入的圖層：連動搜尋列 tab
        if (kind == "fwy") onFlowDone?.invoke()
        // 同步搜尋列 tabs
        findLiveSearchSheet()?.syncItems()
    }

    private fun toggleLiveSubLayer(id: String) {
        val live = liveLayer ?: return
        // This flips the sub-layer's current visibility, and does nothing before the live layer
        // exists.
        setLayerEnabled(id, !live.isLayerVisible(id))
    }

    private fun onLocationFailed(moveCamera: Boolean) {
        loadPostsAt(moveCamera, this, defaultCenter)
    }

    private fun maybeShowTyphoonHint(visible: Boolean) {
        // The flag is kept in memory only, so the hint appears at most once per activity instance,
        // and only on the typhoon layer.
        if (visible && !typhoonHintShown && activeLayer == "typhoon") {
            typhoonHintShown = true
            Snackbar.make(findViewById(android.R.id.content), "點擊各縣市顯示風雨預測", 4000)
                .S(R.id.typhoonToggleBar)
                .Y()
        }
    }

    private fun rescheduleDelayedAction() {
        // Removing before posting keeps at most one pending run, and each call restarts the
        // 3-second countdown.
        uiHandler.removeCallbacks(delayedAction)
        uiHandler.postDelayed(delayedAction, 3000L)
    }

    // ── 地圖視角 ─────────────────────────────────────────────────────────

    private var cameraTarget: LatLng? = null
    private var hasPendingFocus = false

    private fun resetMapBearing() {
        val map = map ?: return
        map.d(CameraUpdateFactory.newCameraPosition(CameraPosition.Builder(map.cameraPosition).a(0.0).b()))
        findViewById<View>(R.id.compassIndicator).rotation = 0f
    }

    private fun restoreLiveCamera() {
        val map = map ?: return
        val prefs = mapPrefs
        val live = liveLayer
        // Favorites-only mode is restored only when it was saved and at least one favorite exists,
        // so the filter never starts with nothing to show.
        if (live != null && !live.favoritesOnly && prefs.getBoolean("live_fav_only", false)
            && CameraFavorites.getAll(this).isNotEmpty()
        ) {
            live.favoritesOnly = true
            updateFavoriteIcon()
            updateLiveChips()
        }
        // A saved zoom marks a saved live camera. In that case the camera moves there and returns
        // early, skipping the minimum-zoom check below.
        if (prefs.contains("live_cam_zoom")) {
            map.w(
                CameraUpdateFactory.newLatLngZoom(
                    LatLng(
                        prefs.getFloat("live_cam_lat", 0f).toDouble(),
                        prefs.getFloat("live_cam_lng", 0f).toDouble()
                    ),
                    prefs.getFloat("live_cam_zoom", 6f).toDouble()
                )
            )
            return
        }
        // Without a saved camera, a view zoomed out past 6 is pulled in to zoom 6. It centres on
        // cameraTarget, or on defaultCenter when that is null.
        if (map.cameraPosition.zoom < 6.0) {
            map.d(CameraUpdateFactory.newLatLngZoom(cameraTarget ?: defaultCenter, 6.0))
        }
    }

    // ── 地圖風格 ─────────────────────────────────────────────────────────

    private val mapPrefs: SharedPreferences get() = getSharedPreferences("map_prefs", MODE_PRIVATE)

    /**
     * A missing preference reads as "system". resolveMapStyleUrl then picks dark or light from the
     * current dark mode, as it does for any unknown value.
     */
    private fun getMapStylePref(): String =
        getSharedPreferences("map_prefs", MODE_PRIVATE).getString("map_style", "system") ?: "system"

    private fun resolveMapStyleUrl(): String = when (getMapStylePref()) {
        "light" -> "asset://map_style_light.json"
        "dark" -> "asset://map_style_dark.json"
        "carbon" -> "asset://map_style_carbon.json"
        else -> if (isDarkMode()) "asset://map_style_dark.json" else "asset://map_style_light.json"
    }

    // ── 時間軸 ───────────────────────────────────────────────────────────

    private lateinit var forecastChips: HashMap<String, View>

    private fun buildTimeBar() {
        val layer = currentLayerController() ?: return
        val bar = findViewById<LinearLayout>(R.id.timeBar)
        bar.removeAllViews()
        forecastChips.clear()

        val density = resources.displayMetrics.density
        fun dp(value: Int) = (value * density).toInt()
        layer.items.forEach { (path, hasData) ->
            val label = path.substring(8, 10) + ":" + path.substring(10, 12)
            val chip = createChip(label, dp(10), dp(6), dp(6)) { onHistoryTimeSelected(layer, path) }
            // History frames without data stay clickable but are dimmed.
            if (!hasData) chip.alpha = 0.45f
            forecastChips[path] = chip
            bar.addView(chip)
        }

        // 即時時間 chip
        if (layer.isLoading) {
            val infoChip = createChip(layer.label, dp(12), dp(6), dp(6)) { handleLiveLayerAction(layer) }
            forecastChips["instant"] = infoChip
            bar.addView(infoChip)
        }

        val radar = layer as? RadarLayerController
        radar?.nowcastTimes?.forEach { min ->
            val chip = createChip("+${min}分", dp(10), dp(6), dp(6)) { setRadarFrame(layer, min) }
            chip.setBackgroundResource(R.drawable.bg_forecast_chip)
            // Nowcast frames 40 minutes or more ahead are dimmed more lightly than history frames
            // without data.
            if (min >= 40) chip.alpha = 0.7f
            // The "f" prefix keeps forecast keys apart from history path keys and from "instant".
            forecastChips["f$min"] = chip
            bar.addView(chip)
        }

        updateForecastChips()
        val scroll = findViewById<HorizontalScrollView>(R.id.timeScroll)
        scroll.viewTreeObserver.addOnPreDrawListener(ScrollPreDrawListener(scroll, layer, this, bar))
    }

    private fun onHistoryTimeSelected(layer: ObservationSource, path: String) {
        layer.setSelected(path)
        logMapFrameSelect("history")
    }

    // ── 播放控制 ─────────────────────────────────────────────────────────

    private fun onPlayPauseClick(btn: View) {
        // With no radar layer, or when it is neither playing nor paused, the hours dialog opens
        // instead.
        when (radarLayer?.getPlayState()) {
            RadarLayerController.PlayState.PLAYING -> radarLayer?.pausePlayback()
            RadarLayerController.PlayState.PAUSED  -> radarLayer?.resumePlayback()
            else -> showRadarHoursDialog(btn)
        }
    }

    // ── 時間選單 ─────────────────────────────────────────────────────────

    private fun showTimeMenu(anchor: View) {
        val layer = currentLayerController() ?: return
        val menu = PopupMenu(this, anchor)
        menu.menu.add(0, 0, 0, "最近24小時")
        val dates = layer.recentDates
        // Item id 0 is reserved for the recent-24-hours entry, so date i gets id i + 1. The click
        // handler subtracts 1 to index back into dates.
        dates.forEachIndexed { i, (label, _) -> menu.menu.add(0, i + 1, i + 1, label) }
        menu.setOnMenuItemClickListener { item ->
            if (item.itemId == 0) layer.setFilter(null)
            else layer.setFilter(dates[item.itemId - 1].first)
            // The scope event is logged only for the lightning layer.
            if (activeLayer == "lightning") {
                val scope = if (item.itemId == 0) "recent24" else "date"
                AnalyticsLogger.logEvent(
                    this, "map_scope_select",
                    mapOf("layer" to activeLayer, "scope" to scope)
                )
            }
            true
        }
        menu.show()
    }

    // ── 相機資訊面板 ─────────────────────────────────────────────────────

    private var cameraInfoController: MjpegFrameLoader? = null

    private val streamController: MjpegFrameLoader
        get() {
            // The loader is created on first access and cached. Code that only needs to stop it
            // calls cameraInfoController?.stop() so no loader is created just to be stopped.
            cameraInfoController?.let { return it }
            val iv = findViewById<ImageView>(R.id.cameraInfoImage)
            val tv = findViewById<TextView>(R.id.cameraInfoStreamStatus)
            return MjpegFrameLoader(
                { applyBitmapToView(iv, it) },
                { updateStreamStatusAction(tv, it) }
            ).also { cameraInfoController = it }
        }

    private var currentCameraId: String? = null

    private lateinit var cameraMarkers: HashMap<String, Any>

    private fun showCameraInfo(camera: JSONObject) {
        hideTyphoonInfo()
        resetCameraMetaStyle()
        setupShareButton(camera)
        findViewById<TextView>(R.id.cameraInfoTitle).text = camera.optString("name")
        val desc = findViewById<TextView>(R.id.cameraInfoDesc)
        // Empty road or km values are dropped, so no stray separator appears. The rest are joined
        // with an ideographic space.
        desc.text = listOf(camera.optString("road"), camera.optString("km"))
            .filter { it.isNotEmpty() }
            .joinToString("\u3000")
        val meta = findViewById<TextView>(R.id.cameraInfoMeta)
        meta.text = LiveLayerController.formatMeta(camera)
        meta.visibility = View.VISIBLE
        findViewById<View>(R.id.cameraOpenExternal).visibility = View.GONE
        val cams = LiveLayerController.streamsOf(camera)
        val row = findViewById<LinearLayout>(R.id.cameraInfoSaCamRow)
        val camsView = findViewById<View>(R.id.cameraInfoSaCams)
        row.removeAllViews()
        val density = resources.displayMetrics.density
        for (i in 0 until cams.length()) {
            val cam = cams.getJSONObject(i)
            val btn = TextView(this)
            // The stream name is used when the label is empty.
            btn.text = cam.optString("label").ifEmpty { cam.optString("name") }
            btn.setTextColor(Color.WHITE)
            btn.textSize = 12f
            btn.setBackgroundResource(R.drawable.bg_cam_pager_btn)
            val padH = (10 * density).toInt()
            val padV = (4 * density).toInt()
            btn.setPadding(padH, padV, padH, padV)
            btn.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { marginEnd = (6 * density).toInt() }
            btn.setOnClickListener { selectCameraStream(row, cams, i) }
            row.addView(btn)
        }
        // The stream selector row is shown only for two or more streams. A single stream still
        // starts automatically below.
        camsView.visibility = if (cams.length() > 1) View.VISIBLE else View.GONE
        if (cams.length() > 0) {
            selectCameraStream(row, cams, 0)
        } else {
            // With no streams, playback stops and both the web and stream views are hidden.
            cameraInfoController?.stop()
            currentCameraId = null
            findViewById<WebView>(R.id.cameraInfoWeb).visibility = View.GONE
            findViewById<View>(R.id.cameraInfoStream).visibility = View.GONE
        }
        findViewById<View>(R.id.cameraInfoCard).visibility = View.VISIBLE
        updateControlVisibility()
        val lat = camera.optDouble("lat")
        val lon = camera.optDouble("lon")
        // optDouble yields NaN for a missing or non-numeric value. In that case no focus marker is
        // drawn.
        if (!lat.isNaN() && !lon.isNaN()) {
            // An unknown or missing parking value falls back to a grey marker.
            val color = Color.parseColor(LiveLayerController.parkingColors[camera.optString("parking")] ?: "#94a3b8")
            val favorite = CameraFavorites.contains(this, CameraFavorites.keyFor(camera.optString("id")))
            val bitmap = CameraMarkerIcon.create(color, resources.displayMetrics.density * 2, favorite)
            showFocusMarker(
                LatLng(lat, lon),
                { iv: ImageView -> iv.setImageBitmap(bitmap) },
                { zoom: Double -> focusMarkerOffset(zoom) }
            )
        }
    }

    private fun focusMarkerOffset(zoom: Double): Pair<Float, Float> =
        0f to LiveLayerController.markerOffsetDp(zoom, liveLayer?.favoritesOnly == true) *
            resources.displayMetrics.density

    // 選取的攝影機按鈕全亮，其餘半透明，並開始播放該串流
    private fun selectCameraStream(row: LinearLayout, cams: JSONArray, index: Int) {
        for (i in 0 until row.childCount) {
            // The selected stream button is fully opaque and the others drop to 0.55.
            row.getChildAt(i).alpha = if (i == index) 1f else 0.55f
        }
        // A missing entry or empty URL leaves the current stream playing.
        val url = cams.optJSONObject(index)?.optString("url") ?: ""
        if (url.isNotEmpty()) startCameraStream(url)
    }

    private fun resetCameraMetaStyle(): TextView =
        findViewById<TextView>(R.id.cameraInfoMeta).apply {
            background = null
            setPadding(0, 0, 0, 0)
            setTextColor(Color.parseColor("#C5CDD5"))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            setTypeface(null, Typeface.NORMAL)
        }
}
