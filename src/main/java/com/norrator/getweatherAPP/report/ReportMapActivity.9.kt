package com.norrator.getweatherAPP.report

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.norrator.getweatherAPP.CompassCalibrator
import com.norrator.getweatherAPP.R
import com.google.gson.JsonParser
import org.json.JSONObject
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.Point

class ReportMapActivity : AppCompatActivity(), LiveSearchSheet.Listener {

    private var activeLayer: String? = null
    private var postSource: GeoJsonSource? = null
    private var isDataLoaded = false
    private var lastUpdateMillis: Long = 0
    private var cameraSource: GeoJsonSource? = null
    private var compassEnabled: Boolean = false
    private var compassCalibrating: Boolean = false
    private var sensorManager: SensorManager? = null
    private var sensor: Sensor? = null
    private var lastUpdateMillis2: Long = 0L
    private var myLocation: LatLng? = null
    private var lastRefreshMillis: Long = 0L
    private var lastLiveFetchMillis: Long = 0L
    private var centerLatLng: LatLng? = null
    private var currentCameraId: String? = null
    private var selectCode: String? = null
    private var livePair: Pair<String, String>? = null
    private val locationColor: Int = 0
    private var layerPrefs: MapNotice? = null
    private var map: MapLibreMap? = null
    private lateinit var appPrefs: CompassCalibrator
    private lateinit var sensorListener: SensorEventListener
    private var cmsDetailOpen = false
    /** 進入來源（map / deeplink 等）。 */
    private var searchSource: String? = null


    private var mapStyle: Style? = null
    private val uiHandler = Handler(Looper.getMainLooper())
    private val dismissRunnable = Runnable { }
    private val cameraMarkers = HashMap<Long, MapPost>()
    private var liveLayer: LiveLayerController? = null
    private val featureCache = HashMap<String, Any>()
    private var fadeAnimator: ValueAnimator? = null

    private fun clearPreview() {
        // -1 marks that no live fetch is pending for the cleared preview.
        lastLiveFetchMillis = -1L
        centerLatLng = null
        findViewById<View>(R.id.crosshair).visibility = View.GONE
        // An empty collection removes the crosshair lines from the map.
        cameraSource?.a("{\"type\":\"FeatureCollection\",\"features\":[]}")
        findViewById<View>(R.id.previewCard).visibility = View.GONE
        findViewById<View>(R.id.fabCompose).visibility = View.VISIBLE
        onPreviewCleared()
    }

    private fun openDeepLink(code: String) {
        // The pending pair is consumed only when its kind matches the code passed in. Any other
        // call leaves it waiting.
        val pair = livePair ?: return
        if (pair.first != code) return
        livePair = null
        val ctrl = liveLayer ?: return
        val map = this.map ?: return
        // 從地圖進入者改記為 deeplink
        if (searchSource == "map") searchSource = "deeplink"
        // "cam" and "sa" are handled by name; every other kind is treated as a CMS sign.
        if (pair.first == "cam") {
            val itemDeepLink = ctrl.findCamByKey(pair.second)
            if (itemDeepLink == null) {
                Toast.makeText(this, "此攝影機目前不在清單中", Toast.LENGTH_LONG).show()
                return
            }
            focusCamera(ctrl, this, map, itemDeepLink.lat, itemDeepLink.lng, itemDeepLink.cat,
                FavoritesStore.isFavorite(this, itemDeepLink.id))
            showCameras(listOf(ctrl.buildCamFeature(itemDeepLink)))
        } else if (pair.first == "sa") {
            val saFeat = ctrl.findSaById(pair.second)
            if (saFeat == null) {
                Toast.makeText(this, "找不到此服務區", Toast.LENGTH_LONG).show()
                return
            }
            val k = saFeat.optDouble("lat"); val n = saFeat.optDouble("lon")
            // Service-area favorites are looked up by their storage key, not the raw id.
            focusCamera(ctrl, this, map, k, n, "sa", FavoritesStore.isFavorite(this, FavoritesStore.toStorageKey(pair.second)))
            showCameras(listOf(ctrl.enrichSaFeature(saFeat).put("_sa", true)))
        } else {
            val text = ctrl.findCmsByKey(pair.second)
            if (text == null) {
                Toast.makeText(this, "此告示目前不在清單中", Toast.LENGTH_LONG).show()
                return
            }
            val r = ctrl.enrichCms(text)
            val lat = text.optDouble("lat")
            val lng = text.optDouble("lon")
            val cat = LiveLayerController.findCmsKeyByStatus(r.optString("st"))
            val star = FavoritesStore.isFavorite(this, pair.second)
            focusCamera(ctrl, this, map, lat, lng, cat, star)
            val f = Feature.fromGeometry(
                Point.fromLngLat(text.optDouble("lon"), text.optDouble("lat")),
                JsonParser.parseString(r.toString()).asJsonObject)
            showTyphoonInfo(f)
        }
    }

