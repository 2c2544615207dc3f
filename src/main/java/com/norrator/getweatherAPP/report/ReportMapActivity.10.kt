package com.norrator.getweatherAPP.report

import android.animation.ValueAnimator
import android.content.Intent
import android.graphics.RectF
import android.os.Handler
import android.view.View
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.ImageView
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import com.norrator.getweatherAPP.CompassCalibrator
import com.norrator.getweatherAPP.R
import com.google.android.material.card.MaterialCardView
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Point

class ReportMapActivity : AppCompatActivity(), LiveSearchSheet.SheetHost {

    // ========== Sensor & Compass ==========
    private var compassEnabled = false
    private var lastUpdateMillis = 0L

    // ========== Map & Camera ==========
    private var cameraSource: GeoJsonSource? = null
    private var map: MapLibreMap? = null
    private var centerLatLng: LatLng? = null
    private var animator: ValueAnimator? = null

    // ========== Selected Post ==========
    private var selectedPostId = 0L
    private var isDisplayed = false

    // ========== Results & Launchers ==========
    private lateinit var composeLauncher: ActivityResultLauncher<Intent>
    private var cameraLoadCount = 0
    private var radarLayer: RadarLayerController? = null
    private var lightningLayer: LightningLayerController? = null
    private var typhoonLayer: TyphoonLayerController? = null
    private var liveLayer: LiveLayerController? = null
    private var onFlowDone: (() -> Unit)? = null
    private var infoCallback: ((Any?) -> Unit)? = null


    // ========== Layer Control ==========
    private var activeLayer: String? = null // 目前哪個圖層在跑資料

    /**
     * Only radar and lightning have an ObservationSource. Any other layer id gives null.
     */
    private fun currentLayerController(): ObservationSource? = when (activeLayer) {
        "radar" -> radarLayer
        "lightning" -> lightningLayer
        else -> null
    }

    // ========== Central Location & UI ==========
    private val defaultCenter = LatLng()

    private fun buildPostsGeoJson(posts: List<MapPost>): String {
        // sortKeys is indexed in the same order as posts, so sortKeys[i] belongs to posts[i].
        val sortKeys = computeSortKeys(posts)
        val features = JSONArray()
        posts.forEachIndexed { i, post ->
            features.put(JSONObject().apply {
                put("type", "Feature")
                put("geometry", JSONObject().apply {
                    put("type", "Point")
                    // GeoJSON order: longitude first, then latitude.
                    put("coordinates", JSONArray().put(post.lng).put(post.lat))
                })
                put("properties", JSONObject().apply {
                    put("pid", post.postId)
                    put("wx", WeatherCodes.toIconKey(post.weatherType, post.hasMedia))
                    put("snippet", ellipsize(post.snippet, 20))
                    put("likes", post.likeCount)
                    put("sk", sortKeys[i])
                })
            })
        }
        return JSONObject().apply {
            put("type", "FeatureCollection")
            put("features", features)
        }.toString()
    }

    private val forecastChips = HashMap<String, ForecastDataChips>()


    private lateinit var appPrefs: CompassCalibrator
    private lateinit var convGateKey: PremiumGateContent

    private lateinit var uiHandler: Handler
    private lateinit var dismissRunnable: Runnable

    private val cameraMarkers = HashMap<Long, MapPost>()


