package com.norrator.getweatherAPP.report

import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.RectF
import android.location.Location
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.norrator.getweatherAPP.R
import com.google.android.gms.tasks.CancellationTokenSource
import com.google.gson.JsonObject
import org.json.JSONObject
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style
import org.maplibre.geojson.Feature
import org.maplibre.geojson.Point

class ReportMapActivity : AppCompatActivity(), LiveSearchSheet.SheetHost {

    private var lastUpdateMillis: Long = 0L
    private var map: MapLibreMap? = null
    private var typhoonCameraMoved = false
    private var userLatLng: LatLng? = null
    private var hasUserPannedRadar = false
    private var mapStyle: Style? = null
    private var radarLayer: RadarLayerController? = null
    private var lightningLayer: LightningLayerController? = null
    private var typhoonLayer: TyphoonLayerController? = null
    private var cameraLiveLoader: MjpegFrameLoader? = null
    private var liveLayer: LiveLayerController? = null
    private var currentCameraId: String? = null
    private var cameraLoadCount = 0
    private var lastFetchMillis = 0L
    private var markerState: ReportMarkerState? = null
    private var lightningLatLng: LatLng? = null
    private val defaultCenter: LatLng
    private val reportMarkers = HashMap<String, Any>()
    private var activeLayer: String? = null
    private val cameraMarkers = HashMap<String, Any>()
    private val cameraLayerId: String
    private val markerSize: Int
    private val snapLevels: FloatArray
    private val cameraOffsets: FloatArray
    private var bearing = 0f
    private val paywallLauncher: PaywallLauncher
    private var cmsDetailOpen = false

    companion object {
        private val HELP_URLS = mapOf(
            "live" to "https://help.mapapp.example/traffic_help.html?os=and",
            "typhoon" to "https://help.mapapp.example/typhoon_help.html?os=and"
        )
    }

    private fun showTyphoonModelGate(spec: TyphoonLayerController.TyphoonFormat.ModelSpec, d: Dialog) {
        // Without a typhoon layer no gate is shown.
        val tl = typhoonLayer ?: return
        PremiumGateSheet.showPremiumGate(
            activity = this,
            feature = PremiumFeature.TYPHOON_MODELS,
            paywallLauncher = paywallLauncher,
            modelId = modelKeyOf(spec.id),
            onOpenPaywall = { openTyphoonPaywall(d, this, spec, tl) },
            onWatchProPlus = { expiryMillis -> showUnlockedRouteDialog(d, this, spec, tl, expiryMillis) }
        )
    }

    private fun onLiveFrameSelected(layer: TimelineLayer, activity: ReportMapActivity) {
        layer.showLatest()
        logMapFrameSelect(activity, "live")
    }

    private fun setPreviewBitmap(view: ImageView, bmp: Bitmap) {
        view.setImageBitmap(bmp)
    }

    private fun onRadarClick(activity: ReportMapActivity, view: View) {
        activity.radarLayer?.togglePlayback()
    }

    // Service-area features, marked with "_sa" so the detail page can tell them apart
    private fun queryServiceAreaFeatures(map: MapLibreMap, rect: RectF): List<JSONObject> {
        // Features without properties are dropped; the rest are copied through their JSON text
        // before "_sa" is added.
        return map.queryRenderedFeatures(rect, "live-sa").mapNotNull { feature ->
            feature.properties()?.let { JSONObject(it.toString()).put("_sa", true) }
        }
    }