    /**
     * Indices used to order posts. Posts are grouped by position rounded to two decimals. The
     * first three posts at a site keep their own index if they have text; every other post gets
     * 1000000 plus its index, so it sorts after all kept posts. Example: four posts with text at
     * one site give 0, 1, 2 and 1000003.
     */
    private fun buildPostIndices(stationList: List<MapPost>): IntArray {
        val idArray = IntArray(stationList.size)
        // 同一位置（取到小數兩位）前三則有文字的貼文保留原順序，其餘排到最後。
        val siteMap = HashMap<String, Int>()
        for ((j, post) in stationList.withIndex()) {
            val siteKey = String.format("%.2f_%.2f", post.lat, post.lng)
            // The count rises for every post at the site, including posts without text, so a post
            // without text still uses up one of the three slots.
            val occupied = siteMap.getOrDefault(siteKey, 0).also { siteMap[siteKey] = it + 1 }
            val hasSnippet = !post.snippet.isNullOrBlank()
            idArray[j] = if (occupied < 3 && hasSnippet) j else (1000000 + j)
        }
        return idArray
    }

    private fun setLightningVisible(visible: Boolean) {
        val visibility = if (visible) View.VISIBLE else View.GONE
        findViewById<View>(R.id.timeScroll).visibility = visibility
        findViewById<View>(R.id.radarDateButton).visibility = visibility
        findViewById<View>(R.id.lightningLegend).visibility =
            if (visible && isLegendOn("lightning")) View.VISIBLE else View.GONE
        if (visible) setupDraggable(findViewById(R.id.lightningLegend), "lightning_legend")
        if (visible) {
            updateLightningBanner()
        } else findViewById<View>(R.id.lightningBanner).visibility = View.GONE
    }

    private fun setLightningControls(visible: Boolean) {
        if (activeLayer == "lightning") animateControlsVisible(visible)
    }

    private fun reloadLightning() {
        loadLightning()
        updateLightningBanner()
    }

    // ── 定位 ──────────────────────────────────────────────────────

    // 有新定位就用新位置，否則沿用上次的位置；都沒有則不動。
    private fun applyLocation(location: Location?) {
        // Returns without moving the map when there is no new fix and no earlier position.
        val target = if (location != null) LatLng(location.latitude, location.longitude) else myLocation ?: return
        myLocation = target
        updateMyLocation(target)
        // Only real fixes are saved. A reused position is not saved again.
        if (location != null) {
            LastLocationStore.save(location.latitude, location.longitude)
        }
        map?.d(CameraUpdateFactory.newLatLngZoom(target, 10.5))
    }

    private fun onCurrentLocation(location: Location?) {
        if (location != null) {
            applyLocation(location)
        } else {
            // The last known location may also be null. applyLocation then falls back to
            // myLocation.
            getLocationClient().lastLocation.addOnSuccessListener { applyLocation(it) }
        }
    }

    private fun onLocationFailed(e: Exception) {
        getLocationClient().lastLocation.addOnSuccessListener { applyLocation(it) }
    }

    private fun startSensors() {
        if (sensorManager == null) {
            val manager = getSystemService(Context.SENSOR_SERVICE) as? SensorManager
            sensorManager = manager
            // The sensor is looked up only once, on the first call.
            sensor = manager?.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
        }
        val rotation = sensor
        if (rotation != null) {
            sensorManager?.registerListener(sensorListener, rotation, SensorManager.SENSOR_DELAY_UI)
        }
        // Set even when the device has no rotation-vector sensor and no listener was registered.
        compassEnabled = true
        appPrefs.attach(this)
    }