    private fun focusLiveItem(entry: LiveSearchSheet.SearchEntry) {
        val live = liveLayer ?: return
        val map = this.map ?: return
        val obj = entry.json ?: return
        val coords = entry.coords
        // The bounds are built from these points, so an entry with no coordinates is ignored.
        if (coords.isEmpty()) return
        val d = resources.displayMetrics.density

        val rt = obj.optString("rt", null)
        val rnoFull = obj.optString("id")
        val roadTitle = obj.optString("road")
        val kind = LiveLayerController.classifyRoadKind(rt, rnoFull, roadTitle)
        val roadClass = live.findFwyClassKey(kind)
        // Enables the road class's layer first so the focused route is actually drawn.
        if (!live.isLayerEnabled(roadClass)) {
            selectLiveLayer(roadClass, true, null)
        }

        val boundsBuilder = LatLngBounds.Builder()
        // GeoJSON coordinates are [lng, lat], so c[1] is latitude.
        for (c in coords) boundsBuilder.include(LatLng(c[1], c[0]))
        val bounds = boundsBuilder.build()

        // 預留底部 Sheet 面板的安全空間 (Padding)，確保中心點不被遮擋
        val padding = intArrayOf(
            (40 * d).toInt(),
            (120 * d).toInt(),
            (40 * d).toInt(),
            (320 * d).toInt()
        )

        // MapLibre padding order is left, top, right, bottom. The 320 dp bottom inset keeps the
        // fitted route above the sheet.
        val camera = map.getCameraForLatLngBounds(bounds, padding)
        camera?.let {
            // 限制縮放等級，避免單點重疊時過度放大
            val targetZoom = minOf(it.zoom, 15.0)
            map.d(org.maplibre.android.camera.CameraUpdateFactory.newLatLngZoom(it.target!!, targetZoom))
        }

        dismissCameraInfo()

        val rno = entry.key
        applySearchSelection(obj, rno, live, entry, this)

        // Routes that are not loaded yet get selected again once loading finishes
        var pending: (() -> Unit)? = null
        // If the route is not loaded yet, the selection is applied again through onFlowDone. Keys
        // containing "tpe:" never wait.
        if (live.findFwyRoute(rno) == null && !rno.contains("tpe:")) {
            pending = {
                resetPendingSelection(this, obj, rno, live, entry)
            }
        }
        // Always overwrites onFlowDone, so a null here cancels a pending selection left from an
        // earlier search entry.
        onFlowDone = pending
    }


    // ========== Layer Selector ==========

    private fun onLayerSelected(config: MapLayerConfig) {

        // Disabled layers only show a toast and leave the active layer unchanged.
        if (!config.isEnabled) {
            android.widget.Toast.makeText(
                this, R.string.report_layer_coming_soon, android.widget.Toast.LENGTH_SHORT
            ).show()
            return
        }
        // Picking the layer that is already active does nothing.
        if (config.id == activeLayer) return
        showOfflineToast()
        setActiveLayer(config.id)
    }

    // ========== Draggable Views ==========

    private fun makeDraggable(view: View, key: String) {
        // The "drag" tag marks views already set up, so a repeat call does not restore the offset
        // or attach the listener twice.
        if (view.tag == "drag") return
        view.tag = "drag"
        view.isClickable = true
        val prefs = getSharedPreferences("map_prefs", MODE_PRIVATE)
        // Saved offsets are stored per key as key_tx / key_ty and default to 0.
        view.translationX = prefs.getFloat(key + "_tx", 0f)
        view.translationY = prefs.getFloat(key + "_ty", 0f)
        // Clamping is posted so it runs after layout. A saved offset may fall outside the bounds
        // measured on the current screen.
        view.post { clampTranslationY(view, this) }
        // These refs hold the drag start point across touch events of one gesture.
        val startX = Ref.FloatRef()
        val startY = Ref.FloatRef()
        view.setOnTouchListener { v, event -> onDragTouch(startX, startY, this, prefs, key, v, event) }
    }

    // ========== Compass ==========

    private fun toggleCompass() {
        compassEnabled = !compassEnabled
        findViewById<ImageButton>(R.id.btnCompass)
            .setImageResource(if (compassEnabled) R.drawable.ic_explore_off else R.drawable.ic_explore)
        findViewById<View>(R.id.compassIndicator).visibility = if (compassEnabled) View.VISIBLE else View.GONE
        if (compassEnabled) {
            startSensors()
            return
        }
        stopSensors()
        // Turning the compass off also resets the bearing, so the map does not stay rotated.
        resetCompassBearing()
    }

    // ========== Post Preview ==========