    private fun showEvtCameraPage(event: JSONObject) {
        // Stop the previous stream and clear the camera id before the card is reused for an event,
        // which has no stream.
        hideInfoCard()
        cameraLiveLoader?.stop()
        currentCameraId = null
        cameraLoadCount++
        findViewById<TextView>(R.id.cameraInfoTitle).text = buildEventTitle { key: String -> optStringOrEmpty2(event, key) }
        findViewById<TextView>(R.id.cameraInfoDesc).text = "國道事件"
        bindCameraHeader(event)
        val web = findViewById<WebView>(R.id.cameraInfoWeb)
        // Blank the page so the previous camera's content is not left loaded in the hidden view.
        web.loadUrl("about:blank")
        web.visibility = View.GONE
        findViewById<View>(R.id.cameraInfoStream).visibility = View.GONE
        findViewById<View>(R.id.cameraOpenExternal).visibility = View.GONE
        eventDetailView().apply {
            text = buildEventDetail { key: String -> optStringOrEmpty2(event, key) }
            visibility = View.VISIBLE
        }
        findViewById<View>(R.id.cameraInfoCard).visibility = View.VISIBLE
        onInfoCardShown()
        val lat = event.optDouble("lat")
        val lon = event.optDouble("lon")
        // optDouble yields NaN for a missing or non-numeric field, so the marker is skipped unless
        // both coordinates parse.
        if (!lat.isNaN() && !lon.isNaN()) {
            showSelectionMarker(LatLng(lat, lon), null)
        }
    }

    private fun selectTyphoonModel(spec: TyphoonLayerController.TyphoonFormat.ModelSpec, activity: ReportMapActivity, tl: TyphoonLayerController) {
        // The disclaimer only appears for non-official models and only until the stored flag says
        // it was shown.
        if (!spec.isOfficial && !activity.isTyphoonModelDisclaimerShown()) activity.showModelDisclaimer()
        tl.setModelEnabled(spec.id, true)
        AnalyticsLogger.logEvent(activity, "typhoon_model_select", mapOf("model" to activity.modelKeyOf(spec.id), "on" to true))
    }

    private fun onRadarFrameSelected(layer: TimelineLayer, index: Int) {
        (layer as RadarLayerController).selectFrame(index)
    }

    private fun showRadarPausedLabel(label: TextView, show: Boolean) { label.text = "影像暫停服務"; label.visibility = if (show) View.VISIBLE else View.GONE }

    private fun onLocateClick(activity: ReportMapActivity, m: MapLibreMap, v: View) { activity.lightningLatLng?.let { m.d(CameraUpdateFactory.newLatLng(it)) } }

    private fun saveLiveCamera() {
        val position = map?.cameraPosition ?: return
        val target = position.target ?: return
        // Coordinates are stored as floats, so the restored camera can be slightly off the saved
        // one.
        livePrefs().edit()
            .putFloat("live_cam_lat", target.latitude.toFloat())
            .putFloat("live_cam_lng", target.longitude.toFloat())
            .putFloat("live_cam_zoom", position.zoom.toFloat())
            .putBoolean("live_fav_only", liveLayer?.isFavoritesOnly() == true)
            .apply()
    }

    private fun optStringOrEmpty2(obj: JSONObject, key: String): String = obj.optString(key)

    private fun openTyphoonPaywall(d: Dialog, activity: ReportMapActivity, spec: TyphoonLayerController.TyphoonFormat.ModelSpec, tl: TyphoonLayerController) {
        d.dismiss()
        // The pending action is registered before the paywall opens, so the model is selected once
        // Pro unlocks it.
        PremiumManager.setPendingAction(activity) { onTyphoonModelsUnlocked(activity, spec, tl) }
        activity.startActivity(Intent(activity, ProPaywallActivity::class.java))
    }

    private fun logMapFrameSelect(activity: ReportMapActivity, frame: String) {
        // Only frame selections made while lightning is active are logged.
        if (activity.activeLayer == "lightning") AnalyticsLogger.logEvent(activity, "map_frame_select", mapOf("layer" to activity.activeLayer, "frame" to frame))
    }

    private fun isTyphoonModelDisclaimerShown(): Boolean =
        getSharedPreferences("map_prefs", 0).getBoolean("ty_model_disclaimer", false)

    private fun onRadarConvClick(activity: ReportMapActivity, tile: View) {
        val r = activity.radarLayer ?: return
        // Turning the layer off is always allowed; turning it on needs the RADAR_CONV unlock,
        // otherwise the gate is requested.
        if (r.isConvOn() || PremiumManager.isUnlocked(PremiumFeature.RADAR_CONV)) activity.setRadarConvEnabled(!r.isConvOn()) else activity.requestConvGate()
    }