    // 十字準線：以該點為中心，經緯各延伸 20 度的兩條線。
    private fun buildCrosshairGeoJson(latLng: LatLng): String {
        val lat = latLng.a()
        val lon = latLng.b()
        val span = 20.0
        // Coordinates are written lon,lat as GeoJSON requires. Example: lat 25, lon 121 gives a
        // horizontal line from lon 101 to 141 and a vertical line from lat 5 to 45.
        return "{\"type\":\"FeatureCollection\",\"features\":[\n            {\"type\":\"Feature\",\"properties\":{},\"geometry\":{\"type\":\"LineString\",\"coordinates\":[[" +
            (lon - span) + "," + lat + "],[" + (lon + span) + "," + lat +
            "]]}},\n            {\"type\":\"Feature\",\"properties\":{},\"geometry\":{\"type\":\"LineString\",\"coordinates\":[[" +
            lon + "," + (lat - span) + "],[" + lon + "," + (lat + span) + "]]}}]}"
    }

    // 我的位置圖示閃爍：雷達模式下變換顏色，其餘模式變換透明度。
    private fun startLocationPulse(style: Style) {
        val layer = style.getLayer("my-location") as? SymbolLayer ?: return
        val evaluator = ArgbEvaluator()
        // Cancel any running pulse so only one animator updates the layer.
        fadeAnimator?.cancel()
        val animator = ValueAnimator.ofFloat(0.0f, 1.0f)
        // Each direction takes 1500 ms with REVERSE, so one full pulse lasts 3 s.
        animator.duration = 1500L
        animator.repeatCount = ValueAnimator.INFINITE
        animator.repeatMode = ValueAnimator.REVERSE
        animator.interpolator = AccelerateDecelerateInterpolator()
        animator.addUpdateListener { a ->
            val fraction = a.animatedValue as Float
            // The active layer is read on every frame, so a mode switch takes effect without
            // restarting the animator.
            if (activeLayer == "radar") {
                layer.setProperties(
                    PropertyFactory.o(evaluator.evaluate(fraction, locationColor, -1) as Int),
                    PropertyFactory.u(1.0f))
                return@addUpdateListener
            }
            // Outside radar mode the colour stays fixed and opacity goes 1 → 0 → 1.
            layer.setProperties(PropertyFactory.o(locationColor), PropertyFactory.u(1.0f - fraction))
        }
        animator.start()
        fadeAnimator = animator
    }

    private fun toggleLiveLayer(key: String, enabled: Boolean, source: String? = "chip") {
        val ctrl = liveLayer ?: return
        ctrl.setLayerToggle(key, enabled)
        updateLiveChips(); updateLiveLegends()
        // A null source turns the layer on without logging.
        source?.let {
            AnalyticsLogger.logEvent(this, "live_toggle", mapOf(
                "key" to ToggleKindMapper.mapToggleId(key), "on" to enabled, "from" to it))
        }
    }

    private fun setLegend(category: String, visible: Boolean) {
        // Saved under "legend_<category>". Controls are refreshed only when that category is the
        // active layer.
        getMapPrefs().edit().putBoolean("legend_$category", visible).apply()
        when (category) {
            "live" -> if (activeLayer == "live") updateControlVisibility()
            "radar" -> if (activeLayer == "radar") setRadarControlsVisible(true)
            "lightning" -> if (activeLayer == "lightning") setLightningVisible(true)
        }
    }

    private fun shareCmsCard(cms: JSONObject) {
        LiveShare.share(this, "cms", cms, "card")
    }

    // 國道事件：沿用颱風資訊卡顯示，點卡片開即時詳情頁。
    private fun showFreewayEventInfo(itemInfo: Feature) {
        dismissCameraInfo()
        val text = itemInfo.properties() ?: return
        cmsDetailOpen = false
        // 取屬性字串，缺少或非基本型別時回空字串
        fun propString(key: String): String = text.get(key)?.takeIf { it.isJsonPrimitive }?.asString ?: ""
        setTyphoonInfoText(buildTitleText(::propString), buildSubtitleText(::propString))
        val detailJson = JSONObject(text.toString())
        trackItemOpen("event", detailJson, 1)
        findViewById<View>(R.id.typhoonInfoCard).setOnClickListener {
            AnalyticsLogger.logEvent(this, "live_detail_open", ToggleKindMapper.buildReportParams("event", detailJson))
            LiveDetailActivity.start(this, "evt", detailJson)
        }
        // The crosshair moves only when the geometry is a Point. The card text and click handler
        // are already set either way.
        val itemPoint = itemInfo.geometry() as? Point ?: return
        moveCrosshair(LatLng(itemPoint.latitude(), itemPoint.longitude()), null)
    }

