package com.norrator.getweatherAPP.report

import android.animation.LayoutTransition
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Rect
import android.hardware.SensorManager
import android.os.Build
import android.os.Handler
import android.text.SpannableStringBuilder
import android.view.View
import android.view.ViewGroup
import android.view.animation.RotateAnimation
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.media3.exoplayer.ExoPlayer
import com.norrator.getweatherAPP.CompassCalibrator
import com.norrator.getweatherAPP.R
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.gson.JsonObject
import java.util.Locale
import org.json.JSONObject
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.sources.GeoJsonSource

class ReportMapActivity : AppCompatActivity(), LiveSearchSheet.SheetHost {
    private var cameraSource: GeoJsonSource? = null
    private var selectCode: String? = null
    private var livePair: Pair<String, String>? = null
    private var myLocationSource: GeoJsonSource? = null
    private var animator: ValueAnimator? = null
    private var lastRefreshMillis: Long = 0L
    private var zoomLabel: TextView? = null
    private var compassEnabled: Boolean = false
    private var compassCalibrating: Boolean = false
    private var sensorManager: SensorManager? = null
    private var adBottomPadding: Int = 0
    private var adController: AdBannerController? = null
    private lateinit var mapView: MapView
    private var map: MapLibreMap? = null
    private var lastPauseTime: Long = 0L
    private var hasPendingFocus: Boolean = false
    private var cameraTarget: LatLng? = null
    private var player: ExoPlayer? = null
    private var isDisplayed: Boolean = false
    private var isDataLoaded: Boolean = false
    private var fadeAnimator: ValueAnimator? = null
    private var centerLatLng: LatLng? = null
    private var centerPending: Boolean = false
    private var mapStyle: Style? = null
    private var centerCallback: ((Double) -> Pair<Float, Float>)? = null
    private var radarLayer: RadarLayerController? = null
    private var cameraIndex: Int = 0
    private var lightningLayer: LightningLayerController? = null
    private var typhoonLayer: TyphoonLayerController? = null
    private var liveLayer: LiveLayerController? = null
    private var typhoonModelsListener: ((String) -> Unit)? = null
    private var radarConvListener: ((String) -> Unit)? = null
    private var contentView: View? = null
    private var layerPrefs: MapNotice? = null
    private var indicatorIcon: ImageView? = null
    private var progressSpin: RotateAnimation? = null
    /**
     * The location client is created on first use and then reused.
     */
    private val locationClientLazy = lazy { createLocationClient(this) }
    private var lastLiveFetchMillis: Long = 0L
    private val featureCache: HashMap<String, Any?> = HashMap()
    private var activeLayer: String? = null
    private val cameraMarkers: HashMap<String, Any?> = HashMap()
    private val crosshairSourceId: String
    private val myLocationImageId: String
    private val baseUrl: String
    private val compassCalibrator: CompassCalibrator
    private val locationListener: () -> Unit
    private val premiumListener: (Boolean) -> Unit
    private val bottomSheetLazy = lazy { createBottomSheet(this) }
    private val cameraDebouncer: Debouncer
    private val liveDebouncer: Debouncer
    private var liveFocusDone: Boolean = false
    private var cameraList: List<JSONObject> = emptyList()
    private val uiHandler: Handler
    private var selectPostId: Long = 0L