    private fun selectLayer(layer: String) {
        // Save the live camera before activeLayer changes, because leaving live is only detected
        // by comparing the old value with the new one.
        if (activeLayer == "live" && layer != "live") {
            saveLiveCamera()
        }
        activeLayer = layer
        highlightLayerTab(layer)
        updateLayerChips()
        val title = when (layer) {
            "typhoon" -> "颱風資訊"
            "live" -> "交通實況"
            "radar" -> "雷達回波"
            "lightning" -> "閃電"
            else -> "報天氣"
        }
        AnalyticsLogger.logScreenView(this, title)
        refreshHeaderButtons()
        findViewById<View>(R.id.btnMapShare).visibility = if (layer == "report") View.GONE else View.VISIBLE
        findViewById<View>(R.id.btnLayerHelp).visibility = if (HELP_URLS.containsKey(layer)) View.VISIBLE else View.GONE
        // Every layer is detached and every control set hidden first, so at most one layer's
        // overlay and controls are showing after the switch.
        radarLayer?.detach()
        lightningLayer?.detach()
        typhoonLayer?.detach()
        liveLayer?.detach()
        setTyphoonControlsVisible(false)
        setRadarControlsVisible(false)
        setLightningControlsVisible(false)
        setLiveControlsVisible(false)
        findViewById<View>(R.id.typhoonEmptyLabel).visibility = View.GONE
        findViewById<View>(R.id.typhoonWarnBanner).visibility = View.GONE
        findViewById<View>(R.id.typhoonToggleBar).visibility = View.GONE
        findViewById<View>(R.id.tyLegend).visibility = View.GONE
        findViewById<View>(R.id.tyCycloneBar).visibility = View.GONE
        overlayPanel().setVisible(false)
        hideInfoCard()
        // Each overlay branch returns early, so report controls and markers are only shown for
        // "report" or an unknown layer name.
        when (layer) {
            "typhoon" -> {
                hideReportPreview()
                setReportMarkersVisible(false)
                setReportControlsVisible(false)
                typhoonCameraMoved = false
                mapStyle?.let { style -> typhoonLayer?.attach(style) }
                loadTyphoonData()
                return
            }
            "live" -> {
                hideReportPreview()
                setReportMarkersVisible(false)
                setReportControlsVisible(false)
                setLiveControlsVisible(true)
                mapStyle?.let { style -> liveLayer?.attach(style) }
                loadLiveData()
                return
            }
            "radar" -> {
                hideReportPreview()
                setReportMarkersVisible(false)
                setReportControlsVisible(false)
                setRadarControlsVisible(true)
                loadRadarFrames()
                // Reset after loading frames, so radar starts each visit as not panned by the
                // user.
                hasUserPannedRadar = false
                mapStyle?.let { style -> radarLayer?.attach(style) }
                val m = map
                // Below zoom 6 the camera jumps to zoom 6 on the user's position, or on
                // defaultCenter when none is known.
                if (m != null && m.cameraPosition.zoom < 6.0) {
                    m.d(CameraUpdateFactory.newLatLngZoom(userLatLng ?: defaultCenter, 6.0))
                }
                return
            }
            "lightning" -> {
                hideReportPreview()
                setReportMarkersVisible(false)
                setReportControlsVisible(false)
                setLightningControlsVisible(true)
                mapStyle?.let { style -> lightningLayer?.attach(style) }
                val m = map
                if (m != null && m.cameraPosition.zoom < 6.0) {
                    m.d(CameraUpdateFactory.newLatLngZoom(userLatLng ?: defaultCenter, 6.0))
                }
                return
            }
        }
        setReportControlsVisible(true)
        setReportMarkersVisible(true)
        val m = map
        if (m != null && m.cameraPosition.zoom < 6.0) {
            // When zooming in, this returns without checking the report cache below.
            animateToZoom(userLatLng ?: defaultCenter, 6.0)
            return
        }
        // Reload reports when nothing is cached or the cache is older than five minutes
        if (reportMarkers.isEmpty() || System.currentTimeMillis() - lastFetchMillis > 300000L) {
            loadReports()
        }
    }

