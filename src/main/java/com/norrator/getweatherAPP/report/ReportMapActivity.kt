/*
 * Runs the weather map screen: a MapLibre map that shows user weather reports and can switch to
 * radar, lightning, typhoon or live-traffic layers. Each of those layers is run by a controller
 * that onStyleLoaded creates and wires back to this activity through callbacks. onCreate sets up
 * the views and requests the map. onMapReady then loads the chosen style, and onStyleLoaded adds
 * the report sources, builds the controllers and opens the layer or item named by the launch
 * intent. selectLayer stops every controller and then shows only the chosen one, so most callbacks
 * check activeLayer first. Map taps go through onMapClick, which opens info cards, camera pagers
 * or the post preview.
 */
package com.norrator.getweatherAPP.report

import android.animation.ArgbEvaluator
import android.animation.LayoutTransition
import android.animation.ValueAnimator
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.transition.AutoTransition
import android.transition.TransitionManager
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.webkit.WebView
import android.widget.CompoundButton
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.createBitmap
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.core.view.doOnLayout
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.card.MaterialCardView
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.snackbar.Snackbar
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.norrator.base.AppUtils
import com.norrator.getweatherAPP.CompassCalibrator
import com.norrator.getweatherAPP.R
import com.norrator.getweatherAPP.viewer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONObject
import org.maplibre.android.MapLibre
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.ImageContent
import org.maplibre.android.maps.ImageStretches
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.Point

class ReportMapActivity : AppCompatActivity(), LiveSearchSheet.SheetHost {