    companion object {
        @JvmStatic
        fun setLayerPrefs(activity: ReportMapActivity, prefs: MapNotice?) {
            activity.layerPrefs = prefs
        }

        private fun onDismissClick(activity: ReportMapActivity, view: View) {
            activity.dismissCameraInfo()
        }

        private fun showRadarOpacityBar(activity: ReportMapActivity) {
            activity.fadeRadarOpacityBar(true)
        }

        private fun applyWindowInsets(
            activity: ReportMapActivity,
            view: View,
            insets: WindowInsetsCompat
        ): WindowInsetsCompat {
            val systemInsets = insets.getInsets(WindowInsetsCompat.Type.h())
            val ids = intArrayOf(
                R.id.toolbar, R.id.topActions, R.id.mapControls, R.id.topStack,
                R.id.radarLegend, R.id.typhoonWarnBanner, R.id.liveLegend
            )
            // Every overlay view is shifted by the same inset value. The insets are returned
            // unconsumed so other listeners still receive them.
            for (id in ids) {
                activity.findViewById<View>(id).translationY = systemInsets.b.toFloat()
            }
            activity.adBottomPadding = systemInsets.d
            activity.updateAdInsets()
            return insets
        }

        private fun onSheetToggleChanged(
            activity: ReportMapActivity,
            layer: String,
            button: CompoundButton,
            checked: Boolean
        ) {
            activity.setLayerToggle(layer, checked, "sheet")
        }

        @JvmStatic
        fun readJsonString(json: JSONObject, key: String): String {
            return optStringOrEmpty2(json, key)
        }

        private fun createLocationClient(activity: ReportMapActivity): FusedLocationProviderClient {
            return LocationServices.getFusedLocationProviderClient(activity)
        }

        private fun onLiveDetailClick(activity: ReportMapActivity, view: View) {
            // With no item at cameraIndex, nothing is logged or opened.
            val item = activity.cameraList.getOrNull(activity.cameraIndex) ?: return
            // Flags are checked in the order _sa, _cms, _evt. An item carrying several flags gets
            // the first match, and one with none is treated as "cam".
            val kind = if (item.optBoolean("_sa")) "sa"
            else if (item.optBoolean("_cms")) "cms"
            else if (item.optBoolean("_evt")) "evt"
            else "cam"
            Analytics.logEvent(activity, "live_detail_open", LiveItems.analyticsParams(LiveItems.typeOf(item), item))
            LiveDetailActivity.start(activity, kind, item)
        }

        @JvmStatic
        fun onSyncedTimeSelected(activity: ReportMapActivity, time: Long) {
            showSyncedTimeDialog(activity, time)
        }

        @JvmStatic
        fun readGsonString(json: JsonObject, key: String): String {
            return optStringFromJsonObject(json, key)
        }

        private fun onMapReady(activity: ReportMapActivity, m: MapLibreMap) {
            // The map is stored at once, but every layer controller is created only after the
            // style finishes loading in onStyleLoaded.
            activity.map = m
            m.Q(13.0)
            m.q().G0(false)
            m.q().K0(false)
            m.q().o0(false)
            m.q().B0(false)
            m.q().j0(false)
            m.setStyle(Style.Builder().f(activity.resolveMapStyleUrl())) { style -> onStyleLoaded(activity, m, style) }
        }

        private fun createBottomSheet(activity: ReportMapActivity): TyphoonLegendSheet {
            // The cast requires mapRoot to be a CoordinatorLayout, and the lazy sheet must not be
            // created before the content view is set.
            val layout = activity.findViewById<View>(R.id.mapRoot) as CoordinatorLayout
            val legend = activity.findViewById<View>(R.id.tyLegend)
            val sheet = TyphoonLegendSheet(activity, layout, legend)
            sheet.onLayersClick = { onLegendLayersClick(activity) }
            return sheet
        }

        // Keeps edge swipes over the vertical middle of the map from triggering system gestures.
        private fun updateGestureExclusion(
            activity: ReportMapActivity,
            view: View,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int,
            oldLeft: Int,
            oldTop: Int,
            oldRight: Int,
            oldBottom: Int
        ) {
            val density = activity.resources.displayMetrics.density
            val zoneHeight = (200 * density).toInt()
            val zoneWidth = (28 * density).toInt()
            // The zone is centred vertically and clamped to the view. With density 2.0 it is 400
            // px tall and 56 px wide, so a 1000 px tall view gets top 300 and bottom 700. A view
            // shorter than 400 px gets the full height (0 to height).
            val zoneTop = ((view.height - zoneHeight) / 2).coerceAtLeast(0)
            val zoneBottom = (zoneHeight + zoneTop).coerceAtMost(view.height)
            // The same band is excluded on both the left and the right edge. The rects are rebuilt
            // on every layout pass, so they follow size changes.
            view.systemGestureExclusionRects = listOf(
                Rect(0, zoneTop, zoneWidth, zoneBottom),
                Rect(view.width - zoneWidth, zoneTop, view.width, zoneBottom)
            )
        }

        private fun showAdAnimated(activity: ReportMapActivity, view: View) {
            activity.indicatorIcon?.startAnimation(activity.progressSpin)
            view.visibility = View.VISIBLE
        }

        @JvmStatic
        fun setLoadingVisible(activity: ReportMapActivity, visible: Boolean) {
            activity.animateControlsVisible(visible)
        }

        private fun onStyleLoaded(activity: ReportMapActivity, map: MapLibreMap, style: Style) {
            activity.mapStyle = style
            // Post layers go onto the style before the map listeners are attached.
            activity.addPostLayers(style)
            activity.setupMapListeners(map)
            MapSession.start(activity)
            RadarLayerController.preload(activity)
            val radar = RadarLayerController(map, activity.lifecycleScope)
            radar.onFramesReady = { onRadarFramesReady(activity) }
            radar.onTimeText = { text -> onRadarTimeText(activity, text) }
            radar.onFrameChanged = { onRadarFrameChanged(activity) }
            radar.onLoadingChanged = { loading -> onRadarLoadingChanged(activity, loading) }
            radar.onRefreshNeeded = { refreshRadarIfActive(activity) }
            radar.onPlayStateChanged = { state -> onRadarPlayStateChanged(activity, state) }
            activity.radarLayer = radar
            activity.findViewById<View>(R.id.radarDateButton).setOnClickListener { view -> onPreviewClicked(activity, view) }
            activity.findViewById<View>(R.id.btnRadarPlay).setOnClickListener { view -> onPlayPauseClick(activity, view) }
            activity.findViewById<View>(R.id.btnRadarStop).setOnClickListener { view -> onRadarStopClick(activity, view) }
            activity.findViewById<View>(R.id.lightningBanner).setOnClickListener { view -> onLocateClick(activity, map, view) }
            activity.findViewById<View>(R.id.radarConvToggle).setOnClickListener { view -> onRadarConvClick(activity, view) }
            activity.findViewById<View>(R.id.btnMapSettings).setOnClickListener { view -> onMapSettingsClick(activity, view) }
            activity.findViewById<View>(R.id.btnLiveFav).setOnClickListener { view -> onLiveFavClick(activity, view) }
            activity.findViewById<View>(R.id.btnMapShare).setOnClickListener { view -> onMapShareClick(activity, view) }
            val lightning = LightningLayerController(activity.lifecycleScope)
            lightning.onDataChanged = { onLightningDataChanged(activity) }
            lightning.onSummaryText = { text -> onLightningSummary(activity, text) }
            lightning.onEmpty = { onLightningEmpty(activity) }
            lightning.onCleared = { onLightningCleared(activity) }
            lightning.onLoadingChanged = { loading -> onLightningLoadingChanged(activity, loading) }
            lightning.onRefreshNeeded = { refreshLightningIfActive(activity) }
            activity.lightningLayer = lightning
            val typhoon = TyphoonLayerController(
                map, activity.lifecycleScope,
                activity.drawableToBitmap(R.drawable.ic_typhoon_marker)
            )
            typhoon.onLoadingChanged = { loading -> onTyphoonLoadingChanged(activity, loading) }
            typhoon.onBoundsReady = { bounds -> onTyphoonBounds(activity, bounds) }
            typhoon.onWarningsChanged = { shown -> onTyphoonWarningsChanged(activity, shown) }
            typhoon.onStormSelected = { storm -> onStormSelected(activity, storm) }
            typhoon.onRefreshNeeded = { refreshTyphoonLayers(activity) }
            typhoon.onActiveChanged = { active -> onTyphoonActiveChanged(activity, active) }
            // Typhoon state is restored from "map_prefs" before the controller is stored on the
            // activity.
            val sharedPreferences = activity.getSharedPreferences("map_prefs", Context.MODE_PRIVATE)
            typhoon.restoreState(sharedPreferences)
            typhoon.onPremiumRequired = { onGateDismissed(activity) }
            activity.typhoonLayer = typhoon
            // Each feature listener is kept in a field as well as registered, so the exact
            // registered instance stays reachable from the activity.
            val typhoonModels: (String) -> Unit = { feature -> onTyphoonModelsUnlocked(activity, feature) }
            activity.typhoonModelsListener = typhoonModels
            FeatureUnlocks.addFeatureListener(PremiumFeature.TYPHOON_MODELS, typhoonModels)
            val radarConv: (String) -> Unit = { feature -> onRadarConvUnlocked(activity, feature) }
            activity.radarConvListener = radarConv
            FeatureUnlocks.addFeatureListener(PremiumFeature.RADAR_CONV, radarConv)
            FeatureUnlocks.addListener(activity.premiumListener)
            // Each typhoon toggle view is bound to the sub-layer name that gets passed to
            // toggleTyphoonLayer.
            for ((id, layer) in mapOf(
                R.id.tyToggleTrack to "track",
                R.id.tyToggleStrike to "strike",
                R.id.tyToggleWarn to "warn",
                R.id.tyToggleRadar to "radar"
            )) {
                activity.findViewById<TextView>(id).setOnClickListener { view -> toggleTyphoonLayer(activity, layer, view) }
            }
            val live = LiveLayerController(activity, activity.lifecycleScope)
            live.onLoadingChanged = { loading -> onLiveLoadingChanged(activity, loading) }
            live.onRefreshRequested = { onLiveRefresh(activity) }
            live.onItemSelected = { kind, id -> onLiveItemSelected(activity, kind, id) }
            live.onMessage = { message -> onLiveMessage(activity, message) }
            activity.liveLayer = live
            for ((id, layer) in LIVE_LAYER_BUTTONS) {
                activity.findViewById<TextView>(id).setOnClickListener { view -> toggleLiveLayer(activity, layer, view) }
            }
            activity.findViewById<View>(R.id.liveLayersBtn).setOnClickListener { view -> onLiveLayersClick(activity, view) }
            activity.findViewById<View>(R.id.btnLiveSearch).setOnClickListener { view -> onLiveSearchClick(activity, view) }
            activity.findViewById<View>(R.id.btnLayerHelp).setOnClickListener { view -> onLayerHelpClick(activity, view) }
            // Opacity is stored as a percent and applied as a fraction to both layers, so 70
            // becomes 0.7f. This happens before the opacity controls are set up.
            val opacityPct = activity.getRadarOpacityPct()
            activity.radarLayer?.opacity = opacityPct / 100f
            activity.typhoonLayer?.opacity = opacityPct / 100f
            activity.setupRadarOpacityControls()
            activity.addLayerButtons()
            val liveKind = activity.intent.getStringExtra("live_kind")
            // "live_kind" is honoured only together with "live_id". If either is missing, the deep
            // link is parsed instead.
            activity.livePair = if (liveKind != null) {
                activity.intent.getStringExtra("live_id")?.let { liveKind to it }
                    ?: MapDeepLinks.parseLive(activity.intent.data)
            } else {
                MapDeepLinks.parseLive(activity.intent.data)
            }
            // Layer lookup falls through from the extra, to the deep link, to "live" when a live
            // pair was found.
            val layer = activity.intent.getStringExtra("layer")
                ?: MapDeepLinks.parseLayer(activity.intent.data)
                ?: if (activity.livePair != null) "live" else null
            // Only the four known layers switch the map. An unknown name and no name at all both
            // just log the same screen view.
            if (layer != null) {
                when (layer) {
                    "typhoon", "live", "radar", "lightning" -> activity.setActiveLayer(layer)
                    else -> Analytics.logScreen(activity, "\u5831\u5929\u6c23")
                }
            } else {
                Analytics.logScreen(activity, "\u5831\u5929\u6c23")
            }
            // Only "cms" and "sa" pairs open a dedicated live layer. Other kinds leave the live
            // layer as it is.
            when (activity.livePair?.first) {
                "cms" -> activity.liveLayer?.showCmsLayer()
                "sa" -> activity.liveLayer?.showSaLayer()
            }
            val code = activity.parseStationId(activity.intent.data)
            // A positive "select_post" extra wins. Otherwise a numeric station id from the link
            // becomes the post id. If neither applies, -1 means no post is selected.
            activity.selectPostId = activity.intent.getLongExtra("select_post", -1L).takeIf { it > 0L }
                ?: code?.toLongOrNull()
                ?: -1L
            // Without the extra, only a non-empty, non-numeric link code becomes the select code.
            // A numeric code is therefore used as a post id and never as a code.
            activity.selectCode = activity.intent.getStringExtra("select_code")
                ?: code?.takeIf { it.isNotEmpty() && it.toLongOrNull() == null }
            activity.showOfflineToast()
            // The argument is true only when the live layer is active and "live_cam_zoom" has been
            // saved before.
            activity.requestLocationThenLoad(
                activity.activeLayer == "live" && activity.getMapPrefs().contains("live_cam_zoom")
            )
        }

        private fun onLegendLayersClick(activity: ReportMapActivity) {
            activity.showTyphoonLayerSheet()
        }

        private fun hideAdAnimated(activity: ReportMapActivity, view: View) {
            activity.indicatorIcon?.clearAnimation()
            view.visibility = View.GONE
        }
    }