    private fun showCmsInfo(feature: Feature) {
        // showInfoCard clears the card's click listener and hides the share button, so both are
        // set again after it.
        closeCameraPage()
        val props = feature.properties() ?: return
        val timed = jsonBoolean(props, "tt")
        val routine = jsonBoolean(props, "routine")
        val fee = jsonBoolean(props, "fee")
        val title = SpannableStringBuilder("電子告示－" + LiveLayerController.cmsTypeLabel(timed, routine, fee))
        val place = listOf(
            jsonString(props, "road"),
            DirectionNames.label(jsonString(props, "dir")),
            jsonString(props, "km"),
            jsonString(props, "loc")
        ).filter { it.isNotEmpty() }.joinToString("\u3000")
        if (place.isNotEmpty()) {
            // The spans start before the newline, so only the place line is shrunk to 0.8 and
            // recoloured; 33 is SPAN_EXCLUSIVE_EXCLUSIVE.
            val start = title.length
            title.append("\n" + place)
            title.setSpan(RelativeSizeSpan(0.8f), start, title.length, 33)
            title.setSpan(ForegroundColorSpan(ContextCompat.getColor(this, R.color.report_text_sub)), start, title.length, 33)
        }
        cmsDetailOpen = false
        showInfoCard(title, jsonString(props, "text"))
        // Runs after showInfoCard, which resets the detail view's background, padding, colour,
        // size and typeface.
        styleCmsDetail(findViewById<TextView>(R.id.typhoonInfoDetail), timed, routine, fee)
        val json = JSONObject(props.toString())
        trackItemOpen("cms", json, 1)
        findViewById<View>(R.id.typhoonInfoCard).setOnClickListener { v -> onCmsCardClick(this, json, v) }
        val share = findViewById<View>(R.id.typhoonInfoShare)
        share.visibility = View.VISIBLE
        share.setOnClickListener { v -> onCmsShareClick(this, json, v) }
        val icon = cmsIconRes(timed, routine, fee, LiveFavorites.isFavorite(this, jsonString(props, "id")))
        val point = feature.geometry() as? Point
        if (point != null) {
            showSelectionMarker(LatLng(point.latitude(), point.longitude()), icon)
        }
    }

    private fun onTyphoonModelsUnlocked(activity: ReportMapActivity, spec: TyphoonLayerController.TyphoonFormat.ModelSpec, tl: TyphoonLayerController) {
        AnalyticsLogger.logEvent(activity, "gate_unlock", mapOf("feature" to PremiumFeature.TYPHOON_MODELS.id, "by" to "pro"))
        selectTyphoonModel(spec, activity, tl)
    }

    /**
     * Precedence is timed, then routine, then fee, then the warning icon; favorite only picks the
     * "_love" variant.
     */
    private fun cmsIconRes(timed: Boolean, routine: Boolean, fee: Boolean, favorite: Boolean): Int {
        if (timed) {
            return if (favorite) R.drawable.map_cms_time_love else R.drawable.map_cms_time
        }
        if (routine) {
            return if (favorite) R.drawable.map_cms_normal_love else R.drawable.map_cms_normal
        }
        if (fee) {
            return if (favorite) R.drawable.map_cms_fee_love else R.drawable.map_cms_fee
        }
        return if (favorite) R.drawable.map_cms_warning_love else R.drawable.map_cms_warning
    }

    private fun animateToZoom(target: LatLng, zoom: Double) {
        val m = map ?: return
        // onZoomFinished runs on both finish and cancel, so the follow-up happens even if the
        // animation is interrupted.
        m.x(CameraUpdateFactory.newLatLngZoom(target, zoom), object : MapLibreMap.CancelableCallback {
            override fun onFinish() {
                onZoomFinished()
            }

            override fun onCancel() {
                onZoomFinished()
            }
        })
    }

