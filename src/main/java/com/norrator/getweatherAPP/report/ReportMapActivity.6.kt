package com.norrator.getweatherAPP.report

import android.content.pm.PackageManager
import android.graphics.Typeface
import android.location.Location
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.norrator.getweatherAPP.R
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.style.sources.GeoJsonSource

class ReportMapActivity : AppCompatActivity(), LiveSearchSheet.SheetHost {

    private var currentLayer = "report"   // 目前圖層：預設回報
    private var cameraTarget: LatLng? = null
    private var cameraList: List<JSONObject> = emptyList()
    private var cameraIndex = 0

    private var currentCameraId: String? = null
    private var cameraLoadCount = 0      // 流水號：每次切換資訊卡會+1
    private var cameraInfoController: MjpegFrameLoader? = null
    private val defaultCenter = LatLng()
    private var radarLayer: RadarLayerController? = null
    private var typhoonLayer: TyphoonLayerController? = null
    private var adController: AdBannerController? = null
    private var map: MapLibreMap? = null
    private var postsSource: GeoJsonSource? = null
    private var lastNetErrorToastMillis = 0L

    companion object

    private fun reloadPosts() {
        if (map == null) {
            return
        }
        animateControlsVisible(true)
        lifecycleScope.launch {
            try {
                // After 10 seconds the timeout exception falls into the catch below, which shows
                // the plain toast.
                val mapData = withTimeout(10000L) { ReportApi.fetchMapData() }
                // On null data the posts already on the map are kept and only the throttled error
                // shows.
                if (mapData == null) {
                    showNetworkErrorThrottled()
                    return@launch
                }
                val memberId = MemberAuthManager.currentMemberId(this@ReportMapActivity)
                // 私人回報只顯示給發文的會員本人
                val posts = mapData.posts.filter { !it.isPrivate || (it.ownerId != null && it.ownerId == memberId) }
                mapData.config?.let { ReportConfig.update(this@ReportMapActivity, it) }
                setMapNotice(mapData.notice)
                ReportStats.update(mapData.stats)
                val notice = currentMapNotice()
                // The notice banner is passed only on the report layer; other layers get null.
                NoticeBanner.show(this@ReportMapActivity, if (currentLayer == "report") notice else null, "map")
                Log.d("ReportMap", "reloadPosts -> ${posts.size} 筆")
                // Cleared before refilling so posts missing from this response drop out of the
                // lookup.
                postsById.clear()
                for (post in posts) {
                    postsById[post.id] = post
                }
                postsSource?.setGeoJson(formatItems(posts))
                setLastRefreshMillis(System.currentTimeMillis())
                updatePostLayers()
                refreshState()
            } catch (e: Exception) {
                Log.w("ReportMap", "reloadPosts 失敗", e)
                Toast.makeText(this@ReportMapActivity, R.string.report_net_error, Toast.LENGTH_SHORT).show()
            } finally {
                // Runs on every path, including the early return on null data, so the loading
                // controls are always released.
                animateControlsVisible(false)
            }
        }
    }

    private fun showCameraGroup(cameras: List<JSONObject>) {
        cameraList = cameras
        cameraIndex = 0
        val first = cameras.firstOrNull()
        if (first != null) {
            // Only the first camera is tracked, along with the group size.
            trackItemOpen(ToggleKindMapper.cameraKind(first), first, cameras.size)
        }
        findViewById<View>(R.id.cameraPager).visibility = if (cameras.size > 1) View.VISIBLE else View.GONE
        // Prev/next listeners are bound only when there is more than one camera to page through.
        if (cameras.size > 1) {
            findViewById<View>(R.id.cameraPrev).setOnClickListener {
                showCameraAt(cameraIndex - 1)
                showLiveCard()
            }
            findViewById<View>(R.id.cameraNext).setOnClickListener {
                showCameraAt(cameraIndex + 1)
                showLiveCard()
            }
        }
        showCameraAt(0)
    }

    // 網路錯誤提示，5 秒內只顯示一次
    private fun showNetworkErrorThrottled() {
        val now = System.currentTimeMillis()
        if (now - lastNetErrorToastMillis < 5000L) {
            return
        }
        // Updated only when a toast is actually shown, so the 5 s window starts from the last
        // visible toast.
        lastNetErrorToastMillis = now
        Toast.makeText(this, R.string.report_net_error, Toast.LENGTH_SHORT).show()
    }