    private fun buildTitleText(title: (String) -> Any?): CharSequence {
        val builder = SpannableStringBuilder()
        // An empty "c" value falls back to a colour derived from the item's title.
        val color = (title.invoke("c") as CharSequence).ifEmpty { WeatherLabels.incidentColor(title.invoke("title") as String) }
        appendColorDot(builder, color as String)
        builder.append(" ${(title.invoke("title") as String)}")
        return builder
    }

    private fun updateCrosshair() {
        val center = centerLatLng ?: return
        val map = map ?: return
        val crosshair = findViewById<View>(R.id.crosshair)
        // While the crosshair is hidden, its icon and ring are not repositioned.
        if (crosshair.visibility != View.VISIBLE) return
        val point = map.projection.toScreenLocation(center)
        // With a pending centre, the point is shifted by a zoom-dependent offset. The camera
        // source is moved to that shifted position before the icon offsets are computed.
        if (centerPending) {
            val callback = centerCallback
            if (callback != null) {
                val (offsetX, offsetY) = callback.invoke(map.cameraPosition.zoom)
                point.x += offsetX
                point.y += offsetY
                cameraSource?.a(scaledOffsetTo(map.projection.fromScreenLocation(point)))
            }
        }
        // The offsets are measured from the map view's centre. A point at (600, 900) in a
        // 1080×1920 view gives dx 60 and dy −60.
        val dx = point.x - mapView.width / 2f
        val dy = point.y - mapView.height / 2f
        val centerIcon = findViewById<View>(R.id.centerIcon)
        centerIcon.translationX = dx
        centerIcon.translationY = dy
        val ring = findViewById<View>(R.id.crosshairRing)
        ring.translationX = dx
        ring.translationY = dy
    }