    private fun onLayerPickerClick(activity: ReportMapActivity, view: View) {
        activity.showLayerPicker()
    }

    private fun focusPost(post: MapPost) {
        map?.w(CameraUpdateFactory.newLatLngZoom(LatLng(post.lat, post.lng), 10.5))
        showPostPreview(post.id, LatLng(post.lat, post.lng), ReportIcons.resolve(post.type, post.subtype))
    }

    /**
     * Missing, non-primitive or unreadable values are false; a string primitive counts as true
     * only when it reads "true".
     */
    private fun jsonBoolean(obj: JsonObject, key: String): Boolean {
        try {
            val element = obj.get(key)?.takeIf { it.isJsonPrimitive }
            if (element != null && element.asBoolean) {
                return true
            }
        } catch (e: Exception) {
            // values that are not booleans count as false
        }
        return false
    }

    private fun showUnlockedRouteDialog(d: Dialog, activity: ReportMapActivity, spec: TyphoonLayerController.TyphoonFormat.ModelSpec, tl: TyphoonLayerController, expiryMillis: Long) {
        selectTyphoonModel(spec, activity, tl); d.dismiss(); activity.showTyphoonLayerSheet()
        // The expiry is shown as hours and minutes in the device's time zone, for example 18:30.
        val time = java.text.SimpleDateFormat("HH:mm", java.util.Locale.TAIWAN).format(java.util.Date(expiryMillis))
        androidx.appcompat.app.AlertDialog.Builder(activity)
            .setMessage("多模式颱風路徑已解鎖，可以觀看到 $time").setPositiveButton("知道了", null).show()
    }

    private fun onRadarFrameIndex(activity: ReportMapActivity, index: Int) {
        activity.updateRadarFrame(index)
    }

    private fun locateUser() {
        // 0 is PERMISSION_GRANTED; without fine location the request is made and no fix is
        // attempted.
        if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") != 0) {
            requestLocationPermission()
            return
        }
        // 102 is the balanced power accuracy priority; a successful task can still deliver a null
        // location.
        val task = locationClient().getCurrentLocation(102, CancellationTokenSource().token)
        val onLocation: (Location?) -> Unit = { location -> onCurrentLocation(location) }
        task.addOnSuccessListener { onLocation(it) }.addOnFailureListener { onLocationFailed(it) }
    }

    private fun onSearchClick(activity: ReportMapActivity, view: View) {
        activity.openLiveSearch()
    }

    private fun setRadarConvEnabled(enabled: Boolean) { radarLayer?.setConvVisible(enabled); AnalyticsLogger.logEvent(this, "radar_conv_toggle", mapOf("on" to enabled)); updateRadarControls() }

    private fun onCmsCardClick(activity: ReportMapActivity, json: JSONObject, view: View) {
        AnalyticsLogger.logEvent(activity, "live_detail_open", LiveAnalyticsParams.build("cms", json))
        LiveDetailActivity.start(activity, "cms", json)
    }

    /**
     * The card is reused across features, so clickability, share visibility and text styling are
     * reset on every call.
     */
    private fun showInfoCard(title: CharSequence?, detail: CharSequence?) {
        val card = findViewById<View>(R.id.typhoonInfoCard)
        card.setOnClickListener(null)
        card.isClickable = false
        findViewById<View>(R.id.typhoonInfoShare).visibility = View.GONE
        findViewById<TextView>(R.id.typhoonInfoTitle).text = title ?: ""
        val detailView = findViewById<TextView>(R.id.typhoonInfoDetail)
        detailView.text = detail ?: ""
        detailView.background = null
        detailView.setPadding(0, 0, 0, 0)
        detailView.setTextColor(ContextCompat.getColor(this, R.color.report_text))
        // Unit 2 is scaled pixels, so the detail text is 13sp; typeface style 0 is normal.
        detailView.setTextSize(2, 13.0f)
        detailView.setTypeface(null, 0)
        findViewById<View>(R.id.typhoonInfoCard).visibility = View.VISIBLE
        onInfoCardShown()
    }

}
