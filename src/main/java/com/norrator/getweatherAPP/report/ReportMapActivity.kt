package com.norrator.getweatherAPP.report

import android.animation.ValueAnimator
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.animation.RotateAnimation
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.media3.exoplayer.ExoPlayer
import com.norrator.getweatherAPP.CompassCalibrator
import com.norrator.getweatherAPP.R
import com.google.gson.JsonParser
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.e0_2
import org.maplibre.android.maps.o_2
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.Point

class ReportMapActivity : AppCompatActivity(), LiveSearchSheet.SheetHost {

    companion object {
        private val HELP_URLS = mapOf(
            "live" to "https://help.example/traffic_help.html?os=and",
            "typhoon" to "https://help.example/typhoon_help.html?os=and",
        )

        private val LEGEND_TITLES = listOf(
            "radar" to "\u96f7\u9054\u56de\u6ce2\u5716\u4f8b",
            "lightning" to "\u9583\u96fb\u5716\u4f8b",
            "live" to "\u4ea4\u901a\u5be6\u6cc1\u5716\u4f8b",
        )

        private val LIVE_TOGGLE_LAYERS = mapOf(
            R.id.liveToggleTraffic to "traffic",
            R.id.liveToggleFwyCam to "freeway",
            R.id.liveToggleEpa to "epa_aq",
            R.id.liveToggleYt to "yt_attractions",
        )

        /**
         * A list of pairs, so iteration keeps this order.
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
            return onLocationReceived(activity, location)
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
            // Round-trips through a string so a separate JSONObject is built and the caller's
            // properties stay unchanged when the status fields are added.
            val merged = JSONObject(properties.toString())
            // Keys starting with "tpe:" never get a status lookup, so those segments show only
            // their own properties.
            val status = if (key.startsWith("tpe:")) {
                null
            } else {
                controller.findSegmentStatus(key)
            }
            if (status != null) {
                merged.put("level", status.level).put("speed", status.speed).put("time", status.time)
            }
            // Each coordinate is [longitude, latitude]. Index size / 2 picks the middle point: 5
            // points give index 2, and 4 points also give index 2. An empty coords list throws, so
            // the entry must hold at least one point.
            val midpoint = entry.coords[entry.coords.size / 2]
            // The feature's properties must be a Gson JsonObject, so the merged JSON is parsed
            // again with Gson.
            val feature = Feature.fromGeometry(
                Point.fromLngLat(midpoint[0], midpoint[1]),
                JsonParser.parseString(merged.toString()).asJsonObject,
            )
            activity.showFeatureDetails(feature)
            // LatLng takes latitude first, so the indices are swapped compared with
            // Point.fromLngLat above.
            activity.moveCenterTo(LatLng(midpoint[1], midpoint[0]), null, null, false)
        }

        @JvmStatic
        private fun onRefreshLayersClick(activity: ReportMapActivity, view: View) {
            activity.refreshLayers()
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
                    // Keeps the gap between the finger and the current translation, so the view
                    // doesn't jump to put its origin under the finger. Raw coordinates are
                    // screen-based and don't shift as the view moves.
                    downX.element = event.rawX - view.translationX
                    downY.element = event.rawY - view.translationY
                    return true
                }
                MotionEvent.ACTION_MOVE -> {
                    // The parent must be a View, or the cast throws.
                    val parent = view.parent as View
                    // Keeps the view inside its parent horizontally. With left 20, right 120 and
                    // parent width 400, the translation is clamped to -20..280.
                    view.translationX = (event.rawX - downX.element)
                        .coerceIn(-view.left.toFloat(), (parent.width - view.right).toFloat())
                    view.translationY = (event.rawY - downY.element)
                        .coerceIn(activity.measureViewOffset(view), activity.measureBottomOffset(view))
                    return true
                }
                // CANCEL is saved as well, so a drag interrupted by the system still keeps the
                // position it reached.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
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
            // Truncates toward zero: 5 dp at density 2.625 is 13.125, which becomes 13 px.
            return (dp * density).toInt()
        }

        @JvmStatic
        private fun onHideTyphoonInfoClick(activity: ReportMapActivity, view: View) {
            activity.hideTyphoonInfo()
        }

        @JvmStatic
        private fun toggleChecked(checkable: ja.b_2, view: View) {
            checkable.isChecked = !checkable.isChecked
        }
    }

    private val uiHandler = Handler(Looper.getMainLooper())
    private val dismissRunnable = Runnable { enableCrosshair(this) }

    private var hasPendingFocus = false
    private var dismissedLightningKey: String? = null
    private var bottomPadding = 0

    private var myPostsOnly = false

    private var cameraLoadCount = 0
    private var cameraPlayer: ExoPlayer? = null
    private var currentCameraId: String? = null
    private val cameraMarkers: HashMap<String, Feature> = HashMap()

    private var lastLiveFetchMillis = -1L

    private var lastRefreshMillis = 0L
    private val delayHandler = Handler(Looper.getMainLooper())
    private val delayedRefresh = Runnable { refreshMapData(this) }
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

    private var activeLayer: String? = "report"

    private var pendingFocusId = -1L

    private var lastPostIds: Set<String>? = null

    private var fadeAnimator: ValueAnimator? = null
    private var fadeStartMillis = 0L
    private var statusLabel: TextView? = null

    private var mapView: MapView? = null
    private var map: o_2? = null
    private var style: e0_2? = null
    private var postSource: GeoJsonSource? = null
    private var crosshairSource: GeoJsonSource? = null
    private var myLocationSource: GeoJsonSource? = null

    private var crosshairFocusView: View? = null

    private var convStaticSourceAdded = false

    private var centerLatLng: LatLng? = null

    private val myLocationImageId = "my_location"
    private val accentColor = Color.rgb(238, 135, 153)

    private var centerPending = false

    private var ytShortsId: String? = null

    private var animator: ValueAnimator? = null

    private val crosshairSourceId = "crosshair-src"

    private var radarLayer: RadarLayerController? = null
    private var lightningLayer: LightningLayerController? = null

    private val handler = Handler(Looper.getMainLooper())
    private val defaultCenter = LatLng(23.9, 121.0)

    private var reverseGeocoder: ReverseGeocoder? = null

    private val locationClient: LocationTracker by lazy { createLocationClient(this) }
    private var locationListener: ((Any?) -> Unit)? = null
    private var mapClickListener: ((Any?) -> Unit)? = null
    private var mapLongClickListener: ((Any?) -> Unit)? = null
    private var compassIndicator: CompassIndicator? = null

    private val bottomViewIds = intArrayOf(R.id.fabCompose, R.id.previewCard, R.id.timeScroll, R.id.radarDateButton, R.id.radarPlayBar, R.id.radarHint, R.id.radarConvToggle, R.id.lightningBanner, R.id.compassIndicator, R.id.typhoonInfoCard, R.id.typhoonToggleBar, R.id.typhoonEmptyLabel, R.id.liveToggleBar, R.id.liveLayersBtn, R.id.cameraInfoCard)

    /**
     * Every id here also appears in bottomViewIds.
     */
    private val excludedViewIds = intArrayOf(R.id.timeScroll, R.id.radarDateButton, R.id.radarPlayBar, R.id.radarHint, R.id.radarConvToggle, R.id.lightningBanner, R.id.compassIndicator, R.id.typhoonToggleBar, R.id.typhoonEmptyLabel, R.id.liveToggleBar, R.id.liveLayersBtn)

    private val layerKeys: Set<String> = setOf("radar", "typhoon", "lightning", "live")

    private var typhoonLayer: TyphoonLayerController? = null

    private var liveLayer: LiveLayerController? = null

    private var livePair: Pair<*, *>? = null

    private val forecastChips = HashMap<String, View>()

    private var lastFetchCenter: LatLng? = null

    private val composeLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            handleComposeResult(this, result)
        }
    private val postSourceId = "posts"