    private fun showLiveSearch() {
        liveLayer?.ensureSearchData()
        // Search data is ensured even when a sheet is already open. Only one "live_search" sheet
        // is ever added.
        if (findLiveSearchSheet() != null) return
        LiveSearchSheet().show(supportFragmentManager, "live_search")
    }

    private fun registerLayoutListener() {
        // systemGestureExclusionRects only exists from API 29 (Q), so older devices skip the
        // listener entirely.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
        val activity = this
        findViewById<View>(R.id.mapRoot).addOnLayoutChangeListener { view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            updateGestureExclusion(activity, view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom)
        }
    }

    private fun animateControlsVisible(visible: Boolean) {
        val target = contentView ?: return
        if (visible) {
            // Both branches post to the view's queue, so the change runs after any pending layout.
            // Showing also starts the spin on indicatorIcon, and hiding clears it.
            target.post { showAdAnimated(this, target) }
        } else {
            target.post { hideAdAnimated(this, target) }
        }
    }

    private fun setRadarDateText(text: String) {
        findViewById<TextView>(R.id.radarDateButton).text = text
    }

    private fun getLocationClient(): FusedLocationProviderClient {
        return locationClientLazy.value
    }

    private fun updateZoomLabel() {
        val map = map ?: return
        val label = zoomLabel ?: return
        // Locale.US keeps "." as the decimal mark on every device. Zoom 13.456 with 5 cached posts
        // reads "zoom 13.46｜貼文 5".
        label.text = String.format(Locale.US, "zoom %.2f｜貼文 %d", map.cameraPosition.zoom, featureCache.size)
    }

    private fun getBottomSheet(): TyphoonLegendSheet {
        return bottomSheetLazy.value
    }

    private fun setupAdContainer() {
        val root = findViewById<ViewGroup>(R.id.mapScreenRoot)
        // CHANGING transitions animate size changes of the root's children over 200 ms, for
        // example when the ad container appears or disappears.
        root.layoutTransition = LayoutTransition().apply {
            enableTransitionType(LayoutTransition.CHANGING)
            setDuration(200L)
        }
        val container = findViewById<ViewGroup>(R.id.mapAdContainer)
        adController = AdBannerController(this, container).apply {
            visibilityListener = { visible -> onAdVisibilityChanged(this@ReportMapActivity, visible) }
            // The banner's active state follows whether the layer showing at setup time is locked.
            active = isLayerLocked(activeLayer)
        }
        ProManager.addListener(locationListener)
    }
}