    /**
     * Holds lookup tables and static helpers that take the activity as an argument; many listeners
     * set up in onCreate and onStyleLoaded call into these helpers instead of capturing logic
     * inline.
     */
    companion object {
        /**
         * Keys are layer ids. openHelpPage looks up activeLayer here, and selectLayer shows the
         * help button only when the layer has an entry, so only the live and typhoon layers get a
         * help page.
         */
        private val HELP_URLS = mapOf(
            "live" to "https://help.example/traffic_help.html?os=and",
            "typhoon" to "https://help.example/typhoon_help.html?os=and",
        )

        private val LEGEND_TITLES = listOf(
            "radar" to "\u96f7\u9054\u56de\u6ce2\u5716\u4f8b",
            "lightning" to "\u9583\u96fb\u5716\u4f8b",
            "live" to "\u4ea4\u901a\u5be6\u6cc1\u5716\u4f8b",
        )

        /**
         * Maps each live chip view id to the sub-layer key it toggles. onStyleLoaded attaches a
         * click handler per entry and updateLiveChips repaints the same chips, so a new chip needs
         * an entry here to be clickable and highlighted.
         */
        private val LIVE_TOGGLE_LAYERS = mapOf(
            R.id.liveToggleTraffic to "traffic",
            R.id.liveToggleFwyCam to "freeway",
            R.id.liveToggleEpa to "epa_aq",
            R.id.liveToggleYt to "yt_attractions",
        )

        /**
         * Gives the rows of the live layer sheet in display order. Each key is passed straight to
         * LiveLayerController.isLayerEnabled and toggleLiveLayer, so it must be a key the
         * controller understands.
         */
        private val LIVE_LAYER_LABELS = listOf(
            "traffic" to "\u570b\u9053\u8def\u6cc1",
            "evt" to "\u570b\u9053\u4e8b\u4ef6\u6a19\u8a18",
            "sa" to "\u670d\u52d9\u5340\uff0f\u4f11\u606f\u7ad9",
            "freeway" to "\u570b\u9053\u651d\u5f71\u6a5f",
            "traffic_thb" to "\u7701\u9053\u53ca\u5feb\u901f\u9053\u8def\u8def\u6cc1",
            "thb" to "\u7701\u9053\u53ca\u5feb\u901f\u9053\u8def\u651d\u5f71\u6a5f",
            "traffic_tpe" to "\u53f0\u5317\u5e02\u8def\u6cc1",
            "tpe_city" to "\u53f0\u5317\u5e02\u651d\u5f71\u6a5f",
            "cms_warn" to "\u96fb\u5b50\u544a\u793a\uff0d\u4e8b\u4ef6\u53ca\u516c\u544a",
            "cms_tt" to "\u96fb\u5b50\u544a\u793a\uff0d\u65c5\u884c\u6642\u9593",
            "cms_routine" to "\u96fb\u5b50\u544a\u793a\uff0d\u4ea4\u901a\u5b89\u5168\u5ba3\u5c0e",
            "cms_fee" to "\u96fb\u5b50\u544a\u793a\uff0d\u8cbb\u7387\u76f8\u95dc",
        )

        @JvmStatic
        fun dispatchLocation(activity: ReportMapActivity, location: Location): Unit {
            // Entry point that lets code outside the activity feed a location into the same path
            // as the activity's own location requests.
            return activity.applyLocation(location)
        }

        @JvmStatic
        fun setBearing(activity: ReportMapActivity, value: Float) {
            activity.bearing = value
        }

        @JvmStatic
        fun setLastRefreshMillis(activity: ReportMapActivity, value: Long) {
            activity.lastRefreshMillis = value
        }

        // Copies the segment's properties, merges in the live status when one is known
        // and shows the segment at the middle of its path.
        @JvmStatic
        private fun showSegmentFeature(
            properties: JSONObject,
            key: String,
            controller: LiveLayerController,
            entry: LiveSearchSheet.SearchEntry,
            activity: ReportMapActivity,
        ) {
            // The properties are copied through their string form, so the level, speed and time
            // puts below change only the copy and never the caller's object.
            val merged = JSONObject(properties.toString())
            // Keys starting with "tpe:" skip the live status lookup. Every other key is looked up
            // in the controller, and a null result leaves the copied properties as they were.
            val status = if (key.startsWith("tpe:")) {
                null
            } else {
                controller.findSegment(key)
            }
            if (status != null) {
                merged.put("level", status.level).put("speed", status.speed).put("time", status.time)
            }
            // coords holds [longitude, latitude] pairs, and the middle entry becomes the marker
            // point: 7 points give index 3, 2 points give index 1. An empty list would throw here,
            // which is why focusLiveItem returns early when coords is empty.
            val midpoint = entry.coords[entry.coords.size / 2]
            // Feature properties must be a Gson JsonObject, so the org.json copy is re-parsed from
            // its text form.
            val feature = Feature.fromGeometry(
                Point.fromLngLat(midpoint[0], midpoint[1]),
                JsonParser.parseString(merged.toString()).asJsonObject,
            )
            activity.showFeatureDetails(feature)
            // The camera pans to the midpoint and keeps its zoom, unlike focusLiveItem, which fits
            // the whole path.
            activity.map?.animateCamera(CameraUpdateFactory.newLatLng(LatLng(midpoint[1], midpoint[0])))
        }

        @JvmStatic
        private fun onRefreshLayersClick(activity: ReportMapActivity, view: View) {
            activity.refreshPostsIfStale()
        }

        // Drags a floating control inside its parent and stores the final offset under the given key.
        @JvmStatic
        private fun onDragTouch(
            downX: Ref.FloatRef,
            downY: Ref.FloatRef,
            activity: ReportMapActivity,
            preferences: SharedPreferences,
            key: String,
            view: View,
            event: MotionEvent,
        ): Boolean {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // Stores the finger position minus the current offset, so the first MOVE does
                    // not make the view jump. For example, rawX 500 with translationX 40 stores
                    // 460, and a move to 520 then gives translationX 60.
                    downX.element = event.rawX - view.translationX
                    downY.element = event.rawY - view.translationY
                    return true
                }
                MotionEvent.ACTION_MOVE -> {
                    val parent = view.parent as View
                    // Keeps the view inside its parent horizontally. With left 100, right 300 and
                    // a 1080-wide parent the allowed range is -100..780, so the view's left edge
                    // can reach 0 and its right edge can reach 1080.
                    view.translationX = (event.rawX - downX.element)
                        .coerceIn(-view.left.toFloat(), (parent.width - view.right).toFloat())
                    // Vertical bounds come from measureViewOffset (minus the view's top) and
                    // computeBottomGap (the space below the view), so the view can move up to the
                    // parent's top and down to its bottom.
                    view.translationY = (event.rawY - downY.element)
                        .coerceIn(activity.measureViewOffset(view), activity.computeBottomGap(view))
                    return true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // The final offset is saved as key_tx and key_ty, the same names makeDraggable
                    // reads when the view is set up again.
                    preferences.edit()
                        .putFloat(key + "_tx", view.translationX)
                        .putFloat(key + "_ty", view.translationY)
                        .apply()
                    return true
                }
                else -> return false
            }
        }

        @JvmStatic
        private fun dpToPx(density: Float, dp: Int): Int {
            // Truncates toward zero, so density 2.75 and 20 dp give 55 px, and density 1.5 and 3
            // dp give 4 px.
            return (dp * density).toInt()
        }

        @JvmStatic
        private fun onHideTyphoonInfoClick(activity: ReportMapActivity, view: View) {
            activity.hideTyphoonInfo()
        }

        @JvmStatic
        private fun toggleChecked(checkable: MaterialCheckBox, view: View) {
            checkable.isChecked = !checkable.isChecked
        }

        @JvmStatic
        fun setMapNotice(activity: ReportMapActivity, notice: MapNotice?) {
            activity.mapNotice = notice
        }

        private fun onDismissClick(activity: ReportMapActivity, view: View) {
            activity.closeCameraInfo()
        }

        private fun showRadarOpacityBar(activity: ReportMapActivity) {
            activity.showRadarOpacityBar()
        }

        private fun applyWindowInsets(
            activity: ReportMapActivity,
            view: View,
            insets: WindowInsetsCompat
        ): WindowInsetsCompat {
            // Only the system-bar insets are used. The top inset shifts each top-anchored view
            // down, and the bottom inset is handed to the ad layout.
            val systemInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val ids = intArrayOf(
                R.id.toolbar, R.id.topActions, R.id.mapControls, R.id.topStack,
                R.id.radarLegend, R.id.typhoonWarnBanner, R.id.liveLegend
            )
            // Each id must exist in the current layout, because the result of findViewById is used
            // without a null check.
            for (id in ids) {
                activity.findViewById<View>(id).translationY = systemInsets.top.toFloat()
            }
            // The bottom inset is stored first because updateAdInsets reads adBottomPadding to pad
            // the ad container and offset the bottom controls.
            activity.adBottomPadding = systemInsets.bottom
            activity.updateAdInsets()
            // The insets are returned unchanged rather than consumed.
            return insets
        }

        private fun onSheetToggleChanged(
            activity: ReportMapActivity,
            layer: String,
            button: CompoundButton,
            checked: Boolean
        ) {
            activity.toggleLiveLayer(layer, checked, "sheet")
        }

        @JvmStatic
        fun readJsonString(json: JSONObject, key: String): String {
            // Reads a string field from an org.json object; a missing key reads as an empty
            // string.
            return optStringOrEmpty(json, key)
        }

        private fun optStringOrEmpty(obj: JSONObject, key: String): String = obj.optString(key)

        private fun openCompose(activity: ReportMapActivity, v: View) =
            activity.composeLauncher.launch(Intent(activity, ComposeReportActivity::class.java))

        private fun onZoomInClick(activity: ReportMapActivity, v: View) = activity.map?.animateCamera(CameraUpdateFactory.zoomIn())

        private fun onZoomOutClick(activity: ReportMapActivity, v: View) = activity.map?.animateCamera(CameraUpdateFactory.zoomOut())

        private fun createLocationClient(activity: ReportMapActivity): FusedLocationProviderClient {
            return LocationServices.getFusedLocationProviderClient(activity)
        }

        private fun onLiveDetailClick(activity: ReportMapActivity, view: View) {
            // Does nothing when the pager is empty or cameraIndex is out of range.
            val item = activity.cameraList.getOrNull(activity.cameraIndex) ?: return
            // The marker flags are checked in this order, so an item tagged both _sa and _cms
            // opens as a service area. The flags come from onMapClick and
            // queryServiceAreaFeatures.
            val kind = if (item.optBoolean("_sa")) "sa"
            else if (item.optBoolean("_cms")) "cms"
            else if (item.optBoolean("_evt")) "evt"
            else "cam"
            AnalyticsLogger.logEvent(activity, "live_detail_open", ToggleKindMapper.buildReportParams(ToggleKindMapper.cameraKind(item), item))
            LiveDetailActivity.start(activity, kind, item)
        }

        @JvmStatic
        fun readGsonString(json: JsonObject, key: String): String {
            return optStringFromJsonObject(json, key)
        }

        // Missing, null or non-primitive values read as "".
        private fun optStringFromJsonObject(json: JsonObject, key: String): String =
            json.get(key)?.takeIf { it.isJsonPrimitive }?.asString ?: ""

        private fun onMapReady(activity: ReportMapActivity, m: MapLibreMap) {
            activity.map = m
            // Zoom is capped at 13. This is the zoom focusCamera jumps to, and it also limits the
            // camera focusLiveItem builds.
            m.setMaxZoomPreference(13.0)
            m.uiSettings.isCompassEnabled = false
            m.uiSettings.isLogoEnabled = false
            m.uiSettings.isAttributionEnabled = false
            // With rotation and tilt gestures off, the bearing changes only through rotateMap from
            // the compass and resetMapBearing.
            m.uiSettings.isRotateGesturesEnabled = false
            m.uiSettings.isTiltGesturesEnabled = false
            // The style URL comes from the saved map style preference. Sources, layers and
            // controllers are all added in onStyleLoaded, which runs once this style has loaded.
            m.setStyle(Style.Builder().fromUri(activity.resolveMapStyleUrl())) { style -> onStyleLoaded(activity, m, style) }
        }

        private fun createPathHintOverlay(activity: ReportMapActivity): PathHintOverlay {
            // Built lazily through pathHintOverlay; it sits in the coordinator root next to the
            // typhoon legend, and a tap on it opens the typhoon layer sheet.
            val layout = activity.findViewById<View>(R.id.mapRoot) as CoordinatorLayout
            val legend = activity.findViewById<View>(R.id.tyLegend)
            val sheet = PathHintOverlay(activity, layout, legend)
            sheet.setOnTapCallback { onLegendLayersClick(activity) }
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
            // Zone size in pixels: at density 3 the zone is 600 px tall and 84 px wide on each
            // side edge.
            val zoneHeight = (200 * density).toInt()
            val zoneWidth = (28 * density).toInt()
            // The zone is centred vertically. In a 2000 px tall view it spans 700..1300; in a view
            // shorter than the zone, say 400 px, it is clamped to 0..400.
            val zoneTop = ((view.height - zoneHeight) / 2).coerceAtLeast(0)
            val zoneBottom = (zoneHeight + zoneTop).coerceAtMost(view.height)
            view.systemGestureExclusionRects = listOf(
                Rect(0, zoneTop, zoneWidth, zoneBottom),
                Rect(view.width - zoneWidth, zoneTop, view.width, zoneBottom)
            )
        }

        private fun showProgressPanel(activity: ReportMapActivity, view: View) {
            // The spin animation starts before the panel is shown; hideProgressPanel clears it
            // again.
            activity.indicatorIcon?.startAnimation(activity.progressSpin)
            view.visibility = View.VISIBLE
        }

        @JvmStatic
        fun setLoadingVisible(activity: ReportMapActivity, visible: Boolean) {
            // Public hook that shows or hides the shared progress panel through showProgress.
            activity.showProgress(visible)
        }

        private fun onStyleLoaded(activity: ReportMapActivity, map: MapLibreMap, style: Style) {
            // Stored first because selectLayer attaches controllers only when mapStyle is set. A
            // selectLayer call that runs earlier switches the controls but attaches no layer.
            activity.mapStyle = style
            // Adds the report pin and label layers, the crosshair and the my-location marker.
            // onMapClick queries the post-pin and post-label layers created here.
            activity.setupPostLayers(style)
            // One click listener serves every layer; onMapClick branches on activeLayer.
            map.addOnMapClickListener { latLng -> onMapClick(activity, map, latLng) }
            // Keeps the crosshair icon and ring lined up with the selected point while the camera
            // moves.
            map.addOnCameraMoveListener { activity.updateCrosshair() }
            RadarLayerController.preload(activity)
            // The radar controller's callbacks drive the time bar, the frame label, chip
            // scrolling, the spinner and the stop button.
            val radar = RadarLayerController(map, activity.lifecycleScope)
            radar.onFramesReady = { activity.runOnRadarFramesUpdated(activity) }
            radar.onTimeText = { text -> activity.runShowRadarFrameLabel(activity, text) }
            radar.onFrameChanged = { activity.runOnRadarReady(activity) }
            radar.onLoadingChanged = { loading -> activity.runOnRadarStateChanged(activity, loading) }
            // A refresh request from the radar controller is acted on only while radar is the
            // active layer.
            radar.onRefreshNeeded = { onRadarDataChanged(activity) }
            radar.onPlayStateChanged = { state -> onRadarPlayStateChanged(activity, state) }
            activity.radarLayer = radar
            // These buttons are wired here rather than in onCreate, so taps before the style has
            // loaded do nothing.
            activity.findViewById<View>(R.id.radarDateButton).setOnClickListener { view -> activity.showTimeMenu(view) }
            activity.findViewById<View>(R.id.btnRadarPlay).setOnClickListener { view -> activity.onPlayPauseClick(view) }
            activity.findViewById<View>(R.id.btnRadarStop).setOnClickListener { view -> activity.radarLayer?.stopPlayback() }
            activity.findViewById<View>(R.id.lightningBanner).setOnClickListener { view -> activity.onLightningBannerClick(activity, map, view) }
            activity.findViewById<View>(R.id.radarConvToggle).setOnClickListener { view -> activity.onRadarConvClick(activity, view) }
            activity.findViewById<View>(R.id.btnMapSettings).setOnClickListener { view -> activity.showMapSettings() }
            activity.findViewById<View>(R.id.btnLiveFav).setOnClickListener { view -> activity.toggleFavoritesOnly() }
            activity.findViewById<View>(R.id.btnMapShare).setOnClickListener { view -> activity.shareLayer() }
            // The lightning controller feeds the same time bar and date button as radar, through
            // buildTimeBar and setRadarDateText.
            val lightning = LightningLayerController(activity.lifecycleScope)
            lightning.onDataReady = { activity.buildTimeBar() }
            lightning.onLabelChanged = { text -> activity.setRadarDateText(text) }
            lightning.onRecentLoaded = { activity.showLightningBanner() }
            lightning.onSelectionChanged = { activity.scrollToCurrentChip() }
            lightning.onLoadingChanged = { loading -> activity.setLightningControls(loading) }
            lightning.onLoadError = { activity.showNetworkErrorThrottled() }
            activity.lightningLayer = lightning
            val typhoon = TyphoonLayerController(
                map, activity.lifecycleScope,
                activity.drawableToBitmap(R.drawable.ic_typhoon_marker)
            )
            // Typhoon loading shows the shared spinner only while typhoon is the active layer, so
            // a load finishing in the background does not hide another layer's spinner.
            typhoon.onLoadingChanged = { loading -> if (activity.activeLayer == "typhoon") activity.showProgress(loading) }
            typhoon.onBoundsReady = { bounds -> activity.onTyphoonBounds(bounds) }
            // A warning change may show the one-time county hint and also redraws the warning
            // banner from the controller's current warning.
            typhoon.onWarningsChanged = { shown -> activity.maybeShowTyphoonHint(shown); activity.updateTyphoonWarning(typhoon.warning) }
            typhoon.onStormSelected = { storm -> activity.onTyphoonLayersChanged() }
            typhoon.onRefreshNeeded = { if (activity.activeLayer == "typhoon") typhoon.refresh() }
            typhoon.onActiveChanged = { active -> activity.updateTyphoonViews(!active) }
            // Saved typhoon choices are restored from map_prefs before any refresh, so the first
            // draw already uses them.
            val sharedPreferences = activity.getSharedPreferences("map_prefs", Context.MODE_PRIVATE)
            typhoon.restoreState(sharedPreferences)
            typhoon.onPremiumRequired = { activity.showTyphoonLayerSheet() }
            activity.typhoonLayer = typhoon
            // The listener lambdas are kept in fields so onDestroy can unregister the very same
            // instances.
            val typhoonModels: (String) -> Unit = { feature -> activity.onTyphoonModelsExpired(feature) }
            activity.typhoonModelsListener = typhoonModels
            PremiumManager.registerCallback(PremiumFeature.TYPHOON_MODELS, typhoonModels)
            val radarConv: (String) -> Unit = { feature -> activity.onRadarConvExpired(feature) }
            activity.radarConvListener = radarConv
            PremiumManager.registerCallback(PremiumFeature.RADAR_CONV, radarConv)
            PremiumManager.addListener(activity.premiumFeatureHandler)
            // Each typhoon sub-layer chip toggles its key through onTyphoonToggleClick.
            for ((id, layer) in mapOf(
                R.id.tyToggleTrack to "track",
                R.id.tyToggleStrike to "strike",
                R.id.tyToggleWarn to "warn",
                R.id.tyToggleRadar to "radar"
            )) {
                activity.findViewById<TextView>(id).setOnClickListener { view -> activity.onTyphoonToggleClick(layer) }
            }
            activity.findViewById<View>(R.id.tyLegend).setOnClickListener { onLegendLayersClick(activity) }
            // Live-layer callbacks update the spinner, error toast, timestamps and search sheet.
            // onDataChanged also finishes a pending deep link once its kind has loaded.
            val live = LiveLayerController(activity, activity.lifecycleScope)
            live.onLoadingChanged = { loading -> activity.onLiveLoadingChanged(loading) }
            live.onError = { activity.onLiveLoadFailed() }
            live.onReady = { cams, fwy -> activity.onLiveTimestamp(cams, fwy) }
            live.onDataChanged = { kind -> activity.onSearchKindSelected(kind) }
            activity.liveLayer = live
            for ((id, layer) in LIVE_TOGGLE_LAYERS) {
                activity.findViewById<TextView>(id).setOnClickListener { view -> activity.toggleLiveSubLayer(layer) }
            }
            activity.findViewById<View>(R.id.liveLayersBtn).setOnClickListener { view -> activity.showLayerSheet() }
            activity.findViewById<View>(R.id.btnLiveSearch).setOnClickListener { view -> activity.showLiveSearch() }
            activity.findViewById<View>(R.id.btnLayerHelp).setOnClickListener { view -> activity.openHelpPage() }
            // One stored percentage drives both radar and typhoon opacity: the default 70 becomes
            // 0.7.
            val opacityPct = activity.getRadarOpacityPct()
            activity.radarLayer?.opacity = opacityPct / 100f
            activity.typhoonLayer?.opacity = opacityPct / 100f
            activity.setupRadarOpacityControls()
            // The layer bar is built last, after every controller exists, because updateLayerChips
            // reads activeLayer.
            activity.addLayerButtons()
            // Finds the live item to open. A live_kind extra with a live_id gives the pair (kind,
            // id). A kind without an id, or no kind at all, falls back to parsing the intent's
            // data URI.
            val liveKind = activity.intent.getStringExtra("live_kind")
            activity.livePair = if (liveKind != null) {
                activity.intent.getStringExtra("live_id")?.let { liveKind to it }
                    ?: DeepLinkRouter.parseLivePath(activity.intent.data)
            } else {
                DeepLinkRouter.parseLivePath(activity.intent.data)
            }
            // Starting layer: the layer extra, then the deep-link layer, then "live" when a live
            // item was requested, otherwise none.
            val layer = activity.intent.getStringExtra("layer")
                ?: DeepLinkRouter.parseMapLayer(activity.intent.data)
                ?: if (activity.livePair != null) "live" else null
            // Only the four known layer ids call selectLayer, which logs its own screen view.
            // Anything else, including none, stays on the starting report layer and logs the
            // report screen view here.
            if (layer != null) {
                when (layer) {
                    "typhoon", "live", "radar", "lightning" -> activity.selectLayer(layer)
                    else -> AnalyticsLogger.logScreenView(activity, "\u5831\u5929\u6c23")
                }
            } else {
                AnalyticsLogger.logScreenView(activity, "\u5831\u5929\u6c23")
            }
            // Only cms and sa targets ask the controller for their data here; openDeepLink runs
            // once onDataChanged reports that kind.
            when (activity.livePair?.first) {
                "cms" -> activity.liveLayer?.ensureCmsData()
                "sa" -> activity.liveLayer?.ensureSaData()
            }
            // parsePostCode returns the second path segment of a /p/<code> URI.
            val code = activity.parsePostCode(activity.intent.data)
            // A positive select_post extra wins. Otherwise a numeric code is taken as the post id,
            // and -1 means none: /p/12345 gives id 12345.
            activity.selectPostId = activity.intent.getLongExtra("select_post", -1L).takeIf { it > 0L }
                ?: code?.toLongOrNull()
                ?: -1L
            // A non-numeric code is kept as a post code unless a select_code extra is present:
            // /p/abc gives selectCode "abc" and selectPostId -1.
            activity.selectCode = activity.intent.getStringExtra("select_code")
                ?: code?.takeIf { it.isNotEmpty() && it.toLongOrNull() == null }
            activity.showOfflineToast()
            // Passes reload=true only when starting on the live layer with a saved live camera. In
            // that case posts are reloaded without moving the camera, so restoreLiveCamera's
            // position is kept.
            activity.requestLocationThenLoad(
                activity.activeLayer == "live" && activity.mapPrefs.contains("live_cam_zoom")
            )
        }

        private fun onLegendLayersClick(activity: ReportMapActivity) {
            activity.showTyphoonLayerSheet()
        }

        private fun hideProgressPanel(activity: ReportMapActivity, view: View) {
            activity.indicatorIcon?.clearAnimation()
            view.visibility = View.GONE
        }

        /**
         * Style preference value meaning "follow the system dark mode"; resolveMapStyleUrl reaches
         * it through its else branch.
         */
        private const val MODE_SYSTEM = "system"

        // 可勾選顯示的圖例
        private val legendItems = listOf(
            "radar" to "雷達回波圖例",
            "lightning" to "閃電圖例",
            "live" to "交通實況圖例"
        )

        /**
         * Radar frames are refreshed only while radar is the active layer.
         */
        private fun onRadarDataChanged(activity: ReportMapActivity) {
            if (activity.activeLayer == "radar") {
                activity.radarLayer?.refreshFrames()
            }
        }

        private fun onPanelToggleClick(panel: View, activity: ReportMapActivity, clicked: View) {
            // Works as a toggle: a visible bar fades out, otherwise the bar is shown and lined up
            // with its button.
            if (panel.visibility == View.VISIBLE) {
                activity.hideRadarOpacityBar(true)
                return
            }
            showRadarOpacityBar(activity)
        }

        private fun onRadarPlayStateChanged(activity: ReportMapActivity, state: RadarLayerController.PlayState) {
            // The stop button stays visible while playback is playing or paused, and is hidden
            // only when it is STOPPED.
            activity.findViewById<View>(R.id.btnRadarStop).isVisible = state != RadarLayerController.PlayState.STOPPED
            activity.scrollToCurrentChip()
        }

        private fun syncChipWidth(chips: View, hint: TextView) {
            // Runs only once the chip row is measured and the hint's width differs. This avoids
            // setting layout params, and so requesting layout, on every call; the height is copied
            // along with the width.
            if (chips.width > 0 && hint.layoutParams.width != chips.width) {
                val params = hint.layoutParams
                params.width = chips.width
                params.height = chips.height
                hint.layoutParams = params
            }
        }

        private fun onLayerToggleChanged(
            activity: ReportMapActivity,
            layer: String,
            button: CompoundButton,
            checked: Boolean
        ) {
            // Forwards a checkbox change to toggleLiveLayer with the default "chip" source for
            // analytics.
            activity.toggleLiveLayer(layer, checked)
        }

        /**
         * Returns true when the tap opened or handled something. Taps on radar or lightning return
         * false without any query.
         */
        private fun onMapClick(activity: ReportMapActivity, map: MapLibreMap, latLng: LatLng): Boolean {

            if (activity.activeLayer == "typhoon") {
                // Typhoon taps are tried in priority order: forecast or track points first, then
                // the warning area fill, then the county under the tap.
                val point = map.projection.toScreenLocation(latLng)
                val typhoonFeatures = map.queryRenderedFeatures(
                    point, "ty-pts", *TyphoonLayerController.forecastPointLayers(), "ty-track-pts"
                ).firstOrNull()
                // A point without a detail property falls through to the warning and county
                // checks.
                if (typhoonFeatures != null && typhoonFeatures.hasProperty("detail")) {
                    // The model value is passed through toEnsembleKey, so ensemble ids are logged
                    // in the same spelling as elsewhere.
                    AnalyticsLogger.logEvent(
                        activity, "typhoon_point_open", mapOf(
                            "stage" to typhoonFeatures.getStringProperty("stage"),
                            "hour" to typhoonFeatures.getNumberProperty("hour")?.toInt(),
                            "cyclone" to typhoonFeatures.getStringProperty("cyclone"),
                            "model" to typhoonFeatures.getStringProperty("model")
                                ?.let(activity::toEnsembleKey)
                        )
                    )
                    activity.showInfoCard(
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
                    activity.showInfoCard(
                        warnFeature.getStringProperty("title"),
                        warnFeature.getStringProperty("detail")
                    )
                    return true
                }

                // Reads the county name of the district fill under the tap, or null when there is
                // none.
                val countyName = map.queryRenderedFeatures(point, "district-fill").firstOrNull()?.takeIf { it.hasProperty("COUNTYNAME") }?.getStringProperty("COUNTYNAME")
                // The run block returns from onMapClick itself. With no county, or no summary from
                // the controller, the info card is hidden and the tap is not consumed.
                val (title, detail) = countyName?.let { activity.typhoonLayer?.buildCountySummary(it) } ?: run {
                    activity.hideTyphoonInfo()
                    return false
                }
                AnalyticsLogger.logEvent(activity, "typhoon_county_open", mapOf("county" to title))
                activity.showInfoCard("$title 風雨預測", detail)
                return true
            }
            if (activity.activeLayer == "live") {
                val screenPoint = map.projection.toScreenLocation(latLng)
                val rawX = screenPoint.x
                val rawY = screenPoint.y
                val d = activity.resources.displayMetrics.density
                // Hit box of 12 dp on each side of the tap: at density 3 that is a 72 by 72 px
                // square. Cameras are searched separately with a 24 dp radius.
                val hitPx = 12f * d

                val box = RectF(rawX - hitPx, rawY - hitPx, rawX + hitPx, rawY + hitPx)

                // When cameras are hit, the pager lists cameras first, then events, signs and
                // service areas from the same box, so page 1 is always a camera.
                val cams = activity.liveLayer?.findCamsAt(map, screenPoint, 24f * d) ?: emptyList()
                if (cams.isNotEmpty()) {

                    // Each CMS hit is copied to org.json and tagged _cms, which showLiveCard and
                    // onLiveDetailClick use to pick the card and detail kind.
                    val cms = map.queryRenderedFeatures(box, "live-cms-pts").mapNotNull { f ->
                        f.properties()?.let { JSONObject(it.toString()).put("_cms", true) }
                    }

                    // Event hits are tagged _evt for the same reason.
                    val evt = map.queryRenderedFeatures(box, "live-evt-pts").mapNotNull { f ->
                        f.properties()?.let { JSONObject(it.toString()).put("_evt", true) }
                    }

                    activity.showCameraGroup(cams + evt + cms + activity.queryServiceAreaFeatures(map, box))
                    return true
                }

                // Without cameras, service areas in the box open the pager on their own.
                val saHits = activity.queryServiceAreaFeatures(map, box)
                if (saHits.isNotEmpty()) {
                    activity.showCameraGroup(saHits)
                    return true
                }

                // Next in priority comes the first event, then the first sign, then a freeway line
                // segment; each opens the shared info card.
                map.queryRenderedFeatures(box, "live-evt-pts").firstOrNull()?.let { feat ->
                    activity.showFreewayEventInfo(feat)
                    return true
                }

                map.queryRenderedFeatures(box, "live-cms-pts").firstOrNull()?.let { feat ->
                    activity.showCmsInfo(feat)
                    return true
                }

                map.queryRenderedFeatures(box, "live-fwy-line").firstOrNull()?.let { feat ->
                    activity.showFeatureDetails(feat)
                    return true
                }

                // An empty tap closes both cards and leaves the tap unconsumed.
                activity.closeCameraInfo()
                activity.hideTyphoonInfo()
                return false
            }
            // The remaining code handles the report layer only.
            if (activity.activeLayer != "report") return false

            // The pin layer is queried before the label layer, so a tap over both picks the pin.
            var feat = map.queryRenderedFeatures(map.projection.toScreenLocation(latLng), "post-pin").firstOrNull()
            if (feat == null) {
                feat = map.queryRenderedFeatures(map.projection.toScreenLocation(latLng), "post-label").firstOrNull()
            }
            if (feat != null) {
                val pid = feat.getNumberProperty("pid")?.toLong()
                if (pid != null) {
                    // Above zoom 11, overlapping posts under the tap open a list instead of a
                    // single preview.
                    if (map.cameraPosition.zoom > 11) {
                        val reports = activity.queryPostsAt(map, map.projection.toScreenLocation(latLng))
                        if (reports.size > 1) {
                            activity.showNearbyReports(reports)
                            return true
                        }
                    }
                    // The preview centres on the feature's own point when it has one, not on the
                    // raw tap location.
                    var target = latLng
                    (feat.geometry() as? Point)?.let { point ->
                        target = LatLng(point.latitude(), point.longitude())
                    }
                    // A feature without a wx property falls back to a default weather key for the
                    // centre icon.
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

        fun scheduleOpacityBarHide(activity: ReportMapActivity) = activity.scheduleHide()

        private fun applyIconResource(iconRes: Int, iv: ImageView) = iv.setImageResource(iconRes)

        private fun onLocateClick(activity: ReportMapActivity, v: View) = activity.locateUser()
        private fun onMyReportsClick(activity: ReportMapActivity, v: View) = activity.startActivity(Intent(activity, MyReportsActivity::class.java))

        private fun onCloseClick(activity: ReportMapActivity, v: View) = activity.finish()
        private fun onOpenDetailClick(activity: ReportMapActivity, v: View) {
            if (activity.selectedPostId > 0L) activity.composeLauncher.launch(
                Intent(activity, ReportDetailActivity::class.java)
                    .putExtra("post_id", activity.selectedPostId)
                    .putExtra("owner", activity.isOwner)
            )
        }

        fun setLastUpdateMillis(activity: ReportMapActivity, millis: Long) { activity.lastUpdateMillis = millis }

        private fun onCompassToggleClick(activity: ReportMapActivity, v: View) = activity.toggleCompass()
        fun reloadMapState(activity: ReportMapActivity) = activity.reloadPosts()
        private fun onNearbyClick(activity: ReportMapActivity, v: View) = activity.compassCalibrator.show(activity)
        private fun spacingPair(i: Int, thumbs: Boolean, activity: ReportMapActivity, smallStep: Float, z: Double): Pair<Float, Float> {
            val zs = LiveLayerController.zoomScale(z, thumbs, activity.liveLayer?.getFavoritesOnlyMode() == true)
            return (i * 70f * zs * smallStep) to 0f
        }

        private fun resetPendingSelection(
            activity: ReportMapActivity,
            obj: JSONObject,
            rno: String,
            live: LiveLayerController,
            entry: LiveSearchSheet.SearchEntry
        ) {
            activity.onFlowDone = null
            showSegmentFeature(obj, rno, live, entry, activity)
        }

        private fun onMyLocationClick(activity: ReportMapActivity, v: View) = activity.locateUser()

        // Reads the playing video's size from the page as "WIDTHxHEIGHT" and resizes the view to it.
        private fun checkVideoResolution(loadIndex: Int, activity: ReportMapActivity, view: WebView, scale: Float, retries: Int) {
            // Counts down the attempts: a start of 10 means at most ten script runs, 500 ms apart.
            if (retries <= 0) return
            view.evaluateJavascript("(function(){var v=document.querySelector('video');return v?v.videoWidth+'x'+v.videoHeight:'';})()") { raw ->
                resizeMapWebView(loadIndex, activity, scale, view, retries, raw)
            }
        }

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
            // cameraLoadCount goes up on every card change. A result for an older load is dropped
            // here, which also ends its retry chain.
            if (loadIndex != activity.cameraLoadCount) return

            // A null or malformed reply, such as the empty string returned before the video
            // element exists, parses to 0 by 0 and is retried.
            val sizeMatch = Regex("(\\d+)x(\\d+)").find(rawSize ?: "")
            val w = sizeMatch?.groupValues?.get(1)?.toFloatOrNull() ?: 0f
            val h = sizeMatch?.groupValues?.get(2)?.toFloatOrNull() ?: 0f

            if (w <= 0f || h <= 0f) {

                view.postDelayed({ retryResize(retries, loadIndex, activity, view, scale) }, 500)
                return
            }

            // Height follows the video's aspect ratio across the given width. A 1280x720 video at
            // scale 1032 gives 580, the 16:9 floor. A portrait 720x1280 video gives 1834, capped
            // at 55% of the screen height.
            val targetH = (h * scale / w)
                .toInt()
                .coerceIn(
                    (scale * 9 / 16).toInt(),
                    (activity.resources.displayMetrics.heightPixels * 0.55f).toInt()
                )
            // Layout params are set only when the height actually changes.
            if (view.layoutParams.height != targetH) {
                view.layoutParams = view.layoutParams.apply { height = targetH }
            }
        }

        private fun clampTranslationY(view: View, activity: ReportMapActivity) {
            // Run after layout through view.post, so an offset saved on another screen size or
            // orientation is pulled back inside the parent.
            view.translationY = view.translationY.coerceIn(
                activity.measureViewOffset(view),
                activity.computeBottomGap(view)
            )
        }

        private const val REQUEST_LOCATION = 3001
    }

    /**
     * Main-thread handler for the opacity-bar auto-hide and delayedRefresh; onDestroy removes
     * everything posted to it.
     */
    internal val uiHandler = Handler(Looper.getMainLooper())

    private var hasPendingFocus = false
    private var dismissedLightningKey: String? = null
    private var bottomPadding = 0

    private var myPostsOnly = false

    private var cameraPlayer: ExoPlayer? = null

    private var lastLiveFetchMillis = -1L

    /**
     * Time of the last successful post load. refreshPostsIfStale skips reloads within 30 s of it,
     * and selectLayer reloads when it is older than five minutes.
     */
    private var lastRefreshMillis = 0L
    private val delayHandler = Handler(Looper.getMainLooper())
    private val delayedRefresh = Runnable { reloadPosts() }
    private var pendingMapReady: (() -> Unit)? = null

    private var lastTyphoonFetchMillis = 0L
    private var lastLiveCenter: LatLng? = null
    private var indicatorIcon: ImageView? = null
    private var indicatorRotation: RotateAnimation? = null
    private var sensorEnabled = false
    private var isCalibrating = false
    private var sensorManager: SensorManager? = null
    private var sensor: Sensor? = null
    private var lastUpdateMillis = 0L

    private var pendingFocusId = -1L

    private var lastPostIds: Set<String>? = null

    private var fadeAnimator: ValueAnimator? = null
    private var fadeStartMillis = 0L
    private var statusLabel: TextView? = null

    /**
     * Created in setupPostLayers and null until the style loads, so the safe calls on them do
     * nothing before then.
     */
    private var postSource: GeoJsonSource? = null
    private var crosshairSource: GeoJsonSource? = null
    private var myLocationSource: GeoJsonSource? = null

    private var crosshairFocusView: View? = null

    private var convStaticSourceAdded = false

    /**
     * Geographic anchor of the crosshair or preview marker. updateCrosshair follows it, and the
     * compass uses it for magnetic declination.
     */
    private var centerLatLng: LatLng? = null

    private val myLocationImageId = "my_location"
    private val accentColor = Color.rgb(238, 135, 153)

    /**
     * True when showFocusMarker got an offset callback; updateCrosshair then shifts the marker
     * point by a zoom-dependent amount.
     */
    private var centerPending = false

    private var ytShortsId: String? = null

    private var animator: ValueAnimator? = null

    private val crosshairSourceId = "crosshair-src"

    private var lightningLayer: LightningLayerController? = null

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Fallback centre when no location is known, used at zoom 7.5 on start and zoom 6 for layer
     * views.
     */
    private val defaultCenter = LatLng(23.9, 121.0)

    private var mapClickListener: ((Any?) -> Unit)? = null
    private var mapLongClickListener: ((Any?) -> Unit)? = null

    /**
     * Bottom-anchored views that updateAdInsets animates together when the ad banner appears or
     * disappears.
     */
    private val bottomViewIds = intArrayOf(R.id.fabCompose, R.id.previewCard, R.id.timeScroll, R.id.radarDateButton, R.id.radarPlayBar, R.id.radarHint, R.id.radarConvToggle, R.id.lightningBanner, R.id.compassIndicator, R.id.typhoonInfoCard, R.id.typhoonToggleBar, R.id.typhoonEmptyLabel, R.id.liveToggleBar, R.id.liveLayersBtn, R.id.cameraInfoCard)

    /**
     * Subset of bottomViewIds that gets an extra lift while the ad is visible.
     */
    private val excludedViewIds = intArrayOf(R.id.timeScroll, R.id.radarDateButton, R.id.radarPlayBar, R.id.radarHint, R.id.radarConvToggle, R.id.lightningBanner, R.id.compassIndicator, R.id.typhoonToggleBar, R.id.typhoonEmptyLabel, R.id.liveToggleBar, R.id.liveLayersBtn)

    private val layerKeys: Set<String> = setOf("radar", "typhoon", "lightning", "live")

    internal var typhoonLayer: TyphoonLayerController? = null

    private var lastFetchCenter: LatLng? = null

    /**
     * Registered as a property initializer, that is during construction, which is before the
     * activity is started as the result API requires. Compose and detail screens both report back
     * here, and RESULT_OK reloads posts.
     */
    private val composeLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            onActivityResultOk(this, result)
        }
    private val postSourceId = "posts"

    private val postImageId = "post-bubble"

    /**
     * The calibrator reports accuracy levels to onCalibrationLevelChanged, which may open the
     * calibration dialog.
     */
    private val compassCalibrator = CompassCalibrator(object : CompassCalibrator.LevelListener { override fun onLevelChanged(level: Int) = onCalibrationLevelChanged(this@ReportMapActivity, level) })
    /**
     * Reused buffers for the rotation matrix and the azimuth, pitch and roll angles, so sensor
     * events allocate nothing.
     */
    private val rotationMatrix = FloatArray(9)

    private val myLocationSourceId = "my-location-src"

    private val orientationAngles = FloatArray(3)

    /**
     * -999 is outside 0..360, so the first reading always differs by at least one degree and is
     * applied.
     */
    private var bearing = -999f

    // Updates the compass heading at most every 100 ms and only when it turned by at least one degree.
    private val sensorListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            val nowMillis = System.currentTimeMillis()
            // lastUpdateMillis changes only when a rotation is applied, so readings ignored for a
            // change under one degree do not restart the 100 ms wait.
            if (nowMillis - lastUpdateMillis < 100) {
                return
            }
            SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
            SensorManager.getOrientation(rotationMatrix, orientationAngles)
            // Azimuth is element 0 of the orientation angles, in radians; in degrees it lies in
            // -180..180.
            val rawAzimuth = Math.toDegrees(orientationAngles[0].toDouble()).toFloat()
            val center = centerLatLng
            // Adds the local magnetic declination at the selected point to turn magnetic north
            // into true north. Without a point the raw value is used.
            val trueAzimuth = if (center != null) rawAzimuth + GeomagneticField(center.latitude.toFloat(), center.longitude.toFloat(), 0f, nowMillis).declination else rawAzimuth
            // Normalises to 0..360: a true azimuth of -174 becomes 186, and 370 becomes 10.
            val azimuth = ((trueAzimuth % 360 + 360) % 360)
            if (Math.abs(azimuth - bearing) < 1.0f) return
            setBearing(this@ReportMapActivity, azimuth)
            setLastUpdateMillis(this@ReportMapActivity, nowMillis)
            rotateMap(azimuth)
        }
        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) = Unit
    }

    private val taiwanBounds = LatLngBounds.from(26.4, 122.2, 21.7, 119.3)

    private val stopTrackingAction: () -> Unit = { stopSensors() }
    /**
     * Kept as a field so onDestroy can remove the same listener instance from PremiumManager.
     */
    private val premiumFeatureHandler: (PremiumFeature) -> Unit = { feature -> onPremiumFeatureUnlocked(feature) }

    /**
     * Created on first use. onPause dismisses it, so it exists after the first pause even if the
     * typhoon layer was never opened.
     */
    private val pathHintOverlay: PathHintOverlay by lazy { createPathHintOverlay(this) }

    /**
     * Text and image shown by the premium gate sheet for the convection-cell feature.
     */
    private val convShowcase = PremiumGateContent(
        "\u5c0d\u6d41\u80de\u6a19\u8a18",
        "\u6c23\u8c61\u7f72 QPESUMS \u6f14\u7b97\u6cd5\u5f9e\u96f7\u9054\u56de\u6ce2\u4e2d\u8fa8\u8b58\u51fa\u7684\u5f37\u5c0d\u6d41\u80de\uff0c\u4ee5\u6d0b\u7d05\u8272\u584a\u6a19\u5728\u56de\u6ce2\u5716\u4e0a\u4e26\u9583\u720d\u3002\u4e00\u773c\u5c31\u77e5\u9053\u54ea\u88e1\u6b63\u5728\u4e0b\u5927\u96f7\u96e8\uff0c\u4e0d\u7528\u5f9e\u4e00\u7247\u7d05\u9ec3\u7da0\u88e1\u731c\u3002",
        listOf(
            "\u8cc7\u6599\u4f86\u6e90\u6c23\u8c61\u7f72\u5b98\u65b9\u6f14\u7b97\u6cd5\u5224\u5b9a",
            "\u62d6\u52d5\u6642\u9593\u5217\u53ef\u56de\u770b\u5404\u6642\u6bb5\u7684\u5c0d\u6d41\u80de\u4f4d\u7f6e\u8207\u8b8a\u5316",
            "\u5c0d\u6d41\u80de\u6d88\u6563\u5373\u6d88\u5931\uff0c\u4e0d\u6703\u6b98\u7559\u8aa4\u5224",
        ),
        R.drawable.premium_radar_conv,
    )

    /**
     * Gate sheet content for the multi-model typhoon track feature.
     */
    private val typhoonModelsShowcase = PremiumGateContent(
        "\u591a\u6a21\u5f0f\u98b1\u98a8\u8def\u5f91",
        "\u540c\u6642\u6bd4\u8f03\u65e5\u672c\u6c23\u8c61\u5ef3\u3001Google AI \u8207\u6b50\u6d32\u4e2d\u5fc3\u7b49\u591a\u5bb6\u6a21\u5f0f\u7684\u9810\u6e2c\u8def\u5f91\uff0c\u638c\u63e1\u8def\u5f91\u4e0d\u78ba\u5b9a\u7bc4\u570d\u3002",
        listOf(
            "\u65e5\u672c\u6c23\u8c61\u5ef3 JMA \u5b98\u65b9\u9810\u5831\u8def\u5f91",
            "Google DeepMind FNV3 \u8207 ECMWF\uff08\u542b AIFS\uff09\u6a21\u5f0f\u8def\u5f91",
            "\u7cfb\u96c6 50 \u689d\u4ee5\u4e0a\u6210\u54e1\u8def\u5f91\uff0c\u770b\u898b\u53ef\u80fd\u8d70\u5411\u7684\u5206\u5e03",
        ),
        R.drawable.premium_typhoon_models,
    )

    private var pendingMapAction: (() -> Unit)? = null

    private var loadErrorCount = 0
    private var followLocation = true

    private val lastPostTimeIds: HashMap<String, String> = HashMap()

    private fun refreshPostsIfStale() {
        val nowMillis = System.currentTimeMillis()
        val lastMillis = lastRefreshMillis
        // lastRefreshMillis of 0 means never loaded. A refresh 12 s ago shows the fresh-data
        // toast, while one 31 s ago reloads.
        if (lastMillis > 0L && nowMillis - lastMillis < 30000L) {
            Toast.makeText(this, R.string.report_data_fresh, Toast.LENGTH_SHORT).show()
            return
        }
        reloadPosts()
    }

    private fun isTouchInside(event: MotionEvent, view: View): Boolean {
        val location = IntArray(2)
        // Compares screen coordinates, edges included, because rawX and rawY are screen-relative.
        view.getLocationOnScreen(location)
        return event.rawX >= location[0] && event.rawX <= location[0] + view.width &&
            event.rawY >= location[1] && event.rawY <= location[1] + view.height
    }

    // Builds the multi-line text of a traffic event from its named fields.
    private fun buildEventDescription(field: (String) -> String): String {
        val builder = StringBuilder()
        // The description, when present, forms the first line; the other parts follow on a new
        // line.
        field("desc").takeIf { it.isNotEmpty() }?.let { builder.append(it) }
        val parts = ArrayList<String>()
        // Road and direction are joined by an ideographic space and trimmed, so a missing
        // direction leaves no trailing gap.
        field("road").takeIf { it.isNotEmpty() }?.let { road ->
            parts.add((road + "\u3000" + field("dir")).trim())
        }
        // The section appears when either end is known, so only a start gives "start → ".
        if (field("secStart").isNotEmpty() || field("secEnd").isNotEmpty()) {
            parts.add(field("secStart") + " \u2192 " + field("secEnd"))
        }
        // A kilometre range is shown only when the end differs from the start: 12 to 15 shows
        // "12～15", while 12 to 12 shows "12".
        field("startKm").takeIf { it.isNotEmpty() }?.let { startKm ->
            val endKm = field("endKm")
            parts.add(if (endKm.isNotEmpty() && endKm != startKm) startKm + "\uff5e" + endKm else startKm)
        }
        if (parts.isNotEmpty()) {
            builder.append("\n")
            builder.append(parts.joinToString("\u3000"))
        }
        // Impact is skipped when empty or equal to the one literal the code excludes.
        field("impact").takeIf { it.isNotEmpty() && it != "\u7121\u5f71\u97ff" }?.let { impact ->
            builder.append("\n\u5f71\u97ff\uff1a" + impact)
        }
        // Needs at least 16 characters. Characters 5..15 of a YYYY-MM-DDThh:mm value become "MM-DD
        // hh:mm".
        field("effective").takeIf { it.length >= 16 }?.let { effective ->
            builder.append("\n\u767c\u751f " + effective.substring(5, 16).replace('T', ' '))
        }
        // Removes the leading newline left when there was no description.
        return builder.toString().trimStart('\n')
    }

    // Centers the chip of the current frame in the time strip.
    private fun scrollToCurrentChip() {
        updateForecastChips()
        val source = currentLayerController() ?: return
        // Same key scheme as buildTimeBar: "instant" for the live chip, otherwise the controller's
        // current frame name.
        val key = if (source.isInstant) "instant" else source.name
        val scrollView = findViewById<HorizontalScrollView>(R.id.timeScroll)
        val chip = forecastChips[key]
        if (chip != null && chip.width != 0) {
            // Scroll offset that centres the chip: left 600, width 100 and a 1000-wide strip give
            // 150.
            val x = chip.left - (scrollView.width - chip.width) / 2
            // Playback jumps straight to the chip so frequent frame changes do not stack up smooth
            // scrolls; otherwise it scrolls smoothly.
            if (radarLayer?.playState == RadarLayerController.PlayState.PLAYING) {
                scrollView.scrollTo(x, 0)
            } else {
                scrollView.smoothScrollTo(x, 0)
            }
        }
        updateRadarControls()
    }

    private fun setupEdgeToEdge() {
        // The window draws behind the system bars; applyWindowInsets then pushes the top and
        // bottom controls clear of them.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        // Light-status-bar mode, which means dark icons, is used outside dark mode.
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = !isDarkMode()
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.mapScreenRoot)) { view, insets ->
            applyWindowInsets(this, view, insets)
        }
    }

    /**
     * Gives the lowercase ensemble ids their camel-cased key for analytics and gate sources; other
     * ids pass through unchanged.
     */
    private fun toEnsembleKey(model: String): String {
        return when (model) {
            "ecens" -> "ecEns"
            "fnv3ens" -> "fnv3Ens"
            "aifsens" -> "aifsEns"
            else -> model
        }
    }

    /**
     * Post code from the launch intent; openPendingPost consumes it after posts load.
     */
    private var selectCode: String? = null
    /**
     * (kind, id) of a live item waiting to open; openDeepLink clears it once the matching kind has
     * loaded.
     */
    private var livePair: Pair<String, String>? = null
    private var zoomLabel: TextView? = null
    private var compassEnabled: Boolean = false
    private var compassCalibrating: Boolean = false
    /**
     * Bottom system-bar inset saved by applyWindowInsets for updateAdInsets.
     */
    private var adBottomPadding: Int = 0
    private var adController: AdBannerController? = null
    private var map: MapLibreMap? = null
    private var userLocation: LatLng? = null
    private var player: ExoPlayer? = null
    private var isOwner: Boolean = false
    private var isDataLoaded: Boolean = false
    private var mapStyle: Style? = null
    /**
     * Zoom-to-pixel offset for the focus marker, set by showFocusMarker and read by
     * updateCrosshair.
     */
    private var centerCallback: ((Double) -> Pair<Float, Float>)? = null
    /**
     * Index into cameraList of the page shown by the pager; showCameraAt keeps it in range.
     */
    private var cameraIndex: Int = 0
    private var typhoonModelsListener: ((String) -> Unit)? = null
    private var radarConvListener: ((String) -> Unit)? = null
    private var progressPanel: View? = null
    private var mapNotice: MapNotice? = null
    private var progressSpin: RotateAnimation? = null
    /**
     * The location client is created on first use, not at construction.
     */
    private val locationClientLazy = lazy { createLocationClient(this) }
    private var liveFocusDone: Boolean = false
    private var cameraList: List<JSONObject> = emptyList()
    /**
     * Post id to open after the next load; -1 means none, and openPendingPost resets it to -1.
     */
    private var selectPostId: Long = 0L

    private fun buildTitleText(title: (String) -> Any?): CharSequence {
        val builder = SpannableStringBuilder()
        // The title lookup supplies the fields. An empty "c" colour is derived from the title text
        // through WeatherLabels.
        val color = (title.invoke("c") as CharSequence).ifEmpty { WeatherLabels.incidentColor(title.invoke("title") as String) }
        appendColorDot(builder, color as String)
        builder.append(" ${(title.invoke("title") as String)}")
        return builder
    }

    private fun updateCrosshair() {
        // Called on every camera move; it stops early when nothing is selected or the crosshair is
        // hidden.
        val center = centerLatLng ?: return
        val map = map ?: return
        val crosshair = findViewById<View>(R.id.crosshair)
        if (crosshair.visibility != View.VISIBLE) return
        val point = map.projection.toScreenLocation(center)
        // With an offset callback, the marker point moves by a zoom-dependent amount, and the
        // crosshair lines are redrawn through the shifted geographic point.
        if (centerPending) {
            val callback = centerCallback
            if (callback != null) {
                val (offsetX, offsetY) = callback.invoke(map.cameraPosition.zoom)
                point.x += offsetX
                point.y += offsetY
                crosshairSource?.setGeoJson(buildCrosshairGeoJson(map.projection.fromScreenLocation(point)))
            }
        }
        // The icon and ring are centred in the layout and then moved by their distance from the
        // map centre. A point at (600, 900) in a 1080x1920 map gives dx 60 and dy -60.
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
        // Asks for search data on every call, but opens a new sheet only when none is showing
        // under the live_search tag.
        liveLayer?.ensureSearchData()
        if (findLiveSearchSheet() != null) return
        LiveSearchSheet().show(supportFragmentManager, "live_search")
    }

    private fun registerLayoutListener() {
        // System gesture exclusion rects exist only from API 29, so older devices skip the
        // listener.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
        val activity = this
        findViewById<View>(R.id.mapRoot).addOnLayoutChangeListener { view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            updateGestureExclusion(activity, view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom)
        }
    }

    private fun showProgress(visible: Boolean) {
        // Both paths are posted to the panel, so show and hide run on the main thread in the order
        // they were requested.
        val target = progressPanel ?: return
        if (visible) {
            target.post { showProgressPanel(this, target) }
        } else {
            target.post { hideProgressPanel(this, target) }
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
        // Locale.US keeps a dot as the decimal separator in the zoom value.
        label.text = String.format(Locale.US, "zoom %.2f｜貼文 %d", map.cameraPosition.zoom, postsById.size)
    }

    private fun getBottomSheet(): PathHintOverlay {
        return pathHintOverlay
    }

    private fun setupAdContainer() {
        val root = findViewById<ViewGroup>(R.id.mapScreenRoot)
        // CHANGING transitions animate sibling size changes when the ad container appears or
        // disappears.
        root.layoutTransition = LayoutTransition().apply {
            enableTransitionType(LayoutTransition.CHANGING)
            setDuration(200L)
        }
        val container = findViewById<ViewGroup>(R.id.mapAdContainer)
        adController = AdBannerController(this, container).apply {
            setVisibilityListener { visible -> updateAdInsets() }
            // The ad is active only on layers isLayerLocked reports as locked.
            setActive(isLayerLocked(activeLayer))
        }
        // Ad state follows pro status; onDestroy removes this listener.
        ProManager.addListener(proStatusListener)
    }

    private fun scaleDp(density: Float, value: Int): Int = (value * density).toInt()

    private fun toVisibility(v: Boolean): Int = if (v) View.VISIBLE else View.GONE

    private var lastUpdateAt = 0L

    private var crosshairMode = false
    private var crosshairCallback: ((LatLng) -> Unit)? = null
    private var crosshairTarget: LatLng? = null

    private var lightningLatLng: LatLng? = null

    internal val dismissRunnable = Runnable {
        findViewById<View>(R.id.radarOpacityBar)?.let { hideView(it) }
    }

    private fun hideView(view: View) {
        view.visibility = View.GONE
    }

    private fun updateLiveLegends() {
        val live = liveLayer ?: return
        // The traffic legend shows when any traffic sub-layer is on, and the event legend when the
        // evt layer is on.
        findViewById<View>(R.id.liveTrafficLegend)?.visibility = toVisibility(live.hasAnyTrafficEnabled())
        findViewById<View>(R.id.liveEventLegend)?.visibility = toVisibility(live.isLayerEnabled("evt"))
    }

    // 時間字串取「MM/dd HH:mm」，過短則顯示破折號
    private fun updateLiveTimestamp(camsUpdated: String?, lastUpdate: String?) {
        // Does nothing on other layers. A value such as YYYY-MM-DDThh:mm… becomes "MM/DD hh:mm"; a
        // missing or short value shows a dash.
        if (activeLayer != "live") return
        val time = if (lastUpdate != null && lastUpdate.length >= 16) {
            "${lastUpdate.substring(5, 7)}/${lastUpdate.substring(8, 10)} ${lastUpdate.substring(11, 16)}"
        } else {
            "—"
        }
        val view = findViewById<TextView>(R.id.liveFwyTime)
        view.text = "路況更新 $time"
    }

    private fun selectMapStyle(mode: String, activity: ReportMapActivity, view: View) {
        // Choosing the current style does nothing, which avoids a needless recreate.
        if (mode != activity.getMapStylePref()) {
            activity.applyMapStyle(mode)
        }
    }

    private fun createSectionLabel(
        activity: ReportMapActivity,
        color: Int,
        density: Float,
        text: String
    ): TextView {
        val view = TextView(activity)
        view.text = text
        view.textSize = 13f
        view.setTextColor(color)
        // 12 dp above and 4 dp below separate sections in the settings sheet.
        view.setPadding(0, scaleDp(density, 12), 0, scaleDp(density, 4))
        return view
    }

    private fun showMapSettings() {
        // The sheet is built in code each time, so its state always reflects the current
        // preferences.
        val dialog = BottomSheetDialog(this)
        val density = resources.displayMetrics.density
        val textColor = ContextCompat.getColor(
            this,
            R.color.report_text
        )
        val textSub = ContextCompat.getColor(
            this,
            R.color.report_text_sub
        )

        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(
                scaleDp(density, 20),
                scaleDp(density, 16),
                scaleDp(density, 20),
                scaleDp(density, 20)
            )
        }

        content.addView(
            createSheetHeader(
                dialog,
                "設定"
            )
        )

        fun sectionLabel(text: String): TextView = createSectionLabel(this, textSub, density, text)

        content.addView(sectionLabel("地圖風格"))
        val styleRadioGroup = RadioGroup(this).apply { orientation = LinearLayout.VERTICAL }
        val modes = listOf(
            MODE_SYSTEM to "跟隨系統",
            "light" to "淺色",
            "dark" to "深色",
            "carbon" to "碳黑"
        )
        for ((key, label) in modes) {
            val radioButton = AppCompatRadioButton(this).apply {
                text = label
                textSize = 15f
                setTextColor(textColor)
                tag = key
                // The saved style decides which button starts checked; MODE_SYSTEM is the stored
                // default.
                isChecked = (key == getMapStylePref())
                // A choice is applied at once: applyMapStyle saves it and recreates the activity.
                setOnClickListener {
                    selectMapStyle(key, this@ReportMapActivity, it)
                }
            }
            styleRadioGroup.addView(radioButton)
        }
        content.addView(styleRadioGroup)

        content.addView(
            sectionLabel(
                "圖例顯示"
            )
        )

        for ((key, label) in legendItems) {
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }
            val cb = MaterialCheckBox(this).apply {
                // Legends default to on when no preference is stored.
                isChecked = isLegendOn(key)
            }
            row.addView(cb)
            val labelView = TextView(this).apply {
                text = label
                textSize = 15f
                setTextColor(textColor)
            }
            row.addView(labelView)
            // Tapping the row flips the checkbox, whose listener then stores the choice through
            // setLegend.
            row.setOnClickListener {
                toggleChecked(cb, it)
            }
            cb.setOnCheckedChangeListener { v, checked ->
                setLegend(key, checked)
            }
            content.addView(row)
        }

        dialog.setContentView(content)
        dialog.show()
    }

    private fun runOnRadarFramesUpdated(activity: ReportMapActivity) {
        activity.buildTimeBar()
    }

    private fun runRefreshLiveLayer(activity: ReportMapActivity, z: Boolean) {
        activity.liveLayer?.refresh()
    }

    private fun runShowRadarFrameLabel(activity: ReportMapActivity, label: String) {
        activity.setRadarDateText(label)
    }

    private fun runOnRadarStateChanged(activity: ReportMapActivity, isChecked: Boolean) {
        // Radar loading drives the spinner only while radar is active.
        if (activity.activeLayer != "radar") return
        activity.showProgress(isChecked)
    }

    private fun setupRadarOpacityControls() {
        val radarOpacityBar = findViewById<View>(R.id.radarOpacityBar)
        val seekBar = findViewById<SeekBar>(R.id.seekRadarOpacity)
        val pctLabel = findViewById<TextView>(R.id.tvRadarOpacityPct)
        val pct = getRadarOpacityPct()
        // Progress holds the percentage minus 20, so the stored default 70 shows as progress 50.
        seekBar.progress = pct - 20
        pctLabel.text = "${pct}%"

        seekBar.setOnSeekBarChangeListener(OpacitySeekBarListener(pctLabel, this))

        findViewById<View>(R.id.btnRadarOpacity).setOnClickListener {
            onPanelToggleClick(radarOpacityBar, this, it)
        }
    }

    private fun hideRadarOpacityBar(animate: Boolean) {
        val bar = findViewById<View>(R.id.radarOpacityBar)
        // Cancels any pending auto-hide first, so a later hide cannot fire after the bar is
        // reopened.
        uiHandler.removeCallbacks(dismissRunnable)
        if (bar.visibility != View.VISIBLE) return
        if (animate) {
            // The fade leaves alpha at 0; showRadarOpacityBar sets alpha and fades in again when
            // reopening.
            bar.animate().alpha(0f).setDuration(200L).withEndAction { hideView(bar) }.start()
            return
        }
        // Without animation, a running fade is cancelled before the bar is hidden at once.
        bar.animate().cancel()
        bar.visibility = View.GONE
    }

    private fun getRadarOpacityPct(): Int {
        // Opacity percentage stored in map_prefs, 70 when unset.
        return mapPrefs.getInt("radar_opacity_pct", 70)
    }

    /**
     * Set once the convection toggle has pulsed, so it pulses at most once per activity instance.
     */
    private var convPulseShown = false
    private var radarToggleAnimator: ValueAnimator? = null

    private fun runOnRadarReady(activity: ReportMapActivity) {
        activity.scrollToCurrentChip()
    }

    private fun onActivityResultOk(activity: ReportMapActivity, r: ActivityResult) {
        // Any screen launched through composeLauncher that returns RESULT_OK triggers a post
        // reload.
        if (r.resultCode == RESULT_OK) {
            activity.reloadPosts()
        }
    }

    private fun closeCameraInfo() {
        // Stops the stream and bumps cameraLoadCount even when the card is hidden, so late video
        // size checks and frames are dropped.
        cameraInfoController?.cancelCurrent()
        currentCameraId = null
        cameraLoadCount++
        exitCrosshairMode()
        val card = findViewById<View>(R.id.cameraInfoCard)
        // The remaining teardown runs only when the card was open.
        if (card.visibility != View.VISIBLE) return
        findViewById<WebView>(R.id.cameraInfoWeb).loadUrl("about:blank")
        card.visibility = View.GONE
        cameraList = emptyList()
        // Passing the empty list hides the pager; showCameraAt returns at once on an empty list.
        showCameraGroup(cameraList)
    }

    private fun exitCrosshairMode() {
        // Only crosshair mode started by showFocusMarker is undone here; the post preview
        // crosshair is cleared by clearPreview.
        if (!crosshairMode) return
        crosshairMode = false
        crosshairCallback = null
        crosshairTarget = null
        findViewById<View>(R.id.crosshair).visibility = View.GONE
        crosshairSource?.setGeoJson("{\"type\":\"FeatureCollection\",\"features\":[]}")
        // The centre icon is made visible again after leaving crosshair mode.
        findViewById<View>(R.id.centerIcon).visibility = View.VISIBLE
    }

    private fun setupPostLayers(style: Style) {
        // Day icons are registered under their own names and pin icons under name plus "_p".
        for ((name, res) in WeatherIconMapper2.instance.getDayIcons() as List<Pair<String, Int>>) {
            style.addImage(name, drawableToBitmap(res))
        }
        for ((name, res) in WeatherIconMapper2.instance.getPinIcons() as List<Pair<String, Int>>) {
            style.addImage(name + "_p", drawableToBitmap(res))
        }
        val labelImage = createMarkerIcon()
        // The bubble is registered with stretch zones and a content box, so iconTextFit can grow
        // it around the label text without distorting the tip.
        style.addImage(postImageId, labelImage.bitmap, labelImage.stretchX, labelImage.stretchY, labelImage.content)
        val source = GeoJsonSource(postSourceId)
        postSource = source
        style.addSource(source)

        // 回報點文字標籤：只顯示有 snippet 的點
        val labelLayer = SymbolLayer("post-label", postSourceId)
        // Labels appear from zoom 3 and only for posts with non-empty text; ellipsize turns
        // missing text into "", which this filter hides.
        labelLayer.minZoom = 3.0f
        labelLayer.setFilter(Expression.neq(Expression.get("snippet"), Expression.literal("")))
        // Labels avoid overlaps and are not optional, so a label that collides is dropped together
        // with its icon.
        labelLayer.setProperties(
            PropertyFactory.iconImage(postImageId),
            PropertyFactory.iconTextFit("both"),
            PropertyFactory.iconAllowOverlap(false),
            PropertyFactory.iconIgnorePlacement(false),
            PropertyFactory.textField(Expression.get("snippet")),
            PropertyFactory.textSize(15.0f),
            PropertyFactory.textColor(Color.WHITE),
            PropertyFactory.textFont(arrayOf("Noto Sans Regular")),
            PropertyFactory.textMaxWidth(30.0f),
            PropertyFactory.textAnchor("bottom"),
            PropertyFactory.textOffset(arrayOf(0.0f, -3.0f)),
            PropertyFactory.textAllowOverlap(false),
            PropertyFactory.textOptional(false)
        )
        style.addLayer(labelLayer)

        // Declared as Layer so its properties go through the general setProperties call.
        val pinLayer: Layer = SymbolLayer("post-pin", postSourceId)
        // Pin size grows with zoom, for example 0.45 at zoom 4, 0.6 at 5.75 and 1.0 at 13. Lower
        // sk values are placed first, so posts buildPostIndices ranks early win collisions.
        pinLayer.setProperties(
            PropertyFactory.iconImage(Expression.get("wx")),
            PropertyFactory.iconSize(
                Expression.interpolate(
                    Expression.linear(), Expression.zoom(), Expression.stop(4.0, 0.45f),
                    Expression.stop(7.5, 0.75f), Expression.stop(13.0, 1.0f)
                )
            ),
            PropertyFactory.iconAllowOverlap(false),
            PropertyFactory.iconIgnorePlacement(false),
            PropertyFactory.symbolSortKey(Expression.get("sk"))
        )
        style.addLayer(pinLayer)

        val crosshair = GeoJsonSource(crosshairSourceId)
        crosshairSource = crosshair
        style.addSource(crosshair)
        // The crosshair line is drawn below the post labels so it never hides a bubble.
        style.addLayerBelow(
            LineLayer("crosshair-line", crosshairSourceId)
                .withProperties(PropertyFactory.lineColor("#E53935"), PropertyFactory.lineWidth(1.5f)),
            "post-label"
        )
        // The my-location layer is added last, on top of the post layers.
        setupMyLocationLayer(style)
    }

    private fun setupMyLocationLayer(style: Style) {
        // Registered as an SDF image so iconColor can tint it and the pulse can change its colour.
        style.addImage(myLocationImageId, drawableToBitmap(R.drawable.ic_scope), true)
        val source = GeoJsonSource(myLocationSourceId)
        myLocationSource = source
        style.addSource(source)
        val layer = SymbolLayer("my-location", myLocationSourceId)
        // Exponential base-2 sizing: 0.3 up to zoom 6.5, rising to 0.6 at zoom 7.5 and above.
        style.addLayer(
            layer.withProperties(
                PropertyFactory.iconImage(myLocationImageId),
                PropertyFactory.iconColor(accentColor),
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconIgnorePlacement(true),
                PropertyFactory.iconSize(
                    Expression.interpolate(Expression.exponential(2.0f), Expression.zoom(), Expression.stop(6.5, 0.3f), Expression.stop(7.5, 0.6f))
                )
            )
        )
        startLocationPulse(style)
        // Draws a location that arrived before the style was ready.
        updateMyLocation(userLocation)
    }

    private fun updateMyLocation(lng: LatLng?) {
        // The lightning banner depends on userLocation, so it is refreshed whenever the location
        // changes.
        if (activeLayer == "lightning") {
            showLightningBanner()
        }
        // Null clears the marker with an empty collection; otherwise a bare Point feature with no
        // properties is written.
        val json = if (lng == null) {
            "{\"type\":\"FeatureCollection\",\"features\":[]}"
        } else {
            "{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[${lng.longitude},${lng.latitude}]}}"
        }
        myLocationSource?.setGeoJson(json)
    }

    private fun appendColorDot(builder: SpannableStringBuilder, color: String) {
        val start = builder.length
        builder.append("●")
        // color must be something Color.parseColor accepts, such as "#RRGGBB"; other text throws
        // IllegalArgumentException.
        builder.setSpan(
            ForegroundColorSpan(Color.parseColor(color)),
            start,
            builder.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }

    // 閃電通知面板：依目前位置（無則地圖中心）附近的閃電決定等級與文案，
    // 以 title+info 為關閉鍵。需在閃電圖層且圖層就緒。
    private fun showLightningBanner() {
        val banner = findViewById<View>(R.id.lightningBanner)
        val lyr = lightningLayer
        // 不在閃電圖層或閃電圖層未就緒 → 一律隱藏。
        if (activeLayer != "lightning" || lyr == null || !lyr.isReady) {
            banner.visibility = View.GONE
            return
        }
        // The user's location comes first, then the map centre. The last argument tells summarize
        // that the centre fallback is in use.
        val loc = userLocation ?: map?.cameraPosition?.target
        val res = loc?.let {
            // Any exception from summarize is treated like no result and hides the banner.
            runCatching {
                LightningNearby.summarize(
                    lyr.liveStrikes, it.latitude, it.longitude,
                    userLocation == null
                )
            }.getOrNull()
        }
        if (res == null) {
            banner.visibility = View.GONE
            lightningLatLng = null
            return
        }
        val key = res.title + "|" + res.info
        if (key == dismissedLightningKey) {
            banner.visibility = View.GONE // 已手動關閉 → 訊息未更新就不再跳
            return
        }
        // The nearest strike is kept so a tap on the banner can pan the map to it.
        lightningLatLng = LatLng(res.nearestLat, res.nearestLng)
        val (bg, fg, icon) = when (res.level) {
            LightningNearby.Level.ALERT -> Triple("#E53935", "#FFFFFF", R.drawable.ic_banner_warning)
            LightningNearby.Level.WATCH -> Triple("#FB8C00", "#FFFFFF", R.drawable.ic_banner_bolt)
            LightningNearby.Level.INFO -> Triple("#E0E0E0", "#212121", R.drawable.ic_banner_info)
        }
        val onBg = Color.parseColor(fg)
        banner.backgroundTintList = ColorStateList.valueOf(Color.parseColor(bg))
        findViewById<ImageView>(R.id.lightningBannerIcon).apply {
            setImageResource(icon)
            imageTintList = ColorStateList.valueOf(onBg)
        }
        findViewById<TextView>(R.id.lightningBannerTitle).apply {
            text = res.title
            setTextColor(onBg)
        }
        findViewById<TextView>(R.id.lightningBannerInfo).apply {
            text = res.info
            setTextColor(onBg)
        }
        findViewById<TextView>(R.id.lightningBannerNote).apply {
            setTextColor(onBg)
        }
        findViewById<ImageView>(R.id.lightningBannerClose).apply {
            imageTintList = ColorStateList.valueOf(onBg)
            setOnClickListener {
                dismissedLightningKey = key // 記住已關閉此訊息，訊息變更後再帶出
                banner.visibility = View.GONE
            }
        }
        banner.visibility = View.VISIBLE
    }

    private fun updateRadarControls() {
        val radarHintText = findViewById<TextView>(R.id.radarHint)
        val convToggleView = findViewById<TextView>(R.id.radarConvToggle)
        val radarLayerInstance = radarLayer
        // Outside radar, or before the controller exists, both the hint and the convection toggle
        // are hidden.
        if (activeLayer != "radar" || radarLayerInstance == null) {
            radarHintText.visibility = View.GONE
            convToggleView.visibility = View.GONE
            return
        }

        val key = radarLayerInstance.selectedKey
        val isForecast = RadarLayerController.isForecastKey(key)
        val hint = when {
            isForecast -> {
                // A forecast key carries its lead time in minutes, which the hint shows with a
                // plus sign.
                val mins = RadarLayerController.parseMinutes(key!!)
                "+${mins}分為 回波外推預測，僅供參考"
            }

            else -> null
        }
        radarHintText.text = hint ?: ""
        radarHintText.visibility = if (isForecast) View.VISIBLE else View.GONE
        radarHintText.setBackgroundResource(
            if (isForecast) R.drawable.bg_radar_hint_warn else R.drawable.bg_live_legend
        )

        // The convection toggle appears only on observed frames that have convection data, and
        // only while playback is stopped.
        val showConvToggle = !isForecast && radarLayerInstance.hasConvFrames() &&
                radarLayerInstance.playState == RadarLayerController.PlayState.STOPPED
        convToggleView.visibility = if (showConvToggle) View.VISIBLE else View.GONE
        convToggleView.setBackgroundResource(
            if (radarLayerInstance.isConvOn) R.drawable.bg_sub_chip_selected else R.drawable.bg_layer_chip
        )
        // 未解鎖時只提示一次：讓對流切換鈕閃爍
        if (showConvToggle && !radarLayerInstance.isConvOn && !convPulseShown &&
            !PremiumManager.isUnlocked(PremiumFeature.RADAR_CONV)
        ) {
            convPulseShown = true
            radarToggleAnimator?.cancel()
            radarToggleAnimator = TextColorAnimator.startColorPulse(convToggleView, Color.WHITE, 0xFFFF5252.toInt(), 3)
            return
        }
        // While the toggle is shown and off, an earlier pulse keeps running; in every other state
        // it is cancelled.
        if (showConvToggle && !radarLayerInstance.isConvOn) return
        radarToggleAnimator?.cancel()
        radarToggleAnimator = null
    }

    /**
     * Layer id to chip view, filled by addLayerButtons and read by updateLayerChips.
     */
    private val layerChips = HashMap<String, View>()

    // MARK: - Layer chips

    private lateinit var chipWeights: FloatArray

    // forecast sub-chips 快取，供 updateForecastChips 更新選中態
    internal val forecastChips = HashMap<String, View>()

    private fun updateAdInsets() {
        val adContainer = findViewById<View>(R.id.mapAdContainer)
        val adVisible = adContainer.visibility == View.VISIBLE
        adContainer.setPadding(0, 0, 0, if (adVisible) adBottomPadding else 0)
        // 廣告顯示時，excludedViewIds 內的 view 另加 12dp 位移
        val baseDy = if (adVisible) 0f else -adBottomPadding.toFloat()
        // At density 3 the extra lift is 36 px. With the ad hidden every listed view moves by
        // minus adBottomPadding instead, for example -48 for a 48 px inset.
        val extraDy = if (adVisible) 12 * resources.displayMetrics.density else 0f
        for (id in bottomViewIds) {
            findViewById<View>(id).animate()
                .translationY((if (id in excludedViewIds) extraDy else 0f) + baseDy)
                .setDuration(200).start()
        }
    }

    /**
     * Re-evaluated on every layer switch and premium change.
     */
    private fun updateAdBanner() {
        adController?.setActive(isLayerLocked(activeLayer))
    }

    /**
     * Follow-up set by focusLiveItem when the road was not loaded yet. onSearchKindSelected runs
     * it once freeway data arrives, and hideTyphoonInfo clears it.
     */
    private var onFlowDone: (() -> Unit)? = null

    private fun hideTyphoonInfo() {
        // Clearing onFlowDone here drops a pending road re-selection when the info card closes or
        // the layer changes.
        onFlowDone = null
        findViewById<View>(R.id.typhoonInfoCard).isVisible = false
        exitCrosshairMode()
        updateControlVisibility()
    }

    private fun updateLiveChips() {
        val ctrl = liveLayer ?: return
        for ((id, layer) in LIVE_TOGGLE_LAYERS) {
            // Each chip is highlighted when its sub-layer is enabled in the controller.
            findViewById<TextView>(id)
                .setBackgroundResource(if (ctrl.isLayerEnabled(layer)) R.drawable.bg_sub_chip_selected else R.drawable.bg_layer_chip)
        }
        // 只看收藏時隱藏 cam chips 並停用點擊，改顯示提示
        val favOnly = ctrl.getFavoritesOnlyMode()
        val camChips = findViewById<View>(R.id.liveCamChips)
        // Alpha is used instead of GONE, so the chip row keeps its size for the hint to copy.
        camChips.alpha = if (favOnly) 0f else 1f
        for (vid in listOf(R.id.liveToggleFwyCam, R.id.liveToggleEpa, R.id.liveToggleYt)) {
            camChips.findViewById<View>(vid).isClickable = !favOnly
        }
        val chipRow = findViewById<View>(R.id.liveCamChips)
        val hint = findViewById<TextView>(R.id.liveFavHint)
        hint.isVisible = favOnly
        if (favOnly) {
            // 版面完成後讓提示與 chips 同寬高
            chipRow.post { syncChipWidth(chipRow, hint) }
        }
    }

    private fun updateTyphoonWarning(warning: TyWarning?) {
        val banner = findViewById<TextView>(R.id.typhoonWarnBanner)
        if (warning == null || activeLayer != "typhoon") {
            banner.visibility = View.GONE
            return
        }
        // 時間字串第 4–12 碼為 MMddHHmm
        val until = warning.expires?.takeIf { it.length >= 12 }?.let {
            "（至 ${it.substring(4, 6)}/${it.substring(6, 8)} ${it.substring(8, 10)}:${it.substring(10, 12)}）"
        } ?: ""
        // An expires value of the form YYYYMMDDhhmm adds "(至 MM/DD hh:mm)"; a shorter or missing
        // value adds nothing.
        banner.text = "⚠️ ${warning.type} 發布中$until"
        // 顏色字串為 "r,g,b"
        val rgb = warning.colorRgb?.split(",")?.mapNotNull { it.trim().toIntOrNull() }
        if (rgb != null && rgb.size == 3) {
            // Alpha 217 is about 85% opacity; a colour string without exactly three numbers keeps
            // the previous tint.
            banner.backgroundTintList = ColorStateList.valueOf(Color.argb(217, rgb[0], rgb[1], rgb[2]))
        }
        banner.visibility = View.VISIBLE
    }

    private fun updateForecastChips() {
        val ctrl = currentLayerController() ?: return
        // In instant mode the "instant" chip is the selected one. Otherwise the chip whose key
        // equals the controller's name is selected.
        val activeKey = if (ctrl.isInstant) "instant" else ctrl.name
        for ((key, view) in forecastChips) {
            // Keys starting with "f" are nowcast chips with forecast backgrounds; all others use
            // the layer chip backgrounds.
            val isFc = key.startsWith("f")
            view.setBackgroundResource(if (isFc && key == activeKey) R.drawable.bg_forecast_chip_selected else if (isFc) R.drawable.bg_forecast_chip else if (key == activeKey) R.drawable.bg_sub_chip_selected else R.drawable.bg_layer_chip)
        }
    }

    private fun rotateMap(bearing: Float) {
        val m = map ?: return
        // moveCamera rather than animateCamera, since compass updates can arrive every 100 ms.
        m.moveCamera(
            CameraUpdateFactory.newCameraPosition(
                CameraPosition.Builder(m.cameraPosition).bearing(bearing.toDouble()).build()
            )
        )
        // The indicator turns opposite to the map so it keeps pointing north on screen.
        findViewById<View>(R.id.compassIndicator).setRotation(-bearing)
    }

    private fun shareLayer() {
        // The report layer has no share text and returns here; selectLayer also hides the share
        // button there.
        val text = when (activeLayer) {
            "typhoon" -> "颱風路徑(含各國AI模式預測)"
            "radar" -> "用雷達回波看降雨"
            "live" -> "觀天氣 交通實況地圖"
            "lightning" -> "即時閃電位置觀測"
            else -> return
        }
        AnalyticsLogger.logEvent(this, "map_layer_share", mapOf("layer" to activeLayer))
        shareText("$text\nhttps://maps.example/map/$activeLayer")
    }

    private fun shareText(text: String) {
        ShareHelper.shareText(this, text)
    }

    private fun drawableToBitmap(
        res: Int
    ): Bitmap {
        // A missing drawable throws through error() instead of returning a blank bitmap.
        val drawable =
        ContextCompat.getDrawable(this, res)
        ?: error("drawable not found: $res")

        // Drawables without an intrinsic size, such as plain colours, report -1 and get a 1x1
        // bitmap.
        val bitmap = createBitmap(
            drawable.intrinsicWidth.takeIf { it > 0 } ?: 1,
            drawable.intrinsicHeight.takeIf { it > 0 } ?: 1
        )

        val canvas = Canvas(bitmap)

        drawable.setBounds(
            0,
            0,
            canvas.width,
            canvas.height
        )

        drawable.draw(canvas)

        return bitmap
    }

    private fun updateLayerChips() {
        // The delayed transition animates the title text showing and hiding inside the chips.
        TransitionManager.beginDelayedTransition(
            findViewById<ViewGroup>(R.id.layerBar), AutoTransition().setDuration(200)
        )
        for ((layer, view) in layerChips) {
            val isSelected = layer == activeLayer
            view.setBackgroundResource(
                if (isSelected) R.drawable.bg_layer_chip_selected else R.drawable.bg_layer_chip
            )
            (view as ViewGroup).findViewWithTag<TextView>("title")?.let {
                it.isVisible = isSelected
            }
        }

        // 將選中的 chip 捲入可視範圍
        layerChips[activeLayer]?.let { chip ->
            val scroll = findViewById<HorizontalScrollView>(R.id.layerScroll)
            // Posted so the chip has been measured before the scroll view brings it into view.
            scroll.post { scroll.requestChildRectangleOnScreen(chip, Rect(0, 0, chip.width, chip.height), false) }
        }
    }

    private var lastUpdateMillis2: Long = 0

    private fun setupPreviewPlayer(url: String) {
        // The player reads through ReportVideoCache's cache factory.
        val p = ExoPlayer.Builder(this).setMediaSourceFactory(ReportVideoCache.createCacheFactory(this, null)).build()
        player = p
        val playerView = findViewById<PlayerView>(R.id.previewPlayer)
        playerView.setPlayer(p)
        // Only the first five seconds are played, looped and muted, as a silent preview.
        val item = MediaItem.Builder()
            .setUri(Uri.parse(url))
            .setClippingConfiguration(
                MediaItem.ClippingConfiguration.Builder()
                    .setStartPositionMs(0L)
                    .setEndPositionMs(5000L)
                    .build()
            )
            .build()
        p.setMediaItem(item)

        p.repeatMode = Player.REPEAT_MODE_ALL

        p.volume = 0f

        p.addListener(object : Player.Listener {

            override fun onPlaybackStateChanged(state: Int) {

                // Spinner and play badge hide once playback is ready or ended.
                if (
                    state == Player.STATE_READY ||
                    state == Player.STATE_ENDED
                ) {

                    findViewById<View>(R.id.previewMediaProgress).isVisible =
                        false

                    findViewById<View>(R.id.previewPlayBadge).isVisible =
                        false
                }
            }

            // An error hides only the spinner; the play badge stays.
            override fun onPlayerError(error: PlaybackException) {

                findViewById<View>(R.id.previewMediaProgress).isVisible =
                    false
            }
        })

        p.prepare()
        p.playWhenReady = true
    }

    private fun isDarkMode(): Boolean {
        return (resources.configuration.uiMode and
                Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_YES
    }

    private fun updateTyphoonViews(isEmpty: Boolean) {
        val isTyphoonActive = activeLayer == "typhoon"

        // 空態浮標只在颱風圖層 active 且無颱風時顯示
        findViewById<View>(R.id.typhoonEmptyLabel).isVisible =
            isEmpty && isTyphoonActive

        // 標籤開關只在颱風圖層 active 且有颱風時顯示
        findViewById<View>(R.id.typhoonToggleBar).isVisible =
            !isEmpty && isTyphoonActive
    }

    private fun requestLastLocation() {
        // Does nothing without location permission, and never asks for it.
        if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") !=
            PackageManager.PERMISSION_GRANTED
        ) return
        getLocationClient().lastLocation.addOnSuccessListener { location ->
            applyLocation(location)
        }
    }

    private fun parsePostCode(data: Uri?): String? {
        val segs = data?.pathSegments ?: return null
        // A path such as /p/abc gives "abc"; any other shape gives null.
        if (segs.size >= 2 && segs[0] == "p") return segs[1]
        return null
    }

    private fun showTyphoonLayerSheet() {
        val ctrl = typhoonLayer ?: return
        // The compare hint is dismissed before the sheet covers the legend.
        pathHintOverlay.dismiss(true)
        val sheet = BottomSheetDialog(this)
        val density = resources.displayMetrics.density
        val premiumUnlocked = PremiumManager.isUnlocked(PremiumFeature.TYPHOON_MODELS)
        val layout = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(
                dpToPx(density, 20), dpToPx(density, 16),
                dpToPx(density, 20), dpToPx(density, 20)
            )
            addView(createSheetHeader(sheet, "圖層"))
            // A section header is added each time isOfficial changes between consecutive specs, so
            // the specs are expected to be grouped.
            var lastOfficial: Boolean? = null
            for (spec in TyphoonLayerController.FORMAT.modelSpecs) {
                if (spec.isOfficial != lastOfficial) {
                    addView(
                        createSectionLabel(
                            this@ReportMapActivity, ContextCompat.getColor(this@ReportMapActivity, R.color.report_text_sub), density,
                            if (spec.isOfficial) "官方路徑" else "模式路徑"
                        )
                    )
                    lastOfficial = spec.isOfficial
                }
                // "cwa" is never treated as lacking data; other models without a storm are greyed
                // out.
                val noData = spec.key != "cwa" && !ctrl.hasStormFor(spec.key)
                // Ensemble rows can be ticked only while a single storm is shown.
                val disabled = spec.isEns && !ctrl.isSingleStorm
                // An ensemble row that can be ticked but has no family data gets an extra note
                // explaining that no line will draw.
                val familyMissing = spec.isEns && !disabled && !noData && !ctrl.hasDataFor(spec.key)
                val row = android.widget.LinearLayout(this@ReportMapActivity).apply {
                    orientation = android.widget.LinearLayout.HORIZONTAL
                    gravity = android.view.Gravity.CENTER_VERTICAL
                    isEnabled = !disabled && !noData
                }
                // Models other than cwa that have data are locked until the premium feature is
                // unlocked.
                val proLocked = !premiumUnlocked && spec.key != "cwa" && !noData
                val cb = MaterialCheckBox(this@ReportMapActivity).apply {
                    isChecked = ctrl.isLayerEnabled(spec.key)
                    isEnabled = !disabled && !noData
                    // A locked checkbox ignores direct taps; the row's click handler opens the
                    // gate instead.
                    isClickable = !proLocked
                    alpha = if (disabled || noData) 0.4f else 1f
                }
                row.addView(cb)
                // first() throws if a spec key has no legend row, so every spec needs a matching
                // legendRow modelKey.
                val member = TyphoonLayerController.FORMAT.legendRows.first { it.modelKey == spec.key }
                // The swatch copies the legend row's colour, dash, thickness and gradient, 24 dp
                // wide and 10 dp tall with an 8 dp gap.
                val swatch = buildLegendLine(
                    member.color, member.isDash, member.isThin, member.isGradient,
                    dpToPx(density, 24), dpToPx(density, 10), dpToPx(density, 8)
                ).apply { alpha = if (disabled || noData) 0.4f else 1f }
                row.addView(swatch)
                val textCol = android.widget.LinearLayout(this@ReportMapActivity).apply {
                    orientation = android.widget.LinearLayout.VERTICAL
                }
                textCol.addView(android.widget.TextView(this@ReportMapActivity).apply {
                    text = spec.label
                    setTextColor(ContextCompat.getColor(this@ReportMapActivity, R.color.report_text))
                    textSize = 15f
                    alpha = if (disabled || noData) 0.4f else 1f
                })
                if (noData) textCol.addView(buildNoteLabel("尚無資料"))
                else if (disabled) textCol.addView(buildNoteLabel("顯示單一颱風時才可勾選（請先在颱風列取消其他颱風）"))
                if (familyMissing) textCol.addView(buildNoteLabel("此颱風無系集資料（模式未配對），勾選不會顯示線"))
                row.addView(textCol, android.widget.LinearLayout.LayoutParams(0, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                if (proLocked) {
                    row.addView(android.widget.TextView(this@ReportMapActivity).apply {
                        text = "🔒 PRO"
                        textSize = 11f
                        setTextColor(android.graphics.Color.parseColor("#8A929E"))
                        setPadding(dpToPx(density, 8), 0, 0, 0)
                    })
                }
                // Row taps are filtered by onTyphoonRowClick, which opens the gate for locked rows
                // or flips the checkbox.
                row.setOnClickListener { view ->
                    onTyphoonRowClick(noData, proLocked, disabled, this@ReportMapActivity, spec, sheet, cb, view)
                }
                // Checkbox changes select or deselect the model; selecting may first show the
                // disclaimer.
                cb.setOnCheckedChangeListener { button, checked ->
                    onTyphoonLayerChecked(spec, this@ReportMapActivity, ctrl, button, checked)
                }
                addView(row)
            }
            addView(android.widget.TextView(this@ReportMapActivity).apply {
                text = "模式資料僅供參考、非官方預報；防災決策請以中央氣象署發布為準"
                setTextColor(ContextCompat.getColor(this@ReportMapActivity, R.color.report_text_sub))
                textSize = 11f
                setPadding(0, dpToPx(density, 14), 0, 0)
            })
        }
        sheet.setContentView(layout)
        sheet.show()
    }

    private fun showOfflineToast() {
        // Only warns; loading continues and the shown data may be cached.
        if (!AppUtils.isNetworkAvailable(this)) {
            Toast.makeText(this, "目前沒有網路連線，顯示的資料可能非最新", Toast.LENGTH_LONG).show()
        }
    }

    private fun showModelDisclaimer() {
        // The flag is saved before the dialog appears, so isTyphoonModelDisclaimerShown stops
        // later calls from showing it again.
        getSharedPreferences("map_prefs", MODE_PRIVATE)
            .edit().putBoolean("ty_model_disclaimer", true).apply()
        AlertDialog.Builder(this)
            .setTitle("關於模式路徑")
            .setMessage(
                "模式資料僅供參考、非官方預報；防災決策請以中央氣象署發布為準。\n\n" +
                "資料來源：\n" +
                "・Google DeepMind WeatherLab（實驗性 AI 模式）\n" +
                "・ECMWF open data (CC BY 4.0)\n" +
                "・日本氣象廳\n" +
                "・中央氣象署"
            )
            .setPositiveButton("知道了", null)
            .show()
    }

    private val hideRunnable = Runnable { }

    // 以外部 YouTube 開啟串流，並記錄事件
    private fun openYoutubeExternal(cat: String, url: String, view: View) {
        AnalyticsLogger.logEvent(this, "live_external_open", mapOf("target" to "youtube", "cat" to cat))
        // A missing handler for the view intent is caught and ignored.
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            // 無法開啟時忽略
        }
    }

    // 橘色小字說明
    private fun buildNoteLabel(text: String): TextView {
        val label = TextView(this)
        label.text = text
        label.setTextColor(Color.parseColor("#FFB74D"))
        label.textSize = 12f
        return label
    }

    private fun onCardClick(kind: String?, obj: JSONObject, view: View) {
        if (kind != null) {
            LiveDetailActivity.start(this, kind, obj)
        }
    }

    // 追蹤媒體播放
    private fun trackMediaPlay(player: String) {
        // Logs nothing when the pager has no current item.
        val obj = cameraList.getOrNull(cameraIndex) ?: return
        AnalyticsLogger.logEvent(this, "live_media_play", mapOf(
            "player" to player,
            "cat" to ToggleKindMapper.buildReportParams(ToggleKindMapper.cameraKind(obj), obj)["cat"],
            "detail" to 0
        ))
    }

    private fun onTyphoonLayersChanged() {
        // Legend, sub-layer chips and storm chips are redrawn together whenever the storm or model
        // selection changes.
        updateTyphoonLegend()
        updateTyphoonChips()
        updateCycloneChips()
    }

    // Storm chips show only while several storms are held; a chip tap toggles its storm, and the
    // controller's onStormSelected redraws the chips.
    private fun updateCycloneChips() {
        val ctrl = typhoonLayer ?: return
        findViewById<View>(R.id.tyCycloneBar).isVisible = activeLayer == "typhoon" && ctrl.cyclones.size > 1
        // A storm with an empty name shows its English name.
        showCycloneChips(ctrl.cyclones.map { it.id to it.name.ifEmpty { it.nameEn } }, ctrl)
    }

    private fun updateTyphoonChips() {
        val ctrl = typhoonLayer ?: return
        mapOf(
            R.id.tyToggleTrack  to "track",
            R.id.tyToggleStrike to "strike",
            R.id.tyToggleWarn   to "warn",
            R.id.tyToggleRadar  to "radar"
        ).forEach { (id, key) ->
            val chip = findViewById<TextView>(id)
            // A layer that is not present is dimmed to 0.4 and never highlighted, even if it is
            // enabled.
            val available = ctrl.isLayerPresent(key)
            val activated = available && ctrl.isLayerEnabled(key)
            chip.setBackgroundResource(if (activated) R.drawable.bg_sub_chip_selected else R.drawable.bg_layer_chip)
            chip.alpha = if (available) 1f else 0.4f
        }
    }

    // 短按（放開時間 < 250ms）視為點擊資訊卡；一律攔截觸控
    private fun onCameraTouch(view: View, event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_UP && event.eventTime - event.downTime < 250L) {
            findViewById<View>(R.id.cameraInfoCard).performClick()
        }
        return true
    }

    // ── 此處附近貼文列表（多篇重疊） ────────────────
    private fun showNearbyReports(list: List<MapPost>) {
        // Listed when more than one post sits under a tap above zoom 11.
        val dialog = BottomSheetDialog(this)
        val context = this
        val d = resources.displayMetrics.density
        val padH = (20 * d).toInt()
        val padV = (10 * d).toInt()
        val rootPad = (12 * d).toInt()

        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, rootPad, 0, rootPad)
        }
        root.addView(TextView(context).apply {
            text = "此處附近有 ${list.size} 篇報告"
            setPadding(padH, (6 * d).toInt(), padH, padV)
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(ContextCompat.getColor(context, R.color.report_text))
        })

        val outTv = TypedValue()
        context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outTv, true)
        // Formats time as month/day hour:minute with the Taiwan locale.
        val timeFmt = SimpleDateFormat("MM/dd HH:mm", Locale.TAIWAN)

        list.forEach { p ->
            root.addView(LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(padH, padV, padH, padV)
                isClickable = true
                setBackgroundResource(outTv.resourceId)
                addView(ImageView(context).apply {
                    setImageResource(WeatherIconMapper2.instance.getDayIconRes(p.weatherType))
                }, LinearLayout.LayoutParams((30 * d).toInt(), (30 * d).toInt()))
                addView(TextView(context).apply {
                    val who = p.nickname ?: "特派員"
                    // Adds up to the first 12 characters of the post text after an ideographic
                    // space.
                    val note = p.snippet?.takeIf { it.isNotEmpty() }?.let { "　${it.take(12)}" } ?: ""
                    // createdAt is in seconds and is turned into milliseconds for Date.
                    text = "${timeFmt.format(Date(p.createdAt * 1000))}　$who$note"
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                    setPadding(rootPad, 0, 0, 0)
                    setTextColor(ContextCompat.getColor(context, R.color.report_text))
                }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                setOnClickListener {
                    dialog.dismiss()
                    // The weather key passed on comes from the same toIconKey mapping used for the
                    // pins.
                    showPostPreview(p.id, LatLng(p.lat, p.lng), WeatherIconMapper2.instance.toIconKey(p.weatherType, p.hasMedia))
                }
            })
        }

        dialog.setContentView(ScrollView(context).apply { addView(root) })
        dialog.show()
    }

    // ── 底部預覽卡 ────────────────────────────
    private fun bindPreview(p: MapPost) {
        // Blank parts are left out; an empty result shows a placeholder.
        val locStr = TextJoiner.joinNonBlank(p.locationName, p.district)
        findViewById<TextView>(R.id.previewLocation).text =
            locStr.ifEmpty { "未提供位置" }
        findViewById<TextView>(R.id.previewTime).text =
            SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.TAIWAN).format(Date(p.createdAt * 1000))
        // Rank title and star level both come from the post's level.
        findViewById<TextView>(R.id.previewPoster).text =
            "${RankTitles.instance.getTitle(p.level)} ★${RankTitles.instance.getStarLevel(p.level)}:${p.nickname ?: "特派員"}"

        findViewById<ImageView>(R.id.previewWeatherIcon)
            .setImageResource(WeatherIconMapper2.instance.getDayIconRes(p.weatherType))
        findViewById<TextView>(R.id.previewWeather).text = p.weatherType.ifEmpty { "多雲" }

        findViewById<TextView>(R.id.previewSnippet).text =
            p.snippet?.takeIf { it.isNotBlank() } ?: "（無留言）"

        findViewById<TextView>(R.id.previewLikes).text = "♡ ${p.likeCount}"

        // 預覽卡片媒體（影片／圖片）
        val previewImage = findViewById<ImageView>(R.id.previewImage)
        val previewPlayer = findViewById<PlayerView>(R.id.previewPlayer)
        val previewPlayBadge = findViewById<View>(R.id.previewPlayBadge)
        val previewCacheBadge = findViewById<View>(R.id.previewCacheBadge)
        val previewLoading = findViewById<View>(R.id.previewMediaProgress)
        val previewNoMedia = findViewById<View>(R.id.previewNoMediaLabel)

        // 重置所有視圖（防止循環利用殘留的狀態）
        releasePlayer()
        previewCacheBadge.visibility = View.GONE
        previewImage.setImageResource(R.drawable.nopicture)
        previewImage.visibility = View.VISIBLE
        previewImage.tag = null
        previewNoMedia.visibility = View.GONE

        when {
            // Video wins over photo when a post has both.
            !p.videoUrl.isNullOrEmpty() -> {
                previewPlayer.visibility = View.VISIBLE
                previewPlayBadge.visibility = View.VISIBLE
                previewLoading.visibility = View.VISIBLE
                setupPreviewPlayer(p.videoUrl)
            }
            !p.photoUrl.isNullOrEmpty() -> {
                previewPlayer.visibility = View.GONE
                previewPlayBadge.visibility = View.GONE
                previewLoading.visibility = View.VISIBLE
                // The image view's tag records which url is being loaded.
                previewImage.tag = p.photoUrl
                lifecycleScope.launch(Dispatchers.IO) { loadPreviewImage(p.photoUrl, previewImage, previewLoading) }
            }
            else -> {
                previewPlayer.visibility = View.GONE
                previewPlayBadge.visibility = View.GONE
                previewLoading.visibility = View.GONE
                previewNoMedia.visibility = View.VISIBLE
            }
        }
    }

    // 記錄開啟項目；群組只在來源為地圖時帶入
    private fun trackItemOpen(kind: String, obj: JSONObject, group: Int?) {
        AnalyticsLogger.logEvent(this, "live_item_open",
            ToggleKindMapper.buildReportParams(kind, obj) +
                mapOf("source" to searchSource, "group" to if (searchSource == "map") group else null))
        // The source goes back to "map" after each log, so only the first open after a search or
        // deep link carries that source.
        searchSource = "map"
    }

    // 颱風路徑模式解鎖到期
    private fun onTyphoonModelsExpired(by: String) {
        val ctrl = typhoonLayer
        // Acts only when the controller actually reverted a locked model; the toast appears only
        // on the typhoon layer.
        if (ctrl != null && ctrl.revertToDefaultModelIfLocked()) {
            AnalyticsLogger.logEvent(this, "gate_expire",
                mapOf("feature" to PremiumFeature.TYPHOON_MODELS.id, "by" to by))
            if (activeLayer == "typhoon") {
                Toast.makeText(this, "解鎖時間已結束，路徑已恢復為氣象署預設", Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun releasePlayer() {
        // The player is released and cleared so later calls find no player.
        player?.release()
        player = null
        handler.removeCallbacks(hideRunnable)
    }

    /**
     * 繪製地圖 Marker 小圖標：圓角 body + 中央三角尖端，並附可拉伸區段與內容區
     */
    private fun createMarkerIcon(): BubbleImage {
        val d = resources.displayMetrics.density
        // At density 3: ovalR 48, ovalH 102, pinW 42 and pinH 27, so the bitmap is 198 by 129 px.
        val ovalR = scaled(d, 16f)
        val ovalH = scaled(d, 34f)
        val pinW  = scaled(d, 14f)
        val pinH  = scaled(d, 9f)
        val contentInsetX = scaled(d, 13f)
        val contentInsetY = scaled(d, 7f)
        val bmpW  = 2 * ovalR + pinW + scaled(d, 20f)
        val bmpH  = pinH + ovalH

        val bmp = Bitmap.createBitmap(bmpW.toInt(), bmpH.toInt(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)

        paint.color = Color.argb(235, 82, 89, 99)
        val rect = RectF(0f, 0f, bmpW, ovalH)
        // The body is a fully rounded rectangle across the bitmap width, above the tip.
        canvas.drawRoundRect(rect, ovalR, ovalR, paint)

        // Center pin (precise triangle)
        val cx = bmpW / 2f
        val pinPath = Path().apply {
            // The tip starts one pixel above the body's bottom edge, so no gap shows between them.
            moveTo(cx - pinW / 2f, ovalH - 1f)
            lineTo(pinW / 2f + cx, ovalH - 1f)
            lineTo(cx, bmpH)
            close()
        }
        canvas.drawPath(pinPath, paint)

        // 可水平拉伸的區段：尖端左右兩側
        val stretchXs = listOf(
            ImageStretches(ovalR, cx - pinW / 2f),
            ImageStretches(pinW / 2f + cx, bmpW - ovalR)
        )
        // Vertical stretching is limited to the middle band, 45% to 60% of the body height; at
        // density 3 that is about 45.9..61.2 px.
        val stretchYs = listOf(
            ImageStretches(0.45f * ovalH, 0.6f * ovalH)
        )
        // The content box insets the text 13 dp left and right and 7 dp top and bottom inside the
        // body, for example 39,21 to 159,81 at density 3.
        val content = ImageContent(contentInsetX, contentInsetY, bmpW - contentInsetX, ovalH - contentInsetY)

        return BubbleImage(bmp, stretchXs, stretchYs, content)
    }

    // 圖例線段
    private fun buildLegendLine(
        color: String,
        dashed: Boolean,
        thin: Boolean,
        gradient: Boolean,
        width: Int,
        height: Int,
        marginEnd: Int
    ): View {
        val line = DashedLineView(this)
        line.lineColor = Color.parseColor(color)
        line.dashed = dashed
        line.thin = thin
        if (gradient) {
            // Only colour stops at positions of 0 or more are used for the legend gradient.
            line.gradient = TyphoonLayerController.colorStops()
                .filter { it.first >= 0f }
                .map { it.second }
                .toIntArray()
        }
        val params = LinearLayout.LayoutParams(width, height)
        params.marginEnd = marginEnd
        line.layoutParams = params
        return line
    }

    // 對流胞標記解鎖到期
    private fun onRadarConvExpired(by: String) {
        // Logs and toasts only when the marks were actually turned off.
        if (disableRadarConvIfLocked()) {
            AnalyticsLogger.logEvent(this, "gate_expire",
                mapOf("feature" to PremiumFeature.RADAR_CONV.id, "by" to by))
            if (activeLayer == "radar") {
                Toast.makeText(this, "解鎖時間已結束，對流胞標記已關閉", Toast.LENGTH_LONG).show()
            }
        }
    }

    private var cameraLoadCount = 0      // 流水號：每次切換資訊卡會+1
    private var lastNetErrorToastMillis = 0L

    private fun reloadPosts() {
        if (map == null) {
            return
        }
        // The spinner is shown before the request and hidden in finally, whatever the outcome.
        showProgress(true)
        lifecycleScope.launch {
            try {
                // The load is given 10 s. A timeout throws TimeoutCancellationException, which the
                // catch below treats like any other failure.
                val mapData = withTimeout(10000L) { reloadPostsMapData() }
                // A null result counts as a network error, shown at most once every five seconds.
                if (mapData == null) {
                    showNetworkErrorThrottled()
                    return@launch
                }
                val memberId = MemberAuthManager.currentMemberId(this@ReportMapActivity)
                // 私人回報只顯示給發文的會員本人
                val posts = mapData.posts.filter { !it.hide || (it.memberNo != null && it.memberNo == memberId) }
                // Moderation words and notices from the same response are stored before the posts
                // are drawn.
                mapData.modWords?.let { ContentModerator.storeWords(this@ReportMapActivity, it) }
                setMapNotice(this@ReportMapActivity, mapData.noticeMap)
                OverlayHolder.instance.current = mapData.noticeCompose
                // The map notice banner shows only on the report layer.
                NoticeBanner.show(this@ReportMapActivity, if (activeLayer == "report") mapNotice else null, "map")
                Log.d("ReportMap", "reloadPosts -> ${posts.size} 筆")
                // The cache is replaced, not merged, so posts that disappear from the server drop
                // out.
                postsById.clear()
                for (post in posts) {
                    postsById[post.id] = post
                }
                postSource?.setGeoJson(buildPostsGeoJson(posts))
                setLastRefreshMillis(this@ReportMapActivity, System.currentTimeMillis())
                updateZoomLabel()
                // Pending posts are opened only now, after the cache that openPendingPost searches
                // has been filled.
                openPendingPost()
            } catch (e: Exception) {
                Log.w("ReportMap", "reloadPosts 失敗", e)
                Toast.makeText(this@ReportMapActivity, R.string.report_net_error, Toast.LENGTH_SHORT).show()
            } finally {
                showProgress(false)
            }
        }
    }

    private fun showCameraGroup(cameras: List<JSONObject>) {
        cameraList = cameras
        // A new group always starts at its first item.
        cameraIndex = 0
        val first = cameras.firstOrNull()
        if (first != null) {
            trackItemOpen(ToggleKindMapper.cameraKind(first), first, cameras.size)
        }
        // Arrows show only with more than one item, and showCameraAt wraps past either end.
        findViewById<View>(R.id.cameraPager).visibility = if (cameras.size > 1) View.VISIBLE else View.GONE
        if (cameras.size > 1) {
            findViewById<View>(R.id.cameraPrev).setOnClickListener {
                showCameraAt(cameraIndex - 1)
            }
            findViewById<View>(R.id.cameraNext).setOnClickListener {
                showCameraAt(cameraIndex + 1)
            }
        }
        showCameraAt(0)
    }

    // 網路錯誤提示，5 秒內只顯示一次
    private fun showNetworkErrorThrottled() {
        val now = System.currentTimeMillis()
        // A second error 3 s after the first is suppressed; one after 6 s is shown.
        if (now - lastNetErrorToastMillis < 5000L) {
            return
        }
        lastNetErrorToastMillis = now
        Toast.makeText(this, R.string.report_net_error, Toast.LENGTH_SHORT).show()
    }

    private fun scaled(scale: Float, value: Float): Float = value * scale

    /**
     * Chips start unselected; updateForecastChips later paints the selected one.
     */
    private fun makeLayerChip(text: String, padH: Int, padV: Int, marginEnd: Int, onClick: () -> Unit): TextView {
        val chip = TextView(this)
        chip.text = text
        chip.setTextColor(Color.WHITE)
        chip.textSize = 12f
        chip.setPadding(padH, padV, padH, padV)
        chip.setBackgroundResource(R.drawable.bg_layer_chip)
        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.setMargins(0, 0, marginEnd, 0)
        chip.layoutParams = params
        chip.isClickable = true
        chip.setOnClickListener { onClick() }
        return chip
    }

    private fun onTyphoonToggleClick(key: String) {
        val controller = typhoonLayer
        // Taps on a sub-layer that is not present do nothing.
        if (controller == null || !controller.isLayerPresent(key)) {
            return
        }
        val enabled = controller.isLayerEnabled(key)
        controller.setLayerEnabled(key, !enabled)
        // The coverage note appears only when the radar overlay is turned on.
        if (!enabled && key == "radar") {
            Snackbar.make(findViewById<View>(android.R.id.content), "雷達回波 僅台灣本島及周邊範圍", 3000)
                .setAnchorView(R.id.typhoonToggleBar)
                .show()
        }
        updateTyphoonChips()
    }

    private fun requestLocationThenLoad(reload: Boolean = false) {
        // proceed either reloads posts without moving the camera, or jumps to zoom 7.5, after
        // which onZoomFinished loads posts on the report layer.
        fun proceed(target: LatLng) {
            if (reload) {
                reloadPosts()
                return
            }
            animateToZoom(target, 7.5)
        }

        if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
            getLocationClient().lastLocation
                .addOnSuccessListener { location: Location? ->
                    if (location != null) {
                        val here = LatLng(location.latitude, location.longitude)
                        userLocation = here
                        updateMyLocation(here)
                        // userLocation keeps the last known position for later use, while a null
                        // location falls back to the default center.
                        proceed(here)
                    } else {
                        proceed(defaultCenter)
                    }
                }
                .addOnFailureListener { proceed(defaultCenter) }
            return
        }
        // Without permission the request is made and the map starts at defaultCenter at once; a
        // grant later calls this method again.
        ActivityCompat.requestPermissions(this, arrayOf("android.permission.ACCESS_FINE_LOCATION"), REQUEST_LOCATION)
        proceed(defaultCenter)
    }

    private fun showRadarOpacityBar() {
        val bar = findViewById<View>(R.id.radarOpacityBar)
        val anchor = findViewById<View>(R.id.btnRadarOpacity)
        // Made visible at alpha 0 so it can be measured before being placed and faded in.
        bar.alpha = 0f
        bar.visibility = View.VISIBLE
        // 等版面量好後，把透明度調整列對齊按鈕中心再淡入
        bar.post {
            val anchorPos = IntArray(2)
            anchor.getLocationInWindow(anchorPos)
            val parentPos = IntArray(2)
            (bar.parent as View).getLocationInWindow(parentPos)
            // Centres the bar on the button: anchor at y 800 with height 100, parent at y 200 and
            // bar height 60 give 620.
            bar.y = anchorPos[1] - parentPos[1] + anchor.height / 2f - bar.height / 2f
            bar.animate().alpha(1f).setDuration(200L).start()
        }
        // Arms the half-second auto-hide.
        scheduleHide()
    }

    private fun showCycloneChips(cyclones: List<Pair<String, String>>, controller: TyphoonLayerController) {
        val group = findViewById<LinearLayout>(R.id.tyCycloneChips)
        // All chips are rebuilt on every call, so the selection shown always comes from the
        // controller.
        group.removeAllViews()
        val density = resources.displayMetrics.density
        fun dp(value: Int) = (value * density).toInt()
        for ((id, label) in cyclones) {
            val selected = controller.isCycloneSelected(id)
            val chip = TextView(this)
            chip.text = label
            chip.setTextColor(Color.WHITE)
            chip.textSize = 13f
            chip.alpha = if (selected) 1f else 0.45f
            chip.setTypeface(chip.typeface, Typeface.BOLD)
            chip.setPadding(dp(10), dp(6), dp(10), dp(6))
            chip.setBackgroundResource(if (selected) R.drawable.bg_sub_chip_selected else R.drawable.bg_layer_chip)
            val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            params.marginEnd = dp(6)
            chip.layoutParams = params
            chip.setOnClickListener {
                controller.toggleCyclone(id)
                AnalyticsLogger.logEvent(this, "typhoon_cyclone_select", mapOf("cyclone" to id, "on" to controller.isCycloneSelected(id)))
            }
            group.addView(chip)
        }
    }

    private fun onLiveLoadingChanged(loading: Boolean) {
        // Live loading drives the spinner only on the live layer.
        if (activeLayer == "live") {
            showProgress(loading)
        }
    }

    private fun onPremiumFeatureUnlocked(feature: PremiumFeature) {
        // isLayerLocked depends on premium state, so the ad is re-evaluated when a feature
        // unlocks.
        updateAdBanner()
    }

    private fun onLiveLoadFailed() {
        if (activeLayer == "live") {
            showNetworkErrorThrottled()
        }
    }

    private fun showCameraAt(index: Int) {
        if (cameraList.isEmpty()) {
            return
        }
        // Wraps in both directions: with 3 items, -1 gives 2 and 3 gives 0.
        cameraIndex = (index % cameraList.size + cameraList.size) % cameraList.size
        findViewById<TextView>(R.id.cameraPagerText).text = "${cameraIndex + 1}/${cameraList.size}"
        showLiveCard()
    }

    private fun showRadarPlaybackDialog(anchor: View) {
        val hours = RadarLayerController.playbackHourOptions()
        AlertDialog.Builder(this)
            .setTitle("播放雷達回波")
            .setItems(hours.map { "最近 $it 小時" }.toTypedArray()) { _, which ->
                val radar = radarLayer
                // startPlayback returns false when there is not enough memory, and a toast
                // explains it.
                if (radar != null && !radar.startPlayback(hours[which])) {
                    Toast.makeText(this, "記憶體不足，無法播放動畫", Toast.LENGTH_SHORT).show()
                }
            }
            .show()
    }

    private fun pauseAdBanner() {
        adController?.pauseAd()
    }

    private fun onLiveTimestamp(camsUpdated: String?, fwyUpdated: String?) {
        updateLiveTimestamp(camsUpdated, fwyUpdated)
    }

    private fun showCmsInfo(cms: JSONObject) {
        hideTyphoonInfo()
        cameraInfoController?.cancelCurrent()
        currentCameraId = null
        // A new load index drops late results from earlier stream or video loads.
        cameraLoadCount += 1

        val tt = cms.optBoolean("tt")
        val routine = cms.optBoolean("routine")
        val fee = cms.optBoolean("fee")
        findViewById<TextView>(R.id.cameraInfoTitle).text = "電子告示－" + LiveLayerController.cmsStatusText(tt, routine, fee)

        val desc = listOf(
            cms.optString("road"),
            WeatherLabels.directionLabel(cms.optString("dir")),
            cms.optString("km"),
            cms.optString("loc"),
        ).filter { it.isNotEmpty() }.joinToString("　")
        findViewById<TextView>(R.id.cameraInfoDesc).text = desc

        val stream = findViewById<WebView>(R.id.cameraInfoWeb)
        stream.loadUrl("about:blank")
        stream.visibility = View.GONE
        findViewById<View>(R.id.cameraInfoStream).visibility = View.GONE
        findViewById<View>(R.id.cameraOpenExternal).visibility = View.GONE

        // The detail text gets the colour of the sign's kind and bold style; resetCameraMetaStyle
        // undoes this for cameras.
        val meta = styleCmsDetail(findViewById(R.id.cameraInfoMeta), tt, routine, fee)
        meta.text = cms.optString("text")
        meta.visibility = View.VISIBLE
        findViewById<View>(R.id.cameraInfoCard).visibility = View.VISIBLE
        updateControlVisibility()

        val lat = cms.optDouble("lat")
        val lng = cms.optDouble("lon")
        // optDouble returns NaN for missing keys, so no marker is placed without coordinates.
        if (!lat.isNaN() && !lng.isNaN()) {
            val target = LatLng(lat, lng)
            val isFav = FavoritesStore.isFavorite(this, cms.optString("id"))
            showSelectionMarker(target, cmsIconRes(tt, routine, fee, isFav))
        }
    }

    private var markerSource: GeoJsonSource? = null
    private var lastEventTime = 0L
    private var lastUpdateTime = 0L
    private var currentIndex = 0
    private var typhoonHintShown = false

    // ── 圖層 action bar ──────────────────────────────────────────────────

    private fun addLayerButtons() {
        val bar = findViewById<LinearLayout>(R.id.layerBar)
        // The bar and the chip map are rebuilt from scratch from LayerRegistry's visible layers.
        bar.removeAllViews()
        layerChips.clear()
        val density = resources.displayMetrics.density
        LayerRegistry.instance.visibleLayers.forEach { feature ->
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

            // 圖層圖標
            val iv = ImageView(this).apply {
                setImageResource(feature.iconRes)
                imageTintList = ColorStateList.valueOf(Color.WHITE)
                // Non-report icons are drawn 20% larger.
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
                visibility = View.GONE
                // updateLayerChips finds the label by this tag and shows it only on the selected
                // chip.
                tag = "title"
            }
            pill.addView(tv)

            bar.addView(pill)
            layerChips[feature.id] = pill
        }
        updateLayerChips()
    }

    /**
     * Ads run on lightning and live, on radar and typhoon until their premium feature is unlocked,
     * and never on the report layer.
     */
    private fun isLayerLocked(id: String?) = when (id) {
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
            content = convShowcase,
            source = "conv",
            onUnlock = { openProPaywall() },
            onUnlockTime = { timeMs -> onRadarConvUnlockTime(timeMs) }
        )
    }

    private fun openProPaywall() {
        // onRadarConvPurchased is registered as the pending action before the paywall opens.
        PremiumManager.setPendingAction(this) { onRadarConvPurchased() }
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
        // The unlock time is shown as hour:minute with the Taiwan locale.
        val until = SimpleDateFormat("HH:mm", Locale.TAIWAN).format(Date(timeMs))
        AlertDialog.Builder(this)
            .setMessage("對流胞標記已解鎖，可以觀看到 $until")
            .setPositiveButton("知道了", null)
            .show()
    }

    private fun openHelpPage() {
        // Layers without a help URL do nothing.
        val url = HELP_URLS[activeLayer] ?: return
        AnalyticsLogger.logEvent(this, "map_help_open", mapOf("layer" to activeLayer))
        val title = if (activeLayer == "typhoon") "颱風資訊說明" else "交通實況說明"
        AppUtils.openPageWithScreen(this, ProManager.appendProParam(url), viewer::class.java, title)
    }

    private fun onSearchKindSelected(kind: String) {
        // openDeepLink acts only when the waiting live item is of this kind.
        openDeepLink(kind)
        // 從搜尋列進入的圖層：連動搜尋列 tab
        if (kind == "fwy") onFlowDone?.invoke()
        // 同步搜尋列 tabs
        findLiveSearchSheet()?.syncItems()
    }

    private fun toggleLiveSubLayer(id: String) {
        // Flips the sub-layer and logs it as a chip toggle.
        val live = liveLayer ?: return
        toggleLiveLayer(id, !live.isLayerEnabled(id))
    }

    private fun onLocationFailed(moveCamera: Boolean) {
        if (moveCamera) animateToZoom(defaultCenter, 7.5) else reloadPosts()
    }

    private fun maybeShowTyphoonHint(visible: Boolean) {
        // The county hint shows at most once per activity instance.
        if (visible && !typhoonHintShown && activeLayer == "typhoon") {
            typhoonHintShown = true
            Snackbar.make(findViewById(android.R.id.content), "點擊各縣市顯示風雨預測", 4000)
                .setAnchorView(R.id.typhoonToggleBar)
                .show()
        }
    }

    private fun rescheduleDelayedAction() {
        uiHandler.removeCallbacks(delayedRefresh)
        uiHandler.postDelayed(delayedRefresh, 3000L)
    }

    // ── 地圖視角 ─────────────────────────────────────────────────────────

    private fun resetMapBearing() {
        val map = map ?: return
        // Animates back to north and resets the indicator.
        map.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.Builder(map.cameraPosition).bearing(0.0).build()))
        findViewById<View>(R.id.compassIndicator).rotation = 0f
    }

    private fun restoreLiveCamera() {
        val map = map ?: return
        val prefs = mapPrefs
        val live = liveLayer
        // Favourites-only mode is restored only when it was saved on and favourites still exist.
        if (live != null && !live.getFavoritesOnlyMode() && prefs.getBoolean("live_fav_only", false)
            && FavoritesStore.getFavorites(this).isNotEmpty()
        ) {
            live.setFavoritesOnlyMode(true)
            updateFavoriteIcon()
            updateLiveChips()
        }
        // A saved live camera is restored instantly; coordinates are stored as floats.
        if (prefs.contains("live_cam_zoom")) {
            map.moveCamera(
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
        // userLocation, or on defaultCenter when that is null.
        if (map.cameraPosition.zoom < 6.0) {
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(userLocation ?: defaultCenter, 6.0))
        }
    }

    // ── 地圖風格 ─────────────────────────────────────────────────────────

    internal val mapPrefs: SharedPreferences get() = getSharedPreferences("map_prefs", MODE_PRIVATE)

    private fun getMapStylePref(): String =
        getSharedPreferences("map_prefs", MODE_PRIVATE).getString("map_style", "system") ?: "system"

    /**
     * Follows the saved style; "system" and unknown values use dark or light depending on the
     * system night mode.
     */
    private fun resolveMapStyleUrl(): String = when (getMapStylePref()) {
        "light" -> "asset://map_style_light.json"
        "dark" -> "asset://map_style_dark.json"
        "carbon" -> "asset://map_style_carbon.json"
        else -> if (isDarkMode()) "asset://map_style_dark.json" else "asset://map_style_light.json"
    }

    // ── 時間軸 ───────────────────────────────────────────────────────────

    private fun buildTimeBar() {
        // Only radar and lightning have time bars; other layers leave the bar as it is.
        val layer = currentLayerController() ?: return
        val bar = findViewById<LinearLayout>(R.id.timeBar)
        bar.removeAllViews()
        // All chips and their keys are rebuilt on every call.
        forecastChips.clear()

        val density = resources.displayMetrics.density
        fun dp(value: Int) = (value * density).toInt()
        // Characters 8..9 and 10..11 of each path become the hh:mm label, so paths must be at
        // least 12 characters long.
        layer.items.forEach { (path, hasData) ->
            val label = path.substring(8, 10) + ":" + path.substring(10, 12)
            val chip = makeLayerChip(label, dp(10), dp(6), dp(6)) { onHistoryTimeSelected(layer, path) }
            // Frames without data stay tappable but are dimmed.
            if (!hasData) chip.alpha = 0.45f
            forecastChips[path] = chip
            bar.addView(chip)
        }

        // 即時時間 chip
        if (layer.isLast24Hours) {
            // The live chip, keyed "instant", appears only in the recent 24-hour view.
            val infoChip = makeLayerChip(layer.label, dp(12), dp(6), dp(6)) { onLiveFrameSelected(layer, this) }
            forecastChips["instant"] = infoChip
            bar.addView(infoChip)
        }

        val radar = layer as? RadarLayerController
        // Only radar adds nowcast chips, keyed f<minutes>; those 40 minutes or more ahead are
        // dimmed to 0.7.
        radar?.nowcastTimes?.forEach { min ->
            val chip = makeLayerChip("+${min}分", dp(10), dp(6), dp(6)) { layer.setSelected("f$min") }
            chip.setBackgroundResource(R.drawable.bg_forecast_chip)
            if (min >= 40) chip.alpha = 0.7f
            forecastChips["f$min"] = chip
            bar.addView(chip)
        }

        updateForecastChips()
        val scroll = findViewById<HorizontalScrollView>(R.id.timeScroll)
        // ScrollPreDrawListener takes over the scroll once the new chips are laid out.
        scroll.viewTreeObserver.addOnPreDrawListener(ScrollPreDrawListener(scroll, layer, this, bar))
    }

    private fun onHistoryTimeSelected(layer: ObservationSource, path: String) {
        layer.setSelected(path)
        logMapFrameSelect(this, "history")
    }

    // ── 播放控制 ─────────────────────────────────────────────────────────

    private fun onPlayPauseClick(btn: View) {
        // A stopped or missing radar opens the duration dialog instead of resuming.
        when (radarLayer?.playState) {
            RadarLayerController.PlayState.PLAYING -> radarLayer?.pausePlayback()
            RadarLayerController.PlayState.PAUSED  -> radarLayer?.resumePlayback()
            else -> showRadarPlaybackDialog(btn)
        }
    }

    // ── 時間選單 ─────────────────────────────────────────────────────────

    private fun showTimeMenu(anchor: View) {
        val layer = currentLayerController() ?: return
        val menu = PopupMenu(this, anchor)
        menu.menu.add(0, 0, 0, "最近24小時")
        val dates = layer.recentDates
        // Item 0 is the recent 24 hours; item i+1 maps to dates[i], so the third date has id 3 and
        // filter dates[2].
        dates.forEachIndexed { i, (label, _) -> menu.menu.add(0, i + 1, i + 1, label) }
        menu.setOnMenuItemClickListener { item ->
            if (item.itemId == 0) layer.setFilter(null)
            else layer.setFilter(dates[item.itemId - 1].second)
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
            // Created on first use and cached. Other code reaches the same loader through
            // cameraInfoController with safe calls, which do nothing until it exists.
            cameraInfoController?.let { return it }
            val iv = findViewById<ImageView>(R.id.cameraInfoImage)
            val tv = findViewById<TextView>(R.id.cameraInfoStreamStatus)
            return MjpegFrameLoader(
                { setPreviewBitmap(iv, it) },
                { showStreamPausedLabel(tv, it) }
            ).also { cameraInfoController = it }
        }

    private fun showCameraInfo(camera: JSONObject) {
        hideTyphoonInfo()
        resetCameraMetaStyle()
        findViewById<TextView>(R.id.cameraInfoTitle).text = camera.optString("name")
        val desc = findViewById<TextView>(R.id.cameraInfoDesc)
        desc.text = listOf(camera.optString("road"), camera.optString("km"))
            .filter { it.isNotEmpty() }
            .joinToString("\u3000")
        val meta = findViewById<TextView>(R.id.cameraInfoMeta)
        // Service areas get the spannable service-area summary, while cameras get the detail
        // caption.
        meta.text = if (camera.optBoolean("_sa")) LiveLayerController.buildSaSpannable(camera) else LiveDetailActivity.buildCaption(camera)
        meta.visibility = View.VISIBLE
        findViewById<View>(R.id.cameraOpenExternal).visibility = View.GONE
        // Falls back to the item itself when it lists no sub-cameras, so there is always at least
        // one button.
        val cams = LiveLayerController.parseCams(camera).takeIf { it.length() > 0 } ?: JSONArray().put(camera)
        val row = findViewById<LinearLayout>(R.id.cameraInfoSaCamRow)
        val camsView = findViewById<View>(R.id.cameraInfoSaCams)
        row.removeAllViews()
        val density = resources.displayMetrics.density
        for (i in 0 until cams.length()) {
            val cam = cams.getJSONObject(i)
            val btn = TextView(this)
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
            // Each button switches the stream to its own camera.
            btn.setOnClickListener { selectCameraStream(row, cams, i) }
            row.addView(btn)
        }
        // The camera row shows only when there is more than one camera.
        camsView.visibility = if (cams.length() > 1) View.VISIBLE else View.GONE
        if (cams.length() > 0) {
            selectCameraStream(row, cams, 0)
        } else {
            cameraInfoController?.cancelCurrent()
            currentCameraId = null
            findViewById<WebView>(R.id.cameraInfoWeb).visibility = View.GONE
            findViewById<View>(R.id.cameraInfoStream).visibility = View.GONE
        }
        findViewById<View>(R.id.cameraInfoCard).visibility = View.VISIBLE
        updateControlVisibility()
        val lat = camera.optDouble("lat")
        // Reads lon, or lng when lon is missing.
        val lon = camera.optDouble("lon", camera.optDouble("lng"))
        if (!lat.isNaN() && !lon.isNaN()) {
            // The parking status picks the marker colour, with a grey default for unknown values.
            val color = Color.parseColor(LiveLayerController.getParkingColors()[camera.optString("parking")] ?: "#94a3b8")
            val favorite = FavoritesStore.isFavorite(this, FavoritesStore.toStorageKey(camera.optString("id")))
            val bitmap = RoadIconRenderer.createLogoBitmap(color, resources.displayMetrics.density * 2, favorite)
            showFocusMarker(
                LatLng(lat, lon),
                { iv: ImageView -> iv.setImageBitmap(bitmap) },
                { zoom: Double -> focusMarkerOffset(zoom) }
            )
        }
    }

    private fun focusMarkerOffset(zoom: Double): Pair<Float, Float> =
        0f to LiveLayerController.getOffsetScale(zoom, liveLayer?.getFavoritesOnlyMode() == true) *
            resources.displayMetrics.density

    // 選取的攝影機按鈕全亮，其餘半透明，並開始播放該串流
    private fun selectCameraStream(row: LinearLayout, cams: JSONArray, index: Int) {
        for (i in 0 until row.childCount) {
            row.getChildAt(i).alpha = if (i == index) 1f else 0.55f
        }
        val cam = cams.optJSONObject(index) ?: return
        val url = cam.optString("url")
        val cat = cam.optString("cat")
        val yt = cat == "yt_attractions"
        // YouTube and hls_page cameras play in the card's web view, never on the MJPEG path.
        when {
            url.isEmpty() -> {}
            yt || cam.optString("player") == "hls_page" -> showCameraWeb(url, cat, yt)
            else -> showCameraStream(url)
        }
    }

    // 網頁播放器：停止 MJPEG 串流，於資訊卡 WebView 播放，並依影片尺寸調整高度
    private fun showCameraWeb(url: String, cat: String, yt: Boolean) {
        cameraInfoController?.cancelCurrent()
        currentCameraId = null
        // The new load index is stored before loading, so video size checks from earlier loads
        // stop.
        val loadIndex = ++cameraLoadCount
        findViewById<View>(R.id.cameraInfoStream).visibility = View.GONE
        val web = findViewById<WebView>(R.id.cameraInfoWeb)
        web.visibility = View.VISIBLE
        if (yt) {
            WebViewHelper.clearWebView(web)
            WebViewHelper.loadYoutube(web, url)
            findViewById<View>(R.id.cameraOpenExternal).apply {
                visibility = View.VISIBLE
                setOnClickListener { openYoutubeExternal(cat, url, it) }
            }
        } else {
            WebViewHelper.loadVideoPage(web, url)
        }
        trackMediaPlay(if (yt) "yt" else "hls")
        // Scale is the card width, the screen width minus 48 dp: 1080 - 144 = 936 px at density 3.
        checkVideoResolution(loadIndex, this, web, resources.displayMetrics.widthPixels - 48 * resources.displayMetrics.density, 10)
    }

    private fun resetCameraMetaStyle(): TextView =
        findViewById<TextView>(R.id.cameraInfoMeta).apply {
            background = null
            setPadding(0, 0, 0, 0)
            setTextColor(Color.parseColor("#C5CDD5"))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            setTypeface(null, Typeface.NORMAL)
        }

    private var typhoonCameraMoved = false
    private var hasUserPannedRadar = false
    private var cmsDetailOpen = false

    private fun showTyphoonModelGate(spec: TyphoonLayerController.TyphoonFormat.ModelSpec, d: Dialog) {
        val tl = typhoonLayer ?: return
        // The gate source is the model's ensemble key, which shows up in analytics.
        PremiumGateSheet.showPremiumGate(
            activity = this,
            feature = PremiumFeature.TYPHOON_MODELS,
            content = typhoonModelsShowcase,
            source = toEnsembleKey(spec.id),
            onUnlock = { openTyphoonPaywall(d, this, spec, tl) },
            onUnlockTime = { expiryMillis -> showUnlockedRouteDialog(d, this, spec, tl, expiryMillis) }
        )
    }

    private fun onLiveFrameSelected(layer: ObservationSource, activity: ReportMapActivity) {
        // Returning to the live frame refreshes the source.
        layer.refresh()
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
        // Tagged _sa so showLiveCard and onLiveDetailClick can tell these apart.
        return map.queryRenderedFeatures(rect, "live-sa").mapNotNull { feature ->
            feature.properties()?.let { JSONObject(it.toString()).put("_sa", true) }
        }
    }

    private fun showEvtCameraPage(event: JSONObject) {
        hideTyphoonInfo()
        cameraInfoController?.cancelCurrent()
        currentCameraId = null
        cameraLoadCount++
        findViewById<TextView>(R.id.cameraInfoTitle).text = buildTitleText(jsonFieldLookup(event))
        findViewById<TextView>(R.id.cameraInfoDesc).text = "國道事件"
        val web = findViewById<WebView>(R.id.cameraInfoWeb)
        web.loadUrl("about:blank")
        web.visibility = View.GONE
        findViewById<View>(R.id.cameraInfoStream).visibility = View.GONE
        findViewById<View>(R.id.cameraOpenExternal).visibility = View.GONE
        resetCameraMetaStyle().apply {
            text = buildEventDescription { key: String -> optStringOrEmpty(event, key) }
            visibility = View.VISIBLE
        }
        findViewById<View>(R.id.cameraInfoCard).visibility = View.VISIBLE
        updateControlVisibility()
        val lat = event.optDouble("lat")
        val lon = event.optDouble("lon")
        if (!lat.isNaN() && !lon.isNaN()) {
            showSelectionMarker(LatLng(lat, lon), null)
        }
    }

    private fun selectTyphoonModel(spec: TyphoonLayerController.TyphoonFormat.ModelSpec, activity: ReportMapActivity, tl: TyphoonLayerController) {
        // The disclaimer shows once, the first time any non-official model is enabled.
        if (!spec.isOfficial && !activity.isTyphoonModelDisclaimerShown()) activity.showModelDisclaimer()
        tl.setModelEnabled(spec.id, true)
        AnalyticsLogger.logEvent(activity, "typhoon_model_select", mapOf("model" to activity.toEnsembleKey(spec.id), "on" to true))
    }

    private fun onRadarFrameSelected(layer: ObservationSource, index: Int) {
        (layer as RadarLayerController).selectFrame(index)
    }

    private fun showStreamPausedLabel(label: TextView, show: Boolean) { label.text = "影像暫停服務"; label.visibility = if (show) View.VISIBLE else View.GONE }

    private fun onLightningBannerClick(activity: ReportMapActivity, m: MapLibreMap, v: View) { activity.lightningLatLng?.let { m.animateCamera(CameraUpdateFactory.newLatLng(it)) } }

    private fun saveLiveCamera() {
        // Saved with the favourites flag, so restoreLiveCamera brings back both.
        val position = map?.cameraPosition ?: return
        val target = position.target ?: return
        mapPrefs.edit()
            .putFloat("live_cam_lat", target.latitude.toFloat())
            .putFloat("live_cam_lng", target.longitude.toFloat())
            .putFloat("live_cam_zoom", position.zoom.toFloat())
            .putBoolean("live_fav_only", liveLayer?.getFavoritesOnlyMode() == true)
            .apply()
    }

    private fun openTyphoonPaywall(d: Dialog, activity: ReportMapActivity, spec: TyphoonLayerController.TyphoonFormat.ModelSpec, tl: TyphoonLayerController) {
        // The sheet closes before the paywall; onTyphoonModelsUnlocked is registered as the
        // pending action.
        d.dismiss()
        PremiumManager.setPendingAction(activity) { onTyphoonModelsUnlocked(activity, spec, tl) }
        activity.startActivity(Intent(activity, ProPaywallActivity::class.java))
    }

    private fun logMapFrameSelect(activity: ReportMapActivity, frame: String) {
        // Frame choices are logged only on the lightning layer.
        if (activity.activeLayer == "lightning") AnalyticsLogger.logEvent(activity, "map_frame_select", mapOf("layer" to activity.activeLayer, "frame" to frame))
    }

    private fun isTyphoonModelDisclaimerShown(): Boolean =
        getSharedPreferences("map_prefs", MODE_PRIVATE).getBoolean("ty_model_disclaimer", false)

    private fun onRadarConvClick(activity: ReportMapActivity, tile: View) {
        val r = activity.radarLayer ?: return
        // Turning the marks off is always allowed; turning them on needs the unlock, otherwise the
        // gate opens.
        if (r.isConvOn || PremiumManager.isUnlocked(PremiumFeature.RADAR_CONV)) activity.setRadarConvEnabled(!r.isConvOn) else activity.requestConvGate()
    }

    private fun selectLayer(layer: String) {
        // The live camera is saved before leaving the live layer.
        if (activeLayer == "live" && layer != "live") {
            saveLiveCamera()
        }
        activeLayer = layer
        updateAdBanner()
        updateLayerChips()
        val title = when (layer) {
            "typhoon" -> "颱風資訊"
            "live" -> "交通實況"
            "radar" -> "雷達回波"
            "lightning" -> "閃電"
            else -> "報天氣"
        }
        AnalyticsLogger.logScreenView(this, title)
        findViewById<View>(R.id.btnMapShare).visibility = if (layer == "report") View.GONE else View.VISIBLE
        findViewById<View>(R.id.btnLayerHelp).visibility = if (HELP_URLS.containsKey(layer)) View.VISIBLE else View.GONE
        // Every controller is detached or stopped, and every layer's controls hidden, before the
        // chosen one is attached.
        radarLayer?.detach()
        lightningLayer?.pauseUpdates()
        typhoonLayer?.detach()
        liveLayer?.stop()
        setTyphoonControlsVisible(false)
        setRadarControlsVisible(false)
        setLightningVisible(false)
        setLiveControlsVisible(false)
        findViewById<View>(R.id.typhoonEmptyLabel).visibility = View.GONE
        findViewById<View>(R.id.typhoonWarnBanner).visibility = View.GONE
        findViewById<View>(R.id.typhoonToggleBar).visibility = View.GONE
        findViewById<View>(R.id.tyLegend).visibility = View.GONE
        findViewById<View>(R.id.tyCycloneBar).visibility = View.GONE
        hideTyphoonInfo()
        when (layer) {
            "typhoon" -> {
                clearPreview()
                setPostLayersVisible(false)
                setReportControlsVisible(false)
                // Reset so onTyphoonBounds fits the storms once per visit to this layer.
                typhoonCameraMoved = false
                // Attaching needs the loaded style; before that the typhoon refresh below still
                // runs.
                mapStyle?.let { style -> typhoonLayer?.attach(style) }
                typhoonLayer?.refresh()
                return
            }
            "live" -> {
                clearPreview()
                setPostLayersVisible(false)
                setReportControlsVisible(false)
                setLiveControlsVisible(true)
                mapStyle?.let { style -> liveLayer?.attachStyle(style) }
                restoreLiveCamera()
                return
            }
            "radar" -> {
                clearPreview()
                setPostLayersVisible(false)
                setReportControlsVisible(false)
                setRadarControlsVisible(true)
                // Frames are refreshed before attaching to the style.
                radarLayer?.refreshFrames()
                hasUserPannedRadar = false
                mapStyle?.let { style -> radarLayer?.attach(style) }
                val m = map
                // Radar and lightning pull a view zoomed out past 6 in to zoom 6.
                if (m != null && m.cameraPosition.zoom < 6.0) {
                    m.animateCamera(CameraUpdateFactory.newLatLngZoom(userLocation ?: defaultCenter, 6.0))
                }
                return
            }
            "lightning" -> {
                clearPreview()
                setPostLayersVisible(false)
                setReportControlsVisible(false)
                setLightningVisible(true)
                mapStyle?.let { style -> lightningLayer?.attachStyle(style) }
                val m = map
                if (m != null && m.cameraPosition.zoom < 6.0) {
                    m.animateCamera(CameraUpdateFactory.newLatLngZoom(userLocation ?: defaultCenter, 6.0))
                }
                return
            }
        }
        // The report layer is handled after the when block.
        setReportControlsVisible(true)
        setPostLayersVisible(true)
        val m = map
        if (m != null && m.cameraPosition.zoom < 6.0) {
            // animateToZoom triggers onZoomFinished, which reloads posts, so this path returns
            // without reloading here.
            animateToZoom(userLocation ?: defaultCenter, 6.0)
            return
        }
        // Reload reports when nothing is cached or the cache is older than five minutes
        if (postsById.isEmpty() || System.currentTimeMillis() - lastRefreshMillis > 300000L) {
            reloadPosts()
        }
    }

    private fun showCmsInfo(feature: Feature) {
        // The camera card is closed because map-tapped signs use the shared info card instead.
        closeCameraInfo()
        val props = feature.properties() ?: return
        val timed = jsonBoolean(props, "tt")
        val routine = jsonBoolean(props, "routine")
        val fee = jsonBoolean(props, "fee")
        val title = SpannableStringBuilder("電子告示－" + LiveLayerController.cmsStatusText(timed, routine, fee))
        val place = listOf(
            optStringFromJsonObject(props, "road"),
            WeatherLabels.directionLabel(optStringFromJsonObject(props, "dir")),
            optStringFromJsonObject(props, "km"),
            optStringFromJsonObject(props, "loc")
        ).filter { it.isNotEmpty() }.joinToString("\u3000")
        if (place.isNotEmpty()) {
            // The spans start before the newline, so only the place line is shrunk to 0.8 and
            // recoloured.
            val start = title.length
            title.append("\n" + place)
            title.setSpan(RelativeSizeSpan(0.8f), start, title.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            title.setSpan(ForegroundColorSpan(ContextCompat.getColor(this, R.color.report_text_sub)), start, title.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        // Marks the sign detail as not open.
        cmsDetailOpen = false
        showInfoCard(title, optStringFromJsonObject(props, "text"))
        // Styled after showInfoCard, because showInfoCard resets the detail view's colour and
        // typeface.
        styleCmsDetail(findViewById<TextView>(R.id.typhoonInfoDetail), timed, routine, fee)
        val json = JSONObject(props.toString())
        trackItemOpen("cms", json, 1)
        // showInfoCard removed any earlier click handler, so this one opens the sign's detail
        // page.
        findViewById<View>(R.id.typhoonInfoCard).setOnClickListener { v -> onCmsCardClick(this, json, v) }
        val share = findViewById<View>(R.id.typhoonInfoShare)
        share.visibility = View.VISIBLE
        share.setOnClickListener { v -> shareCmsCard(json) }
        // The icon depends on the sign's kind and whether it is a favourite.
        val icon = cmsIconRes(timed, routine, fee, FavoritesStore.isFavorite(this, optStringFromJsonObject(props, "id")))
        val point = feature.geometry() as? Point
        if (point != null) {
            showSelectionMarker(LatLng(point.latitude(), point.longitude()), icon)
        }
    }

    private fun onTyphoonModelsUnlocked(activity: ReportMapActivity, spec: TyphoonLayerController.TyphoonFormat.ModelSpec, tl: TyphoonLayerController) {
        AnalyticsLogger.logEvent(activity, "gate_unlock", mapOf("feature" to PremiumFeature.TYPHOON_MODELS.id, "by" to "pro"))
        selectTyphoonModel(spec, activity, tl)
    }

    private fun cmsIconRes(timed: Boolean, routine: Boolean, fee: Boolean, favorite: Boolean): Int {
        // Priority order is timed, routine, fee, then warning; a routine sign with fees gets the
        // routine icon.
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
        // Moves instantly; both finish and cancel call onZoomFinished.
        m.moveCamera(CameraUpdateFactory.newLatLngZoom(target, zoom), object : MapLibreMap.CancelableCallback {
            override fun onFinish() {
                onZoomFinished()
            }

            override fun onCancel() {
                onZoomFinished()
            }
        })
    }

    private fun focusPost(post: MapPost) {
        // Jumps to zoom 10.5 and opens the preview for the post.
        map?.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(post.lat, post.lng), 10.5))
        showPostPreview(post.id, LatLng(post.lat, post.lng), WeatherIconMapper2.instance.toIconKey(post.weatherType, post.hasMedia))
    }

    private fun jsonBoolean(obj: JsonObject, key: String): Boolean {
        try {
            // A string "true" counts as true; numbers such as 1 and other values read as false.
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
        // The sheet is reopened so its checkboxes show the newly enabled model.
        selectTyphoonModel(spec, activity, tl); d.dismiss(); activity.showTyphoonLayerSheet()
        val time = java.text.SimpleDateFormat("HH:mm", java.util.Locale.TAIWAN).format(java.util.Date(expiryMillis))
        androidx.appcompat.app.AlertDialog.Builder(activity)
            .setMessage("多模式颱風路徑已解鎖，可以觀看到 $time").setPositiveButton("知道了", null).show()
    }

    private fun onRadarFrameIndex(activity: ReportMapActivity, index: Int) {
        activity.radarLayer?.selectFrame(index)
    }

    private fun locateUser() {
        // Without fine location the request is made and no fix is attempted.
        if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf("android.permission.ACCESS_FINE_LOCATION"), REQUEST_LOCATION)
            return
        }
        // A successful task can still deliver a null location.
        val task = getLocationClient().getCurrentLocation(Priority.PRIORITY_BALANCED_POWER_ACCURACY, CancellationTokenSource().token)
        // A null result on success falls back to the last known location, and so does a failure.
        task.addOnSuccessListener { onCurrentLocation(it) }.addOnFailureListener { onLocationFailed(it) }
    }

    private fun onSearchClick(activity: ReportMapActivity, view: View) {
        activity.showLiveSearch()
    }

    private fun setRadarConvEnabled(enabled: Boolean) { radarLayer?.setConvVisible(enabled); AnalyticsLogger.logEvent(this, "radar_conv_toggle", mapOf("on" to enabled)); updateRadarControls() }

    private fun onCmsCardClick(activity: ReportMapActivity, json: JSONObject, view: View) {
        AnalyticsLogger.logEvent(activity, "live_detail_open", ToggleKindMapper.buildReportParams("cms", json))
        LiveDetailActivity.start(activity, "cms", json)
    }

    /**
     * Resets the click handler, share button and detail style on every call, so handlers from an
     * earlier sign or event do not carry over.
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
        detailView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.0f)
        detailView.setTypeface(null, Typeface.NORMAL)
        findViewById<View>(R.id.typhoonInfoCard).visibility = View.VISIBLE
        updateControlVisibility()
    }

    /** 進入來源（map / deeplink 等）。 */
    private var searchSource: String? = "map"

    /**
     * Post id to post for the last load; drawing, previews and nearby lists read from it.
     */
    private val postsById = HashMap<Long, MapPost>()

    private fun clearPreview() {
        // Clears the preview state, its crosshair and the player, and brings back the compose
        // button.
        lastLiveFetchMillis = -1L
        centerLatLng = null
        findViewById<View>(R.id.crosshair).visibility = View.GONE
        crosshairSource?.setGeoJson("{\"type\":\"FeatureCollection\",\"features\":[]}")
        findViewById<View>(R.id.previewCard).visibility = View.GONE
        findViewById<View>(R.id.fabCompose).visibility = View.VISIBLE
        releasePlayer()
    }

    private fun openDeepLink(code: String) {
        val pair = livePair ?: return
        if (pair.first != code) return
        // livePair is cleared before the lookups, so an item that cannot be found is reported once
        // and not retried.
        livePair = null
        val ctrl = liveLayer ?: return
        val map = this.map ?: return
        // 從地圖進入者改記為 deeplink
        if (searchSource == "map") searchSource = "deeplink"
        // Cameras are focused and shown in a one-item pager.
        if (pair.first == "cam") {
            val itemDeepLink = ctrl.findCam(pair.second)
            if (itemDeepLink == null) {
                Toast.makeText(this, "此攝影機目前不在清單中", Toast.LENGTH_LONG).show()
                return
            }
            focusCamera(ctrl, this, map, itemDeepLink.lat, itemDeepLink.lng, itemDeepLink.cat,
                FavoritesStore.isFavorite(this, itemDeepLink.id))
            showCameraGroup(listOf(ctrl.buildCamFeature(itemDeepLink)))
        } else if (pair.first == "sa") {
            val saFeat = ctrl.findServiceArea(pair.second)
            if (saFeat == null) {
                Toast.makeText(this, "找不到此服務區", Toast.LENGTH_LONG).show()
                return
            }
            val lat = saFeat.optDouble("lat"); val lng = saFeat.optDouble("lon")
            focusCamera(ctrl, this, map, lat, lng, "sa", FavoritesStore.isFavorite(this, FavoritesStore.toStorageKey(pair.second)))
            showCameraGroup(listOf(ctrl.buildSaFeature(saFeat).put("_sa", true)))
        } else {
            val text = ctrl.findCms(pair.second)
            if (text == null) {
                Toast.makeText(this, "此告示目前不在清單中", Toast.LENGTH_LONG).show()
                return
            }
            val r = ctrl.buildCmsFeature(text)
            val lat = text.optDouble("lat")
            val lng = text.optDouble("lon")
            // The category toggled on for a sign is derived from its status field.
            val cat = LiveLayerController.findCmsKeyByStatus(r.optString("st"))
            val star = FavoritesStore.isFavorite(this, text.optString("id"))
            focusCamera(ctrl, this, map, lat, lng, cat, star)
            val f = Feature.fromGeometry(
                Point.fromLngLat(text.optDouble("lon"), text.optDouble("lat")),
                JsonParser.parseString(r.toString()).asJsonObject)
            showCmsInfo(f)
        }
    }

    private fun buildPostIndices(posts: List<MapPost>): IntArray {
        val idArray = IntArray(posts.size)
        // 同一位置（取到小數兩位）前三則有文字的貼文保留原順序，其餘排到最後。
        val siteMap = HashMap<String, Int>()
        for ((j, post) in posts.withIndex()) {
            val siteKey = String.format("%.2f_%.2f", post.lat, post.lng)
            val occupied = siteMap.getOrDefault(siteKey, 0).also { siteMap[siteKey] = it + 1 }
            val hasSnippet = !post.snippet.isNullOrBlank()
            // The first three posts with text at a spot keep their index. Five texted posts at one
            // spot get 0, 1, 2, 1000003 and 1000004.
            idArray[j] = if (occupied < 3 && hasSnippet) j else (1000000 + j)
        }
        return idArray
    }

    private fun setLightningVisible(visible: Boolean) {
        val visibility = if (visible) View.VISIBLE else View.GONE
        findViewById<View>(R.id.timeScroll).visibility = visibility
        findViewById<View>(R.id.radarDateButton).visibility = visibility
        // The lightning legend also depends on the legend preference.
        findViewById<View>(R.id.lightningLegend).visibility =
            if (visible && isLegendOn("lightning")) View.VISIBLE else View.GONE
        // The legend becomes draggable the first time it is shown; makeDraggable ignores repeats.
        if (visible) makeDraggable(findViewById(R.id.lightningLegend), "lightning_legend")
        if (visible) {
            showLightningBanner()
        } else findViewById<View>(R.id.lightningBanner).visibility = View.GONE
    }

    private fun setLightningControls(visible: Boolean) {
        if (activeLayer == "lightning") showProgress(visible)
    }

    private fun reloadLightning() {
        lightningLayer?.reload()
        showLightningBanner()
    }

    // ── 定位 ──────────────────────────────────────────────────────

    // 有新定位就用新位置，否則沿用上次的位置；都沒有則不動。
    private fun applyLocation(location: Location?) {
        // Returns without change when no fix is given and none was known before.
        val target = if (location != null) LatLng(location.latitude, location.longitude) else userLocation ?: return
        userLocation = target
        updateMyLocation(target)
        if (location != null) {
            // Only a fresh fix is written to LocationCache.
            LocationCache.updateCoords(location.latitude, location.longitude)
        }
        // Moves to zoom 10.5 around the position.
        map?.animateCamera(CameraUpdateFactory.newLatLngZoom(target, 10.5))
    }

    private fun onCurrentLocation(location: Location?) {
        if (location != null) {
            applyLocation(location)
        } else {
            getLocationClient().lastLocation.addOnSuccessListener { applyLocation(it) }
        }
    }

    private fun onLocationFailed(e: Exception) {
        getLocationClient().lastLocation.addOnSuccessListener { applyLocation(it) }
    }

    private fun startSensors() {
        // The manager and rotation-vector sensor are looked up once and reused.
        if (sensorManager == null) {
            val manager = getSystemService(Context.SENSOR_SERVICE) as? SensorManager
            sensorManager = manager
            sensor = manager?.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
        }
        val rotation = sensor
        // Devices without the sensor still start the calibrator.
        if (rotation != null) {
            sensorManager?.registerListener(sensorListener, rotation, SensorManager.SENSOR_DELAY_UI)
        }
        compassEnabled = true
        compassCalibrator.start(this)
    }

    // 十字準線：以該點為中心，經緯各延伸 20 度的兩條線。
    private fun buildCrosshairGeoJson(latLng: LatLng): String {
        val lat = latLng.latitude
        val lon = latLng.longitude
        // Each line spans 20 degrees either way: a centre at latitude 10, longitude 20 gives a
        // horizontal line from 0 to 40.
        val span = 20.0
        return "{\"type\":\"FeatureCollection\",\"features\":[\n            {\"type\":\"Feature\",\"properties\":{},\"geometry\":{\"type\":\"LineString\",\"coordinates\":[[" +
            (lon - span) + "," + lat + "],[" + (lon + span) + "," + lat +
            "]]}},\n            {\"type\":\"Feature\",\"properties\":{},\"geometry\":{\"type\":\"LineString\",\"coordinates\":[[" +
            lon + "," + (lat - span) + "],[" + lon + "," + (lat + span) + "]]}}]}"
    }

    // 我的位置圖示閃爍：雷達模式下變換顏色，其餘模式變換透明度。
    private fun startLocationPulse(style: Style) {
        val layer = style.getLayer("my-location") as? SymbolLayer ?: return
        val evaluator = ArgbEvaluator()
        // An earlier pulse is cancelled, so restyling does not run two animators.
        fadeAnimator?.cancel()
        val animator = ValueAnimator.ofFloat(0.0f, 1.0f)
        animator.duration = 1500L
        animator.repeatCount = ValueAnimator.INFINITE
        animator.repeatMode = ValueAnimator.REVERSE
        animator.interpolator = AccelerateDecelerateInterpolator()
        // 1.5 s per direction in reverse mode gives a three-second cycle; the radar branch changes
        // colour, the others fade the opacity.
        animator.addUpdateListener { a ->
            val fraction = a.animatedValue as Float
            if (activeLayer == "radar") {
                layer.setProperties(
                    PropertyFactory.iconColor(evaluator.evaluate(fraction, accentColor, Color.WHITE) as Int),
                    PropertyFactory.iconOpacity(1.0f))
                return@addUpdateListener
            }
            layer.setProperties(PropertyFactory.iconColor(accentColor), PropertyFactory.iconOpacity(1.0f - fraction))
        }
        animator.start()
        fadeAnimator = animator
    }

    private fun toggleLiveLayer(key: String, enabled: Boolean, source: String? = "chip") {
        val ctrl = liveLayer ?: return
        ctrl.setLayerToggle(key, enabled)
        updateLiveChips(); updateLiveLegends()
        // A null source means a programmatic toggle and is not logged.
        source?.let {
            AnalyticsLogger.logEvent(this, "live_toggle", mapOf(
                "key" to ToggleKindMapper.mapToggleId(key), "on" to enabled, "from" to it))
        }
    }

    private fun setLegend(category: String, visible: Boolean) {
        mapPrefs.edit().putBoolean("legend_$category", visible).apply()
        // Visible controls are refreshed only when the changed legend belongs to the active layer.
        when (category) {
            "live" -> if (activeLayer == "live") updateControlVisibility()
            "radar" -> if (activeLayer == "radar") setRadarControlsVisible(true)
            "lightning" -> if (activeLayer == "lightning") setLightningVisible(true)
        }
    }

    private fun shareCmsCard(cms: JSONObject) {
        ShareHelper.shareItem(this, "cms", cms, "card")
    }

    // 國道事件：沿用颱風資訊卡顯示，點卡片開即時詳情頁。
    private fun showFreewayEventInfo(itemInfo: Feature) {
        closeCameraInfo()
        val text = itemInfo.properties() ?: return
        cmsDetailOpen = false
        // 取屬性字串，缺少或非基本型別時回空字串
        fun propString(key: String): String = text.get(key)?.takeIf { it.isJsonPrimitive }?.asString ?: ""
        showInfoCard(buildTitleText(gsonFieldLookup(text)), buildEventDescription(::propString))
        val detailJson = JSONObject(text.toString())
        // Logged as an event open from the map.
        trackItemOpen("event", detailJson, 1)
        findViewById<View>(R.id.typhoonInfoCard).setOnClickListener {
            AnalyticsLogger.logEvent(this, "live_detail_open", ToggleKindMapper.buildReportParams("event", detailJson))
            LiveDetailActivity.start(this, "evt", detailJson)
        }
        val itemPoint = itemInfo.geometry() as? Point ?: return
        showSelectionMarker(LatLng(itemPoint.latitude(), itemPoint.longitude()), null)
    }

    private fun computeBottomGap(bottomBar: View): Float {
        // Space between the view's bottom and its parent's, the largest translationY a drag
        // allows.
        val parentView = bottomBar.parent as View
        return (parentView.height - bottomBar.bottom).toFloat()
    }

    private fun setLiveControlsVisible(visible: Boolean) {
        val visibility = if (visible) View.VISIBLE else View.GONE
        findViewById<View>(R.id.liveToggleBar).visibility = visibility
        findViewById<View>(R.id.liveLayersBtn).visibility = visibility
        // The legend also needs its preference set.
        findViewById<View>(R.id.liveLegend).visibility =
            if (visible && isLegendOn("live")) visibility else View.GONE
        findViewById<View>(R.id.btnLiveFav).visibility = visibility
        findViewById<View>(R.id.btnLiveSearch).visibility = visibility
        if (visible) {
            updateLiveChips()
            updateLiveLegends()
            updateFavoriteIcon()
            makeDraggable(findViewById(R.id.liveLegend), "live_legend")
            return
        }
        // Hiding the live controls also closes the camera card.
        closeCameraInfo()
    }

    private fun setPostLayersVisible(visible: Boolean) {
        // Toggles MapLibre's visibility property on both report layers.
        val value = if (visible) "visible" else "none"
        mapStyle?.getLayer("post-pin")?.setProperties(PropertyFactory.visibility(value))
        mapStyle?.getLayer("post-label")?.setProperties(PropertyFactory.visibility(value))
        NoticeBanner.show(this, if (visible) mapNotice else null, "map")
    }

    private fun showCameraStream(cameraId: String) {
        val density = resources.displayMetrics.density
        val web = findViewById<WebView>(R.id.cameraInfoWeb)
        web.loadUrl("about:blank")
        web.visibility = View.GONE
        val stream = findViewById<View>(R.id.cameraInfoStream)
        stream.visibility = View.VISIBLE
        // 串流畫面寬度扣除左右邊距，高度依 16:9
        val layoutParams = stream.layoutParams
        layoutParams.height = ((stream.resources.displayMetrics.widthPixels - 48 * density) * 9 / 16).toInt()
        stream.layoutParams = layoutParams
        findViewById<ImageView>(R.id.cameraInfoImage).setImageDrawable(null)
        val status = findViewById<TextView>(R.id.cameraInfoStreamStatus)
        status.text = "連線中…"
        status.visibility = View.VISIBLE
        // Remembered so onResume can restart the stream when the card is still open.
        currentCameraId = cameraId
        streamController.startStream(cameraId)
    }

    // ── 類別快捷點 ────────────────────────────────────────────────

    private fun focusCamera(ctrl: LiveLayerController, ctx: ReportMapActivity,
                            map: MapLibreMap, lat: Double, lng: Double, cat: String, isStar: Boolean) {
        // The item's category layer is switched on so it is visible after the jump.
        if (!ctrl.isLayerEnabled(cat)) {
            ctx.toggleLiveLayer(cat, true, null)
        }
        // Leaves favourites-only mode when the target is not a favourite, saving the new state.
        if (ctrl.getFavoritesOnlyMode() && !isStar) {
            ctrl.setFavoritesOnlyMode(false)
            ctx.updateFavoriteIcon(); ctx.updateLiveChips(); ctx.saveLiveCamera()
        }
        // Jumps to zoom 13, the map's maximum.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(lat, lng), 13.0))
    }

    private fun openPendingPost() {
        // A pending code takes precedence over a pending id; each is consumed once.
        selectCode?.let { code ->
            selectCode = null
            postsById.values.find { it.code == code }?.let { focusPost(it); return }
            // A post missing from the loaded set opens its detail screen by code.
            startActivity(Intent(this, ReportDetailActivity::class.java).putExtra("post_code", code).putExtra("owner", false)); return
        }
        val postId = selectPostId.takeIf { it > 0L } ?: return
        selectPostId = -1L
        postsById[postId]?.let { focusPost(it); return }
        // An id missing from the cache opens the detail screen by id instead.
        startActivity(Intent(this, ReportDetailActivity::class.java).putExtra("post_id", postId).putExtra("owner", false))
    }

    // ========== Selected Post ==========
    private var selectedPostId = 0L

    // ========== Layer Control ==========

    private fun currentLayerController(): ObservationSource? = when (activeLayer) {
        "radar" -> radarLayer
        "lightning" -> lightningLayer
        else -> null
    }

    // ========== Central Location & UI ==========

    private fun buildPostsGeoJson(posts: List<MapPost>): String {
        // Sort keys come from buildPostIndices, in the same order as posts.
        val sortKeys = buildPostIndices(posts)
        val features = JSONArray()
        posts.forEachIndexed { i, post ->
            features.put(JSONObject().apply {
                put("type", "Feature")
                put("geometry", JSONObject().apply {
                    put("type", "Point")
                    // GeoJSON coordinates are longitude first.
                    put("coordinates", JSONArray().put(post.lng).put(post.lat))
                })
                put("properties", JSONObject().apply {
                    put("pid", post.id)
                    put("wx", WeatherIconMapper2.instance.toIconKey(post.weatherType, post.hasMedia))
                    // Text is shortened to 20 characters for the label.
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

    private fun focusLiveItem(entry: LiveSearchSheet.SearchEntry) {
        val live = liveLayer ?: return
        val map = this.map ?: return
        val obj = entry.roadProps ?: return
        val coords = entry.coords
        if (coords.isEmpty()) return
        val d = resources.displayMetrics.density

        // Returns null when rt is missing.
        val rt = obj.optString("rt", null)
        val rnoFull = obj.optString("id")
        val roadTitle = obj.optString("road")
        val kind = LiveLayerController.classifyRoadKind(rt, rnoFull, roadTitle)
        // The road's class layer is enabled so the segment shows.
        val roadClass = live.toggleIdForClass(kind)
        if (!live.isLayerEnabled(roadClass)) {
            toggleLiveLayer(roadClass, true, null)
        }

        val boundsBuilder = LatLngBounds.Builder()
        for (c in coords) boundsBuilder.include(LatLng(c[1], c[0]))
        val bounds = boundsBuilder.build()

        // 預留底部 Sheet 面板的安全空間 (Padding)，確保中心點不被遮擋
        val padding = intArrayOf(
            (40 * d).toInt(),
            (120 * d).toInt(),
            (40 * d).toInt(),
            (320 * d).toInt()
        )

        // Padding is left, top, right and bottom: 40, 120, 40 and 320 dp, keeping the path clear
        // of the bottom sheet.
        val camera = map.getCameraForLatLngBounds(bounds, padding)
        camera?.let {
            // 限制縮放等級，避免單點重疊時過度放大
            val targetZoom = minOf(it.zoom, 15.0)
            // Only the target and capped zoom are used, not the bearing.
            map.animateCamera(org.maplibre.android.camera.CameraUpdateFactory.newLatLngZoom(it.target!!, targetZoom))
        }

        // The camera card is closed before the segment card opens.
        closeCameraInfo()

        val rno = entry.targetId
        showSegmentFeature(obj, rno, live, entry, this)

        // Routes that are not loaded yet get selected again once loading finishes
        var pending: (() -> Unit)? = null
        // A freeway route that is not loaded yet gets a follow-up; "tpe:" roads never wait.
        if (live.findFwyRoute(rno) == null && !rno.contains("tpe:")) {
            pending = {
                resetPendingSelection(this, obj, rno, live, entry)
            }
        }
        onFlowDone = pending
    }

    // ========== Layer Selector ==========

    private fun onLayerSelected(config: MapLayerConfig) {

        // Disabled layers show a coming-soon toast.
        if (!config.isEnabled) {
            android.widget.Toast.makeText(
                this, R.string.report_layer_coming_soon, android.widget.Toast.LENGTH_SHORT
            ).show()
            return
        }
        // Tapping the active layer does nothing.
        if (config.id == activeLayer) return
        showOfflineToast()
        selectLayer(config.id)
    }

    // ========== Draggable Views ==========

    private fun makeDraggable(view: View, key: String) {
        // The "drag" tag marks views already set up, so repeated calls do not add listeners or
        // reset offsets.
        if (view.tag == "drag") return
        view.tag = "drag"
        view.isClickable = true
        val prefs = getSharedPreferences("map_prefs", MODE_PRIVATE)
        view.translationX = prefs.getFloat(key + "_tx", 0f)
        view.translationY = prefs.getFloat(key + "_ty", 0f)
        // Clamped after layout, when position and parent size are known.
        view.post { clampTranslationY(view, this) }
        val startX = Ref.FloatRef()
        val startY = Ref.FloatRef()
        // Start offsets are kept in Ref holders shared by every event of this listener.
        view.setOnTouchListener { v, event -> onDragTouch(startX, startY, this, prefs, key, v, event) }
    }

    // ========== Compass ==========

    private fun toggleCompass() {
        // Turning on starts the sensors; turning off stops them and resets north up.
        compassEnabled = !compassEnabled
        findViewById<ImageButton>(R.id.btnCompass)
            .setImageResource(if (compassEnabled) R.drawable.ic_explore_off else R.drawable.ic_explore)
        findViewById<View>(R.id.compassIndicator).visibility = if (compassEnabled) View.VISIBLE else View.GONE
        if (compassEnabled) {
            startSensors()
            return
        }
        stopSensors()
        resetMapBearing()
    }

    // ========== Post Preview ==========

    private fun showPostPreview(postId: Long, target: LatLng, wx: String) {
        selectedPostId = postId
        centerLatLng = target
        // isOwner is sent as the "owner" extra when the detail opens. It is reset so the
        // previous post's value does not carry over.
        isOwner = false
        map?.animateCamera(org.maplibre.android.camera.CameraUpdateFactory.newLatLng(target))
        findViewById<ImageView>(R.id.centerIcon).setImageResource(WeatherIconMapper2.instance.getIconRes(wx))
        crosshairSource?.setGeoJson(buildCrosshairGeoJson(target))
        findViewById<View>(R.id.crosshair).visibility = View.VISIBLE
        updateCrosshair()
        findViewById<View>(R.id.fabCompose).visibility = View.GONE
        findViewById<MaterialCardView>(R.id.previewCard).visibility = View.VISIBLE
        // Only posts cached in postsById are bound into the preview card.
        postsById[postId]?.let { bindPreview(it) }
    }

    // ========== Sheet ==========

    private fun showLayerSheet() {
        val live = liveLayer ?: return
        val sheet = com.google.android.material.bottomsheet.BottomSheetDialog(this)
        val d = resources.displayMetrics.density
        val root = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(dpToPx(d, 20), dpToPx(d, 16), dpToPx(d, 20), dpToPx(d, 20))
        }
        root.addView(createSheetHeader(sheet, "實況圖層"))
        for ((key, title) in LIVE_LAYER_LABELS) {
            val row = android.widget.LinearLayout(this).apply {
                orientation = android.widget.LinearLayout.HORIZONTAL
                gravity = android.view.Gravity.CENTER_VERTICAL
            }

            val cb = MaterialCheckBox(this).apply { isChecked = live.isLayerEnabled(key) }

            row.addView(cb)
            row.addView(android.widget.TextView(this).apply {
                this.text = title
                setTextColor(androidx.core.content.ContextCompat.getColor(this@ReportMapActivity, R.color.report_text))
                textSize = 15f
            })
            row.setOnClickListener { toggleChecked(cb, it) }
            cb.setOnCheckedChangeListener { button, isChecked ->
                onSheetToggleChanged(this, key, button, isChecked)
            }
            root.addView(row)
        }
        sheet.setContentView(root)
        sheet.show()
    }

    /** 上次 onPause 的時間戳，resume 時用來判斷是否需要重新整理。 */
    private var lastPauseTime: Long = 0L

    /** 目前顯示的圖層："typhoon"、"live"、"radar"、"lightning"。 */
    private var activeLayer: String? = "report"

    /** 雷達圖層控制器。 */
    internal var radarLayer: RadarLayerController? = null

    /** 即時天氣圖層控制器。 */
    private var liveLayer: LiveLayerController? = null
    /**
     * Exposes the live controller to LiveSearchSheet through the SheetHost interface.
     */
    override val controller: LiveLayerController? get() = liveLayer

    /** 目前資訊卡顯示的攝影機 id。 */
    private var currentCameraId: String? = null

    private lateinit var mapView: MapView
    private var lastViewportFetchTime: Long = 0L
    private var pendingStreamRequest: Boolean = false
    private var pendingRequestCount: Int = 0
    /**
     * Refreshes the ad when pro status changes; onDestroy removes it.
     */
    private val proStatusListener: () -> Unit = { adController?.refresh() }

    override fun attachBaseContext(newBase: Context) {
        // Uses the context from FontScaleContexts.wrap as the base context.
        super.attachBaseContext(FontScaleContexts.wrap(newBase))
    }

    /** 點在雷達透明度列與其按鈕以外的地方時，收起透明度列。 */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            val opacityBar = findViewById<View>(R.id.radarOpacityBar)
            if (opacityBar.visibility == View.VISIBLE) {
                val opacityButton = findViewById<View>(R.id.btnRadarOpacity)
                if (!isTouchInside(ev, opacityBar) && !isTouchInside(ev, opacityButton)) {
                    hideRadarOpacityBar(true)
                }
            }
        }
        // Touch handling continues normally after the bar check.
        return super.dispatchTouchEvent(ev)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // MapLibre is set up before setContentView, which inflates the MapView.
        MapLibre.getInstance(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report_map)

        setupEdgeToEdge()
        registerLayoutListener()
        setupAdContainer()

        findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)
            .setNavigationOnClickListener { onCloseClick(this, it) }

        mapView = findViewById(R.id.mapView)
        // The MapView gets each lifecycle call forwarded from this activity.
        mapView.onCreate(savedInstanceState)

        progressPanel = findViewById(R.id.progress_panel)
        indicatorIcon = findViewById(R.id.progress_icon)

        progressPanel?.setBackgroundColor(Color.TRANSPARENT)

        // Spins from 0 to -140 degrees around the centre, repeating every 1.5 s.
        progressSpin = RotateAnimation(
            0f, -140f,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f,
        ).apply {
            interpolator = LinearInterpolator()
            repeatCount = Animation.INFINITE
            duration = 1500
        }
        // The spinner shows until the first load finishes.
        showProgress(true)
        findViewById<View>(R.id.fabCompose).setOnClickListener {
            openCompose(this, it)
        }
        findViewById<android.widget.ImageButton>(R.id.btnRefresh).setOnClickListener { onRefreshLayersClick(this, it) }
        findViewById<android.widget.ImageButton>(R.id.btnZoomIn).setOnClickListener { onZoomInClick(this, it) }
        findViewById<android.widget.ImageButton>(R.id.btnZoomOut).setOnClickListener { onZoomOutClick(this, it) }
        findViewById<android.widget.ImageButton>(R.id.btnLocate).setOnClickListener { onLocateClick(this, it) }
        findViewById<android.widget.ImageButton>(R.id.btnCompass).setOnClickListener { onCompassToggleClick(this, it) }
        findViewById<android.widget.TextView>(R.id.btnMine).setOnClickListener { onMyReportsClick(this, it) }
        findViewById<com.google.android.material.card.MaterialCardView>(R.id.previewCard).setOnClickListener { onOpenDetailClick(this, it) }
        findViewById<android.widget.ImageButton>(R.id.previewClose).setOnClickListener { clearPreview() }
        findViewById<android.widget.ImageButton>(R.id.typhoonInfoClose)
            .setOnClickListener { onHideTyphoonInfoClick(this, it) }
        findViewById<android.widget.ImageButton>(R.id.cameraInfoClose).setOnClickListener { onDismissClick(this, it) }
        findViewById<View>(R.id.cameraInfoCard).setOnClickListener { onLiveDetailClick(this, it) }

        // 匿名登入；失敗時以 toast 提示。
        lifecycleScope.launch {
            try {
                MemberAuthManager.ensureSignedIn()
            } catch (e: Exception) {
                Log.w("ReportMap", "匿名登入失敗", e)
                android.widget.Toast.makeText(
                    this@ReportMapActivity,
                    R.string.report_login_fail,
                    android.widget.Toast.LENGTH_SHORT,
                ).show()
                return@launch
            }
            // 每次啟動呼叫 memberInit；會員編號變更且有待處理貼文時重新載入。
            try {
                val init = ReportApiClient.memberInit()
                PushDeviceManager.registerAsync(this@ReportMapActivity)
                // Reloads only when saveMemberNo reports a changed number and posts are already
                // shown.
                if (MemberAuthManager.saveMemberNo(this@ReportMapActivity, init.memberNo) &&
                    postsById.isNotEmpty()
                ) {
                    reloadMapState(this@ReportMapActivity)
                }
            } catch (e: Exception) {
                Log.w("ReportMap", "memberInit 失敗", e)
            }
        }

        // Everything map-related continues in onMapReady once the map is ready.
        mapView.getMapAsync { map -> onMapReady(this, map) }
    }

    /**
     * The bitmap, stretch zones and content box handed to Style.addImage for the label bubble.
     */
    private data class BubbleImage(
        val bitmap: Bitmap,
        val stretchX: List<ImageStretches>,
        val stretchY: List<ImageStretches>,
        val content: ImageContent,
    )

    override fun onLowMemory() {
        super.onLowMemory()
        mapView.onLowMemory()
    }

    override fun onDestroy() {
        // Listeners and premium callbacks are removed first, then controllers, handlers, sensors
        // and the player, and the map view last.
        adController?.destroyAd()
        ProManager.removeListener(proStatusListener)
        PremiumManager.removeListener(premiumFeatureHandler)
        typhoonModelsListener?.let { PremiumManager.unregisterCallback(PremiumFeature.TYPHOON_MODELS, it) }
        radarConvListener?.let { PremiumManager.unregisterCallback(PremiumFeature.RADAR_CONV, it) }
        PremiumManager.clearPending(this)
        radarLayer?.release()
        typhoonLayer?.detachStyle()
        lightningLayer?.detachFromStyle()
        liveLayer?.detachStyle()
        uiHandler.removeCallbacksAndMessages(null)
        delayHandler.removeCallbacksAndMessages(null)
        stopSensors()
        fadeAnimator?.cancel()
        releasePlayer()
        mapView.onDestroy()
        super.onDestroy()
    }

    override fun onPause() {
        // Pauses ads, streams, sensors and playback, and saves the live camera when leaving from
        // the live layer.
        adController?.pauseAd()
        pathHintOverlay.dismiss(false)
        if (activeLayer == "live") saveLiveCamera()
        radarLayer?.stopPlayback(switchBackToTimestamp = false)
        cameraInfoController?.cancelCurrent()
        findViewById<WebView>(R.id.cameraInfoWeb).onPause()  // 暫停資訊卡 WebView
        stopSensors()
        // The pause time lets onResume decide whether the data is stale.
        lastPauseTime = System.currentTimeMillis()  // 記錄暫停時間
        mapView.onPause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        mapView.onResume()

        // After more than five minutes away the location and active layer refresh; the first
        // resume skips this because the time is 0.
        if (lastPauseTime > 0L && System.currentTimeMillis() - lastPauseTime > 300000L) {
            requestLastLocation()
            when (activeLayer) {
                "typhoon" -> typhoonLayer?.refresh()
                "live" -> liveLayer?.refresh()
                "radar" -> radarLayer?.refreshFrames()
                "lightning" -> lightningLayer?.reload()
                else -> reloadPosts()
            }
        }
        lastPauseTime = 0L  // 重置時間戳

        adController?.refresh()
        // Expired time unlocks end here, which can fire the expiry callbacks.
        PremiumManager.expireIfElapsed(PremiumFeature.TYPHOON_MODELS)
        PremiumManager.expireIfElapsed(PremiumFeature.RADAR_CONV)
        if (compassEnabled) startSensors()
        liveLayer?.refreshFavorites()
        findViewById<WebView>(R.id.cameraInfoWeb).onResume()
        // An open camera card resumes its stream.
        currentCameraId?.let { id ->
            if (findViewById<View>(R.id.cameraInfoCard).visibility == View.VISIBLE) streamController.startStream(id)
        }
    }

    override fun onStart() {
        super.onStart()
        mapView.onStart()
    }

    override fun onStop() {
        // Only the preview player is paused; it is released in onDestroy or on the next bind.
        player?.pause()
        mapView.onStop()
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mapView.onSaveInstanceState(outState)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A grant reruns the start-up location path.
        if (requestCode == REQUEST_LOCATION &&
            grantResults.isNotEmpty() &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED
        ) {
            requestLocationThenLoad()
        }
    }

    override fun onEntrySelected(entry: LiveSearchSheet.SearchEntry) {
        // Opens are attributed to search.
        searchSource = "search"
        when (entry.targetKind) {
            "road" -> focusLiveItem(entry)
            else -> {
                // Non-road entries reuse the deep-link path.
                livePair = entry.targetKind to entry.targetId
                openDeepLink(entry.targetKind)
            }
        }
    }

    /** 切換即時圖層「只顯示我的最愛」；尚無最愛時只提示。 */
    private fun toggleFavoritesOnly() {
        val layer = liveLayer ?: return
        // Turning the mode on needs at least one favourite.
        if (!layer.getFavoritesOnlyMode() && FavoritesStore.getFavorites(this).isEmpty()) {
            Toast.makeText(
                this,
                "尚無我的最愛，請先在攝影機或電子告示詳情頁點愛心加入",
                Toast.LENGTH_LONG,
            ).show()
            return
        }
        layer.setFavoritesOnlyMode(!layer.getFavoritesOnlyMode())
        updateFavoriteIcon()
        updateLiveChips()
        saveLiveCamera()
        AnalyticsLogger.logEvent(this, "live_fav_mode", mapOf("on" to layer.getFavoritesOnlyMode()))
        Toast.makeText(
            this,
            if (layer.getFavoritesOnlyMode()) "顯示我的最愛中" else "已恢復顯示全部",
            Toast.LENGTH_SHORT,
        ).show()
    }

    /** 按返回鍵時：若預覽卡正在顯示，先收起預覽；否則執行預設動作。 */
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // Back closes an open preview first.
        if (findViewById<View>(R.id.previewCard).visibility == View.VISIBLE) {
            clearPreview()
        } else {
            super.onBackPressed()
        }
    }

    // Hides the radar opacity bar half a second from now; a later call restarts the wait.
    private fun scheduleHide() {
        uiHandler.removeCallbacks(dismissRunnable)
        uiHandler.postDelayed(dismissRunnable, 500L)
    }

    // Upper limit of a dragged view's translationY: it stays inside its parent at the top.
    private fun measureViewOffset(view: View): Float = -view.top.toFloat()

    /**
     * Legends default to visible.
     */
    private fun isLegendOn(key: String): Boolean = mapPrefs.getBoolean("legend_$key", true)

    private fun findLiveSearchSheet(): LiveSearchSheet? =
        supportFragmentManager.findFragmentByTag("live_search") as? LiveSearchSheet

    // A new style drops every source and layer, so the screen is rebuilt with the saved choice.
    private fun applyMapStyle(mode: String) {
        // The preference is saved before recreate, so onMapReady loads the new style.
        mapPrefs.edit().putString("map_style", mode).apply()
        recreate()
    }

    /**
     * Bold 18 sp header text used at the top of each bottom sheet.
     */
    private fun createSheetHeader(dialog: BottomSheetDialog, title: String): View = TextView(this).apply {
        text = title
        textSize = 18f
        setTypeface(typeface, Typeface.BOLD)
        setTextColor(ContextCompat.getColor(this@ReportMapActivity, R.color.report_text))
        setPadding(0, 0, 0, (8 * resources.displayMetrics.density).toInt())
    }

    private fun updateFavoriteIcon() {
        // The button is selected while favourites-only mode is on.
        findViewById<View>(R.id.btnLiveFav).isSelected = liveLayer?.getFavoritesOnlyMode() == true
    }

    // An open info card covers the bottom of the map, so the live toggle bar and legend step aside.
    private fun updateControlVisibility() {
        val cardOpen = findViewById<View>(R.id.cameraInfoCard).isVisible || findViewById<View>(R.id.typhoonInfoCard).isVisible
        val live = activeLayer == "live"
        findViewById<View>(R.id.liveToggleBar).isVisible = live && !cardOpen
        findViewById<View>(R.id.liveLegend).isVisible = live && !cardOpen && isLegendOn("live")
    }

    private fun setRadarControlsVisible(visible: Boolean) {
        // The legend also needs its preference.
        val visibility = if (visible) View.VISIBLE else View.GONE
        findViewById<View>(R.id.timeScroll).visibility = visibility
        findViewById<View>(R.id.radarDateButton).visibility = visibility
        findViewById<View>(R.id.radarPlayBar).visibility = visibility
        findViewById<View>(R.id.btnRadarOpacity).visibility = visibility
        findViewById<View>(R.id.radarLegend).visibility =
            if (visible && isLegendOn("radar")) View.VISIBLE else View.GONE
        // Hiding radar controls hides the opacity bar at once.
        if (!visible) hideRadarOpacityBar(false)
        updateRadarControls()
    }

    private fun setTyphoonControlsVisible(visible: Boolean) {
        findViewById<View>(R.id.tyLegend).isVisible = visible
        // Hiding the legend also dismisses the compare hint.
        if (!visible) pathHintOverlay.dismiss(false)
    }

    private fun updateTyphoonLegend() {
        setTyphoonControlsVisible(activeLayer == "typhoon")
        val ctrl = typhoonLayer ?: return
        // The compare hint waits for the legend's layout (it frames the legend); a storm shown with a
        // model path already on needs no hint.
        if (activeLayer == "typhoon") findViewById<View>(R.id.tyLegend).doOnLayout {
            pathHintOverlay.maybeShow(ctrl.cyclones.size, findViewById(R.id.tyLegendLayers), TyphoonLayerController.FORMAT.modelSpecs.any { it.key != "cwa" && ctrl.isLayerEnabled(it.key) })
        }
    }

    private fun setReportControlsVisible(visible: Boolean) {
        val visibility = if (visible) View.VISIBLE else View.GONE
        findViewById<View>(R.id.fabCompose).visibility = visibility
        findViewById<View>(R.id.btnMine).visibility = visibility
        findViewById<View>(R.id.btnRefresh).visibility = visibility
    }

    // Storm data is ready: the camera moves to the storms once per visit of the typhoon layer.
    private fun onTyphoonBounds(bounds: LatLngBounds) {
        if (typhoonCameraMoved || activeLayer != "typhoon") return
        typhoonCameraMoved = true
        // Fits the storm bounds with 40 dp padding.
        map?.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, (40 * resources.displayMetrics.density).toInt()))
    }

    // A row without data, or one that can't be ticked, does nothing; a locked row opens the gate.
    private fun onTyphoonRowClick(noData: Boolean, proLocked: Boolean, disabled: Boolean, activity: ReportMapActivity, spec: TyphoonLayerController.TyphoonFormat.ModelSpec, sheet: Dialog, cb: MaterialCheckBox, view: View) {
        if (noData || disabled) return
        if (proLocked) activity.showTyphoonModelGate(spec, sheet) else toggleChecked(cb, view)
    }

    private fun onTyphoonLayerChecked(spec: TyphoonLayerController.TyphoonFormat.ModelSpec, activity: ReportMapActivity, ctrl: TyphoonLayerController, button: CompoundButton, checked: Boolean) {
        // Unchecking goes straight to the controller without gate or disclaimer.
        if (checked) selectTyphoonModel(spec, activity, ctrl) else ctrl.setModelEnabled(spec.id, false)
    }

    // Turns the convection marks off when they are on and no longer unlocked; true when it did.
    private fun disableRadarConvIfLocked(): Boolean {
        val radar = radarLayer ?: return false
        if (!radar.isConvOn || PremiumManager.isUnlocked(PremiumFeature.RADAR_CONV)) return false
        radar.setConvVisible(false)
        updateRadarControls()
        return true
    }

    private fun stopSensors() {
        sensorManager?.unregisterListener(sensorListener)
        compassCalibrator.stop()
        // Clearing the flag lets the calibration dialog show again after the next start.
        compassCalibrating = false
    }

    // Calibration level from CompassCalibrator (0 unreliable, 1 low): a poor reading while the
    // compass is on opens the calibration dialog, once per start of the sensors.
    private fun onCalibrationLevelChanged(activity: ReportMapActivity, level: Int) {
        if (!activity.compassEnabled || level !in 0..1 || activity.compassCalibrating) return
        activity.compassCalibrating = true
        activity.compassCalibrator.show(activity)
    }

    private fun onZoomFinished() {
        // The report layer loads its posts once the camera has arrived.
        if (activeLayer == "report") reloadPosts()
    }

    private fun queryPostsAt(map: MapLibreMap, point: PointF): List<MapPost> =
        map.queryRenderedFeatures(point, "post-pin", "post-label")
            .mapNotNull { it.getNumberProperty("pid")?.toLong()?.let { pid -> postsById[pid] } }
            .distinct()

    // A missing snippet becomes "" so the label filter skips it; a long one is cut with an ellipsis.
    private fun ellipsize(text: String?, max: Int): String =
        if (text == null) "" else if (text.length > max) text.take(max) + "…" else text

    // The pager shows events and signs on their own cards; cameras and service areas use the camera card.
    private fun showLiveCard() {
        val item = cameraList.getOrNull(cameraIndex) ?: return
        // Items tagged _evt or _cms get their own pages; everything else goes to showCameraInfo.
        when {
            item.optBoolean("_evt") -> showEvtCameraPage(item)
            item.optBoolean("_cms") -> showCmsInfo(item)
            else -> showCameraInfo(item)
        }
    }

    // Road segment: the road and direction, then the section and the live speed when known.
    private fun showFeatureDetails(feature: Feature) {
        val props = feature.properties() ?: return
        fun prop(key: String) = optStringFromJsonObject(props, key)
        // The section shows "start → end" when either end is known.
        val section = if (prop("start").isEmpty() && prop("end").isEmpty()) "" else prop("start") + " → " + prop("end")
        val speed = if (prop("speed").isEmpty()) "" else "車速 " + prop("speed") + " km/h"
        closeCameraInfo()
        showInfoCard(prop("road") + "\u3000" + WeatherLabels.directionLabel(prop("dir")),
            listOf(section, speed).filter { it.isNotEmpty() }.joinToString("\n"))
    }

    // Marks the selected item with the crosshair; offset shifts the icon with the zoom when given.
    private fun showFocusMarker(target: LatLng, applyIcon: (ImageView) -> Unit, offset: ((Double) -> Pair<Float, Float>)?) {
        // Crosshair mode marks the marker so exitCrosshairMode can clear it.
        crosshairMode = true
        centerLatLng = target
        centerCallback = offset
        centerPending = offset != null
        applyIcon(findViewById(R.id.centerIcon))
        crosshairSource?.setGeoJson(buildCrosshairGeoJson(target))
        findViewById<View>(R.id.crosshair).visibility = View.VISIBLE
        updateCrosshair()
    }

    private fun showSelectionMarker(target: LatLng, iconRes: Int?) =
        showFocusMarker(target, { iv -> iconRes?.let { iv.setImageResource(it) } }, null)

    // The sign's text is shown in the colour of its kind.
    private fun styleCmsDetail(tv: TextView, tt: Boolean, routine: Boolean, fee: Boolean): TextView = tv.apply {
        // The colour comes from the controller's table for the sign's kind.
        setTextColor(Color.parseColor(LiveLayerController.cmsIconColor(tt, routine, fee)))
        setTypeface(null, Typeface.BOLD)
    }
}