    private fun showPostPreview(postId: Long, target: LatLng, wx: String) {
        selectedPostId = postId
        centerLatLng = target
        // isDisplayed is sent as the "owner" extra when the detail opens. It is reset so the
        // previous post's value does not carry over.
        isDisplayed = false
        map?.d(org.maplibre.android.camera.CameraUpdateFactory.newLatLng(target))
        findViewById<ImageView>(R.id.centerIcon).setImageResource(WeatherCodes.iconResFor(wx))
        cameraSource?.a(toGeoJsonPoint(target))
        findViewById<View>(R.id.crosshair).visibility = View.VISIBLE
        updateCrosshair()
        findViewById<View>(R.id.fabCompose).visibility = View.GONE
        findViewById<MaterialCardView>(R.id.previewCard).visibility = View.VISIBLE
        // Only posts cached in cameraMarkers are bound into the preview card.
        cameraMarkers[postId]?.let { bindPreview(it) }
    }

    // ========== Sheet ==========

    private fun showLayerSheet() {
        val live = liveLayer ?: return
        val sheet = com.google.android.material.bottomsheet.BottomSheetDialog(this)
        val d = resources.displayMetrics.density
        val root = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(dp(d, 20), dp(d, 16), dp(d, 20), dp(d, 20))
        }
        root.addView(createSheetHeader(sheet, "實況圖層"))
        for ((key, title) in layerOptions) {
            val row = android.widget.LinearLayout(this).apply {
                orientation = android.widget.LinearLayout.HORIZONTAL
                gravity = android.view.Gravity.CENTER_VERTICAL
            }

            val cb = widget.LayerCheckBox(this).apply { isChecked = live.isLayerEnabled(key) }

            row.addView(cb)
            row.addView(android.widget.TextView(this).apply {
                this.text = title
                setTextColor(androidx.core.content.ContextCompat.getColor(this@ReportMapActivity, R.color.report_text))
                textSize = 15f
            })
            row.setOnClickListener { toggleLayerRow(cb, it) }
            cb.setOnCheckedChangeListener { button, isChecked ->
                onSheetToggle(this, key, button, isChecked)
            }
            root.addView(row)
        }
        sheet.setContentView(root)
        sheet.show()
    }

    companion object {
        private fun onMapClick(activity: ReportMapActivity, map: MapLibreMap, latLng: LatLng): Boolean {


            // Hit order on the typhoon layer is track and forecast points, then warning areas,
            // then county fill. The first hit consumes the click.
            if (activity.activeLayer == "typhoon") {
                val point = map.projection.toScreenLocation(latLng)
                val typhoonFeatures = map.queryRenderedFeatures(
                    point, "ty-pts", *TyphoonLayerController.forecastPointLayers(), "ty-track-pts"
                ).firstOrNull()
                if (typhoonFeatures != null && typhoonFeatures.hasProperty("detail")) {
                    AnalyticsLogger.logEvent(
                        activity, "typhoon_point_open", mapOf(
                            "stage" to typhoonFeatures.getStringProperty("stage"),
                            "hour" to typhoonFeatures.getNumberProperty("hour")?.toInt(),
                            "cyclone" to typhoonFeatures.getStringProperty("cyclone"),
                            "model" to typhoonFeatures.getStringProperty("model")
                                ?.let(activity::mapModelName)
                        )
                    )
                    activity.setTyphoonInfoText(
                        typhoonFeatures.getStringProperty("title"),
                        typhoonFeatures.getStringProperty("detail")
                    )
                    return true
                }

                val warnFeature = map.queryRenderedFeatures(point, "ty-warn-fill").firstOrNull()
                if (warnFeature != null && warnFeature.hasProperty("detail")) {
                    AnalyticsLogger.logEvent(
                        activity, "typhoon_warn_open", mapOf(
                            "type" to warnFeature.getStringProperty("title"),
                            "area" to warnFeature.getStringProperty("area")
                        )
                    )
                    activity.setTyphoonInfoText(
                        warnFeature.getStringProperty("title"),
                        warnFeature.getStringProperty("detail")
                    )
                    return true
                }

                val countyName = map.queryRenderedFeatures(point, "district-fill").firstOrNull()?.takeIf { it.hasProperty("COUNTYNAME") }?.getStringProperty("COUNTYNAME")
                // A tap on no county, or on a county without a summary, hides the info panel and
                // leaves the click unconsumed.
                val (title, detail) = countyName?.let { activity.typhoonLayer?.buildCountySummary(it) } ?: run {
                    activity.hideTyphoonInfo()
                    return false
                }
                AnalyticsLogger.logEvent(activity, "typhoon_county_open", mapOf("county" to title))
                activity.setTyphoonInfoText("$title 風雨預測", detail)
                return true
            }
            if (activity.activeLayer == "live") {
                val screenPoint = map.projection.toScreenLocation(latLng)
                val rawX = screenPoint.x
                val rawY = screenPoint.y
                val d = activity.resources.displayMetrics.density
                // The hit box is 12 dp on each side (72 px square at density 3). Cameras use a
                // wider 24 dp radius.
                val hitPx = 12f * d

                val box = RectF(rawX - hitPx, rawY - hitPx, rawX + hitPx, rawY + hitPx)


                val cams = activity.liveLayer?.queryCamsAt(map, screenPoint, 24f * d) ?: emptyList()
                if (cams.isNotEmpty()) {

                    // _cms and _evt tag the merged JSON objects so the camera list can tell signs
                    // and events apart from cameras.
                    val cms = map.queryRenderedFeatures(box, "live-cms-pts").mapNotNull { f ->
                        f.properties()?.let { JSONObject(it.toString()).put("_cms", true) }
                    }

                    val evt = map.queryRenderedFeatures(box, "live-evt-pts").mapNotNull { f ->
                        f.properties()?.let { JSONObject(it.toString()).put("_evt", true) }
                    }

                    // When any camera is hit, nearby events, signs and service areas are listed
                    // with it, in this order.
                    activity.showCameras(cams + evt + cms + activity.queryLiveSaFeatures(map, box))
                    return true
                }

                val saHits = activity.queryLiveSaFeatures(map, box)
                if (saHits.isNotEmpty()) {
                    activity.showCameras(saHits)
                    return true
                }

                map.queryRenderedFeatures(box, "live-evt-pts").firstOrNull()?.let { feat ->
                    activity.showEventDetails(feat)
                    return true
                }

                map.queryRenderedFeatures(box, "live-cms-pts").firstOrNull()?.let { feat ->
                    activity.showTyphoonInfo(feat)
                    return true
                }

                map.queryRenderedFeatures(box, "live-fwy-line").firstOrNull()?.let { feat ->
                    activity.showFeatureDetails(feat)
                    return true
                }

                // A tap on nothing closes both info panels.
                activity.dismissCameraInfo()
                activity.hideTyphoonInfo()
                return false
            }
            // Post pins respond only on the report layer.
            if (activity.activeLayer != "report") return false

            // The pin layer is tried first, and the text label is the fallback hit target.
            var feat = map.queryRenderedFeatures(map.projection.toScreenLocation(latLng), "post-pin").firstOrNull()
            if (feat == null) {
                feat = map.queryRenderedFeatures(map.projection.toScreenLocation(latLng), "post-label").firstOrNull()
            }
            if (feat != null) {
                val pid = feat.getNumberProperty("pid")?.toLong()
                if (pid != null) {
                    // Above zoom 11, a tap covering several posts opens a list instead of a single
                    // preview.
                    if (map.cameraPosition.zoom > 11) {
                        val reports = activity.queryPostsAt(map, map.projection.toScreenLocation(latLng))
                        if (reports.size > 1) {
                            activity.showNearbyReports(reports)
                            return true
                        }
                    }
                    // The preview centres on the feature's own point rather than the tap position.
                    var target = latLng
                    (feat.geometry() as? Point)?.let { point ->
                        target = LatLng(point.latitude(), point.longitude())
                    }
                    // "多雲" is the icon key used when a feature has no wx property.
                    val wx = if (feat.hasProperty("wx")) {
                        feat.getStringProperty("wx")
                    } else {
                        "多雲"
                    }
                    activity.showPostPreview(pid, target, wx!!)
                }
                return true
            } else {
                activity.clearPreview()
            }
            return false
        }

        fun onPostsRefresh(activity: ReportMapActivity) = activity.scheduleHide()

        private fun applyIconResource(iconRes: Int, iv: ImageView) = iv.setImageResource(iconRes)


        private fun onLocateClick(activity: ReportMapActivity) = activity.updatePostLabelLayer()
        private fun onSearchSheetClick(activity: ReportMapActivity, v: View) = activity.startActivity(Intent(activity, MyReportsActivity::class.java))

        private fun onCloseClick(activity: ReportMapActivity, v: View) = activity.finish()
        private fun onOpenDetailClick(activity: ReportMapActivity, v: View) {
            // selectedPostId starts at 0, so the detail screen opens only after a post has been
            // selected.
            if (activity.selectedPostId > 0L) activity.composeLauncher.launch(
                Intent(activity, ReportDetailActivity::class.java)
                    .putExtra("post_id", activity.selectedPostId)
                    .putExtra("owner", activity.isDisplayed)
            )
        }

        fun setLastUpdateMillis(activity: ReportMapActivity, millis: Long) { activity.lastUpdateMillis = millis }

        private fun onCompassToggleClick(activity: ReportMapActivity, v: View) = activity.toggleCompass()
        fun reloadMapState(activity: ReportMapActivity) = activity.reloadPosts()
        private fun onNearbyClick(activity: ReportMapActivity, v: View) = activity.appPrefs.show(activity)
        private fun spacingPair(i: Int, thumbs: Boolean, activity: ReportMapActivity, smallStep: Float, z: Double): Pair<Float, Float> {
            val zs = LiveLayerController.zoomScale(z, thumbs, activity.liveLayer?.isFavoritesOnly() == true)
            // The x offset grows linearly with the index: i = 2, zs = 1, smallStep = 0.5 gives 70
            // px. The y offset is always 0.
            return (i * 70f * zs * smallStep) to 0f
        }

        private fun resetPendingSelection(
            activity: ReportMapActivity,
            obj: JSONObject,
            rno: String?,
            live: LiveLayerController,
            entry: LiveSearchSheet.SearchEntry
        ) {
            // Cleared before reapplying, so a pending selection runs at most once.
            activity.onFlowDone = null
            applySearchSelection(obj, rno, live, entry, activity)
        }

        private fun onMyLocationClick(activity: ReportMapActivity, v: View) = activity.requestCurrentLocation()

        private fun retryResize(
            retries: Int,
            loadIndex: Int,
            activity: ReportMapActivity,
            view: WebView,
            scale: Float
        ) {
            checkVideoResolution(
                loadIndex,
                activity,
                view,
                scale,
                retries - 1
            )
        }

        private fun resizeMapWebView(
            loadIndex: Int,
            activity: ReportMapActivity,
            scale: Float,
            view: WebView,
            retries: Int,
            rawSize: String?
        ) {
            // A newer camera load bumps cameraLoadCount, so a delayed result from an earlier load
            // is dropped here and cannot resize the view for a different feed.
            if (loadIndex != activity.cameraLoadCount) return

            // rawSize is expected to contain "WIDTHxHEIGHT". A null or unmatched string gives 0
            // for both sides and goes down the retry path.
            val sizeMatch = Regex("(\\d+)x(\\d+)").find(rawSize ?: "")
            val w = sizeMatch?.groupValues?.get(1)?.toFloatOrNull() ?: 0f
            val h = sizeMatch?.groupValues?.get(2)?.toFloatOrNull() ?: 0f

            if (w <= 0f || h <= 0f) {

                // Retries after 500 ms, passing retries - 1 on to checkVideoResolution.
                view.postDelayed({ retryResize(retries, loadIndex, activity, view, scale) }, 500)
                return
            }

            // Keeps the source aspect ratio at a width of scale. With scale 1080, 1280x720 gives
            // 607, which is also the 16:9 floor. 720x1280 gives 1920, capped at 55% of screen
            // height (1320 on a 2400 px screen).
            val targetH = (h * scale / w)
                .toInt()
                .coerceIn(
                    (scale * 9 / 16).toInt(),
                    (activity.resources.displayMetrics.heightPixels * 0.55f).toInt()
                )
            // Layout params are only reassigned when the height changes, which avoids a relayout
            // on every check.
            if (view.layoutParams.height != targetH) {
                view.layoutParams = view.layoutParams.apply { height = targetH }
            }
        }

        private fun clampTranslationY(view: View, activity: ReportMapActivity) {
            view.translationY = view.translationY.coerceIn(
                activity.measureViewOffset(view),
                activity.maxTranslationY(view)
            )
        }
    }

}