    private fun scaled(scale: Float, value: Float): Float = value * scale

    private fun makeLayerChip(text: String, padH: Int, padV: Int, marginEnd: Int, onClick: () -> Unit): TextView {
        val chip = TextView(this)
        chip.text = text
        // -1 as an ARGB int is opaque white.
        chip.setTextColor(-1)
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
        if (controller == null || !controller.isLayerAvailable(key)) {
            return
        }
        val enabled = controller.isLayerEnabled(key)
        controller.setLayerEnabled(key, !enabled)
        // The range notice shows only when radar is being switched on, not off.
        if (!enabled && key == "radar") {
            Snackbar.make(findViewById<View>(android.R.id.content), "雷達回波 僅台灣本島及周邊範圍", 3000)
                .setAnchorView(R.id.typhoonToggleBar)
                .show()
        }
        updateLayerChips2()
    }

    private fun requestLocationThenLoad(reload: Boolean = false) {
        fun proceed(target: LatLng) {
            // A reload ignores the target and never moves the camera; only the first load zooms to
            // 7.5.
            if (reload) {
                reloadPosts()
                return
            }
            moveCameraTo(target, 7.5)
        }

        if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
            getLocationClient().lastLocation
                .addOnSuccessListener { location: Location? ->
                    if (location != null) {
                        val here = LatLng(location.latitude, location.longitude)
                        cameraTarget = here
                        updateCrosshairSource(here)
                        // cameraTarget keeps the last known position for later use, while a null
                        // location falls back to the default center.
                        proceed(cameraTarget!!)
                    } else {
                        proceed(defaultCenter)
                    }
                }
                .addOnFailureListener { proceed(defaultCenter) }
            return
        }
        ActivityCompat.requestPermissions(this, arrayOf("android.permission.ACCESS_FINE_LOCATION"), 3001)
        // Does not wait for the permission answer; the map proceeds at once from the default
        // center.
        proceed(defaultCenter)
    }

    private fun showRadarOpacityBar() {
        val bar = findViewById<View>(R.id.radarOpacityBar)
        val anchor = findViewById<View>(R.id.btnRadarOpacity)
        bar.alpha = 0f
        bar.visibility = View.VISIBLE
        // 等版面量好後，把透明度調整列對齊按鈕中心再淡入
        bar.post {
            val anchorPos = IntArray(2)
            anchor.getLocationInWindow(anchorPos)
            val parentPos = IntArray(2)
            (bar.parent as View).getLocationInWindow(parentPos)
            // Places the bar's center on the anchor's center in parent coordinates. With anchor y
            // 500, parent y 100, anchor height 40 and bar height 200, this gives 400 + 20 - 100 =
            // 320.
            bar.y = anchorPos[1] - parentPos[1] + anchor.height / 2f - bar.height / 2f
            bar.animate().alpha(1f).setDuration(200L).start()
        }
        scheduleHide()
    }

    private fun showCycloneChips(cyclones: List<Pair<String, String>>, controller: TyphoonLayerController) {
        val group = findViewById<LinearLayout>(R.id.tyCycloneChips)
        // Cleared first so repeated calls don't stack duplicate chips.
        group.removeAllViews()
        val density = resources.displayMetrics.density
        // With density 2.0, dp(10) gives 20 px, truncated toward zero.
        fun dp(value: Int) = (value * density).toInt()
        for ((id, label) in cyclones) {
            val selected = controller.isCycloneSelected(id)
            val chip = TextView(this)
            chip.text = label
            chip.setTextColor(-1)
            chip.textSize = 13f
            // Unselected cyclones are dimmed to 45% opacity.
            chip.alpha = if (selected) 1f else 0.45f
            chip.setTypeface(chip.typeface, Typeface.BOLD)
            chip.setPadding(dp(10), dp(6), dp(10), dp(6))
            chip.setBackgroundResource(if (selected) R.drawable.bg_sub_chip_selected else R.drawable.bg_layer_chip)
            val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            params.marginEnd = dp(6)
            chip.layoutParams = params
            chip.setOnClickListener {
                controller.toggleCyclone(id)
                // Read after the toggle, so "on" logs the new state.
                EventLogger.log(this, "typhoon_cyclone_select", mapOf("cyclone" to id, "on" to controller.isCycloneSelected(id)))
            }
            group.addView(chip)
        }
    }

    private fun onLiveLoadingChanged(loading: Boolean) {
        // Live callbacks are ignored unless the live layer is current.
        if (currentLayer == "live") {
            animateControlsVisible(loading)
        }
    }

    private fun onPremiumFeatureUnlocked(feature: PremiumFeature) {
        updateTyphoonVisibility()
    }

    private fun onLiveLoadFailed() {
        if (currentLayer == "live") {
            showNetworkErrorThrottled()
        }
    }

    private fun showCameraAt(index: Int) {
        if (cameraList.isEmpty()) {
            return
        }
        // Wraps in both directions because Kotlin's % keeps the dividend's sign. With 3 cameras,
        // index -1 gives (-1 % 3 + 3) % 3 = 2 and index 3 gives 0.
        cameraIndex = (index % cameraList.size + cameraList.size) % cameraList.size
        findViewById<TextView>(R.id.cameraPagerText).text = "${cameraIndex + 1}/${cameraList.size}"
        showCameraInfo(cameraList[cameraIndex])
    }

    private fun showRadarPlaybackDialog(anchor: View) {
        val hours = RadarLayerController.playbackHourOptions()
        AlertDialog.Builder(this)
            .setTitle("播放雷達回波")
            .setItems(hours.map { "最近 $it 小時" }.toTypedArray()) { _, which ->
                val radar = radarLayer
                // With no radar controller nothing happens. A false return from startPlayback is
                // reported as low memory.
                if (radar != null && !radar.startPlayback(hours[which])) {
                    Toast.makeText(this, "記憶體不足，無法播放動畫", Toast.LENGTH_SHORT).show()
                }
            }
            .show()
    }

    private fun pauseAdBanner() {
        adController?.pauseAd()
    }

    private fun onLiveTimestamp(s: String, s1: String) {
        updateLiveTimestamp(s, s1)
    }

    private fun showCmsInfo(cms: JSONObject) {
        hideTyphoonInfo()
        cameraInfoController?.cancelCurrent()
        currentCameraId = null
        // A sign has no camera, so any frame load is cancelled, the camera id is cleared and the
        // serial advances before the card is filled.
        cameraLoadCount += 1

        val tt = cms.optBoolean("tt")
        val routine = cms.optBoolean("routine")
        val fee = cms.optBoolean("fee")
        findViewById<TextView>(R.id.cameraInfoTitle).text = "電子告示－" + LiveLayerController.labelFor(tt, routine, fee)

        setupShareButton(cms)

        // Empty fields are dropped so no doubled full-width separators appear.
        val desc = listOf(
            cms.optString("road"),
            WeatherLabels.directionLabel(cms.optString("dir")),
            cms.optString("km"),
            cms.optString("loc"),
        ).filter { it.isNotEmpty() }.joinToString("　")
        findViewById<TextView>(R.id.cameraInfoDesc).text = desc

        val stream = findViewById<WebView>(R.id.cameraInfoWeb)
        // Loading a blank page drops the previous stream's content before the view is hidden.
        stream.loadUrl("about:blank")
        stream.visibility = View.GONE
        findViewById<View>(R.id.cameraInfoStream).visibility = View.GONE
        findViewById<View>(R.id.cameraOpenExternal).visibility = View.GONE

        val meta = styleLegendText(findViewById(R.id.cameraInfoMeta), tt, routine, fee)
        meta.text = cms.optString("text")
        meta.visibility = View.VISIBLE
        findViewById<View>(R.id.cameraInfoCard).visibility = View.VISIBLE
        updateControlVisibility()

        val lat = cms.optDouble("lat")
        val lng = cms.optDouble("lon")
        // optDouble returns NaN for a missing or non-numeric value, so a marker is added only when
        // both coordinates are present.
        if (!lat.isNaN() && !lng.isNaN()) {
            val target = LatLng(lat, lng)
            val isFav = FavoritesStore.isFavorite(this, cms.optString("id"))
            addCameraMarker(target, getCmsMarkerIcon(tt, routine, fee, isFav))
        }
    }
}