    private fun computeBottomGap(bottomBar: View): Float {
        // Gap between the bar's bottom edge and the bottom of its parent, in pixels.
        val parentView = bottomBar.parent as View
        return (parentView.height - bottomBar.bottom).toFloat()
    }

    private fun setLiveControlsVisible(visible: Boolean) {
        val visibility = if (visible) View.VISIBLE else View.GONE
        findViewById<View>(R.id.liveToggleBar).visibility = visibility
        findViewById<View>(R.id.liveLayersBtn).visibility = visibility
        findViewById<View>(R.id.liveLegend).visibility =
            if (visible && isLegendOn("live")) visibility else View.GONE
        findViewById<View>(R.id.btnLiveFav).visibility = visibility
        findViewById<View>(R.id.btnLiveSearch).visibility = visibility
        if (visible) {
            updateLiveChips()
            updateLiveLegends()
            updateFavoriteIcon()
            setupDraggable(findViewById(R.id.liveLegend), "live_legend")
            return
        }
        dismissCameraInfo()
    }

    private fun setPostLayersVisible(visible: Boolean) {
        val value = if (visible) "visible" else "none"
        mapStyle?.getLayer("post-pin")?.setProperties(PropertyFactory.visibility(value))
        mapStyle?.getLayer("post-label")?.setProperties(PropertyFactory.visibility(value))
        MapNoticeBanner.update(this, if (visible) layerPrefs else null, "map")
    }

    private fun showCameraStream(cameraId: String) {
        val density = resources.displayMetrics.density
        val web = findViewById<WebView>(R.id.cameraInfoWeb)
        // Loads a blank page so the web view stops showing the previous content before it is
        // hidden.
        web.loadUrl("about:blank")
        web.visibility = View.GONE
        val stream = findViewById<View>(R.id.cameraInfoStream)
        stream.visibility = View.VISIBLE
        // 串流畫面寬度扣除左右邊距，高度依 16:9
        val layoutParams = stream.layoutParams
        // Example: 1080 px wide at density 3 gives (1080 − 144) × 9 / 16 = 526 px high.
        layoutParams.height = ((stream.resources.displayMetrics.widthPixels - 48 * density) * 9 / 16).toInt()
        stream.layoutParams = layoutParams
        findViewById<ImageView>(R.id.cameraInfoImage).setImageDrawable(null)
        val status = findViewById<TextView>(R.id.cameraInfoStreamStatus)
        status.text = "連線中…"
        status.visibility = View.VISIBLE
        // Set before opening the stream so later updates can be matched to this camera.
        currentCameraId = cameraId
        setCameraMode("mjpeg")
        getStreamController().open(cameraId)
    }

    // ── 類別快捷點 ────────────────────────────────────────────────

    private fun focusCamera(ctrl: LiveLayerController, ctx: ReportMapActivity,
                            map: MapLibreMap, lat: Double, lng: Double, cat: String, isStar: Boolean) {
        if (!ctrl.isLayerEnabled(cat)) {
            // A null source turns the category on without logging a toggle event.
            ctx.toggleLiveLayer(cat, true, null)
        }
        // Favorites-only mode is turned off when the target is not a favorite, so the target stays
        // visible.
        if (ctrl.isFavoritesOnly && !isStar) {
            ctrl.setFavoritesOnly(false)
            ctx.updateFavoriteIcon(); ctx.updateLiveChips(); ctx.saveCameraPrefs()
        }
        map.w(CameraUpdateFactory.newLatLngZoom(LatLng(lat, lng), 13.0))
    }

    private fun openPendingPost() {
        selectCode?.let { code ->
            selectCode = null
            // Focus on the map if the post is already loaded; otherwise open its detail page.
            cameraMarkers.values.find { it.code == code }?.let { focusOnStorm(it); return }
            startActivity(Intent(this, ReportDetailActivity::class.java).putExtra("post_code", code).putExtra("owner", false)); return
        }
        // Zero or negative means there is nothing pending. -1 marks the id as used.
        val postId = lastUpdateMillis2.takeIf { it > 0L } ?: return
        lastUpdateMillis2 = -1L
        cameraMarkers[postId]?.let { focusOnStorm(it); return }
        startActivity(Intent(this, ReportDetailActivity::class.java).putExtra("post_id", postId).putExtra("owner", false))
    }
}