    private val postImageId = "post-bubble"

    private val compassCalibrator = CompassCalibrator { value -> onFrameIndexChanged(this, value) }
    /**
     * A 3x3 rotation matrix needs 9 elements.
     */
    private val rotationMatrix = FloatArray(9)

    private val myLocationSourceId = "my-location-src"

    /**
     * getOrientation writes azimuth, pitch and roll, so it needs 3 elements.
     */
    private val orientationAngles = FloatArray(3)

    /**
     * Start value for "no heading yet". Azimuth always falls in [0, 360), so the first reading
     * differs by far more than one degree and is always accepted.
     */
    private var bearing = -999f

    // Updates the compass heading at most every 100 ms and only when it turned by at least one degree.
    private val sensorListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            val nowMillis = System.currentTimeMillis()
            if (nowMillis - getRequestId(this@ReportMapActivity) < 100) {
                return
            }
            // getOrientation puts the azimuth in radians, in -π..π, at index 0, so the raw value
            // after conversion is -180..180 degrees.
            SensorManager.getRotationMatrixFromVector(getProjectionMatrix(this@ReportMapActivity), event.values)
            SensorManager.getOrientation(getProjectionMatrix(this@ReportMapActivity), getViewMatrix(this@ReportMapActivity))
            val rawAzimuth = Math.toDegrees(getViewMatrix(this@ReportMapActivity)[0].toDouble()).toFloat()
            val center = getCenterLatLng(this@ReportMapActivity)
            // Adding the declination turns the magnetic heading into a true heading at the map
            // center, taken at sea level. Without a center, the magnetic heading is used as it is.
            val trueAzimuth = if (center != null) rawAzimuth + GeomagneticField(center.latitude.toFloat(), center.longitude.toFloat(), 0f, nowMillis).declination else rawAzimuth
            // In Kotlin, % keeps the sign of the dividend, so 360 is added before the second %.
            // For example, -30 becomes 330, and 370 becomes 10.
            val azimuth = ((trueAzimuth % 360 + 360) % 360)
            // Compared with the last accepted heading, not the last reading, so slow turns add up
            // until they pass one degree.
            val shouldBreak = Math.abs(azimuth - getBearing(this@ReportMapActivity)) < 1.0f
            if (shouldBreak) return
            setBearing(this@ReportMapActivity, azimuth)
            // The time is recorded only when a heading is accepted, so rejected small turns don't
            // restart the 100 ms window.
            setLastUpdateMillis(this@ReportMapActivity, nowMillis)
            onZoomChanged(this@ReportMapActivity, azimuth)
        }
        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) = Unit
    }

    /**
     * LatLngBounds.from takes north, east, south, west, in that order.
     */
    private val taiwanBounds = LatLngBounds.from(26.4, 122.2, 21.7, 119.3)

    private var riskPopup: TyphoonRiskPopup? = null

    private val stopTrackingAction: () -> Unit = { stopTracking(this) }
    private val premiumFeatureHandler: (PremiumFeature) -> Unit = { feature -> handlePremiumFeature(this, feature) }

    private val pathHintOverlay: PathHintOverlay by lazy { createBottomSheet(this) }

    private val convShowcase = PremiumShowcase(
        "\u5c0d\u6d41\u80de\u6a19\u8a18",
        "\u6c23\u8c61\u7f72 QPESUMS \u6f14\u7b97\u6cd5\u5f9e\u96f7\u9054\u56de\u6ce2\u4e2d\u8fa8\u8b58\u51fa\u7684\u5f37\u5c0d\u6d41\u80de\uff0c\u4ee5\u6d0b\u7d05\u8272\u584a\u6a19\u5728\u56de\u6ce2\u5716\u4e0a\u4e26\u9583\u720d\u3002\u4e00\u773c\u5c31\u77e5\u9053\u54ea\u88e1\u6b63\u5728\u4e0b\u5927\u96f7\u96e8\uff0c\u4e0d\u7528\u5f9e\u4e00\u7247\u7d05\u9ec3\u7da0\u88e1\u731c\u3002",
        listOf(
            "\u8cc7\u6599\u4f86\u6e90\u6c23\u8c61\u7f72\u5b98\u65b9\u6f14\u7b97\u6cd5\u5224\u5b9a",
            "\u62d6\u52d5\u6642\u9593\u5217\u53ef\u56de\u770b\u5404\u6642\u6bb5\u7684\u5c0d\u6d41\u80de\u4f4d\u7f6e\u8207\u8b8a\u5316",
            "\u5c0d\u6d41\u80de\u6d88\u6563\u5373\u6d88\u5931\uff0c\u4e0d\u6703\u6b98\u7559\u8aa4\u5224",
        ),
        R.drawable.premium_radar_conv,
    )

    private val typhoonModelsShowcase = PremiumShowcase(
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
    private var cameraList = emptyList<Feature>()
    private var searchSource = "map"

    private val handlerThread = object : Runnable {
        override fun run() {
            getAnchorState(this@ReportMapActivity)
        }
    }

    private val lastPostTimeIds: HashMap<String, String> = HashMap()

    private fun refreshPostsIfStale() {
        val nowMillis = System.currentTimeMillis()
        val lastMillis = lastRefreshMillis
        // A value of 0 means nothing has loaded yet, so the first call always reloads. After that,
        // reloads within 30 s are refused and a notice is shown instead.
        if (lastMillis > 0L && nowMillis - lastMillis < 30000L) {
            Toast.makeText(this, R.string.report_data_fresh, Toast.LENGTH_SHORT).show()
            return
        }
        reloadPosts()
    }

    private fun isTouchInside(event: MotionEvent, view: View): Boolean {
        val location = IntArray(2)
        // Uses screen coordinates to match rawX/rawY, so the result doesn't depend on which parent
        // holds the view. Both edges count as inside.
        view.getLocationOnScreen(location)
        return event.rawX >= location[0] && event.rawX <= location[0] + view.width &&
            event.rawY >= location[1] && event.rawY <= location[1] + view.height
    }

    // Builds the multi-line text of a traffic event from its named fields.
    private fun buildEventDescription(field: (String) -> String): String {
        val builder = StringBuilder()
        // field returns an empty string when a value is absent, and every piece below is skipped
        // when its field is empty.
        field("desc").takeIf { it.isNotEmpty() }?.let { builder.append(it) }
        val parts = ArrayList<String>()
        field("road").takeIf { it.isNotEmpty() }?.let { road ->
            parts.add((road + "\u3000" + field("dir")).trim())
        }
        // The section is shown when either end is known, so one side of it may be blank.
        if (field("secStart").isNotEmpty() || field("secEnd").isNotEmpty()) {
            parts.add(field("secStart") + " \u2192 " + field("secEnd"))
        }
        field("startKm").takeIf { it.isNotEmpty() }?.let { startKm ->
            val endKm = field("endKm")
            // A km range collapses to a single value when the end is missing or equal to the
            // start.
            parts.add(if (endKm.isNotEmpty() && endKm != startKm) startKm + "\uff5e" + endKm else startKm)
        }
        if (parts.isNotEmpty()) {
            builder.append("\n")
            builder.append(parts.joinToString("\u3000"))
        }
        field("impact").takeIf { it.isNotEmpty() && it != "\u7121\u5f71\u97ff" }?.let { impact ->
            builder.append("\n\u5f71\u97ff\uff1a" + impact)
        }
        // The length check guards substring(5, 16), which keeps characters 5 through 15. A 'T' in
        // that part becomes a space.
        field("effective").takeIf { it.length >= 16 }?.let { effective ->
            builder.append("\n\u767c\u751f " + effective.substring(5, 16).replace('T', ' '))
        }
        // Drops the leading newline that the other parts add when there is no description.
        return builder.toString().trimStart('\n')
    }

    // Centers the chip of the current frame in the time strip.
    private fun scrollToCurrentChip() {
        // The chips are rebuilt first so forecastChips holds the key looked up below.
        updateForecastChips()
        val source = currentLayerController() ?: return
        // All instant frames share one chip, stored under "instant".
        val key = if (source.isInstant) "instant" else source.frameKey
        val scrollView = findViewById<HorizontalScrollView>(R.id.timeScroll)
        val chip = forecastChips[key]
        // A width of 0 means the chip hasn't been laid out yet, so its position isn't known and
        // scrolling is skipped.
        if (chip != null && chip.width != 0) {
            // Centers the chip. With left 600, strip width 400 and chip width 100, x is 600 - 150
            // = 450.
            val x = chip.left - (scrollView.width - chip.width) / 2
            // During playback the strip jumps straight to the chip; otherwise it scrolls smoothly.
            if (radarLayer?.playState == RadarLayerController.PlayState.PLAYING) {
                scrollView.scrollTo(x, 0)
            } else {
                scrollView.smoothScrollTo(x, 0)
            }
        }
        updateRadarControls()
    }

    private fun setupEdgeToEdge() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Colour 0 is fully transparent, so the map draws behind both system bars. The insets
        // listener below supplies the padding instead.
        window.statusBarColor = 0
        window.navigationBarColor = 0
        WindowCompat.getInsetsController(window, window.decorView).d(!isDarkMode())
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.mapScreenRoot)) { view, insets ->
            applyWindowInsets(this, view, insets)
        }
    }

    private fun toEnsembleKey(model: String): String {
        // Maps the ensemble model names to their camel-case keys. Any other model name passes
        // through unchanged.
        return when (model) {
            "ecens" -> "ecEns"
            "fnv3ens" -> "fnv3Ens"
            "aifsens" -> "aifsEns"
            else -> model
        }
    }
}
