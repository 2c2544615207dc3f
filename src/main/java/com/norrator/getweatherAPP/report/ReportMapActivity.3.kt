package com.norrator.getweatherAPP.report

import android.animation.ValueAnimator
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.core.content.ContextCompat
import androidx.media3.exoplayer.ExoPlayer
import com.norrator.getweatherAPP.R
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource

class ReportMapActivity : AppCompatActivity(), LiveSearchSheet.SheetHost {
    /**
     * The result is truncated, not rounded. At density 2.625, 12dp gives 31.5, which becomes 31
     * px.
     */
    private fun scaleDp(density: Float, value: Int): Int = (value * density).toInt()

    private fun toVisibility(v: Boolean): Int = if (v) View.VISIBLE else View.GONE

    companion object {
        private const val MODE_SYSTEM = "system"

        // 可勾選顯示的圖例
        private val legendItems = listOf(
            "radar" to "雷達回波圖例",
            "lightning" to "閃電圖例",
            "live" to "交通實況圖例"
        )
    }

    private var map: MapLibreMap? = null
    private var player: ExoPlayer? = null
    private var radarLayer: RadarLayerController? = null
    private var lightningLayer: LightningLayerController? = null
    private var liveLayer: LiveLayerController? = null

    private var postSource: GeoJsonSource? = null
    private var crosshairSource: GeoJsonSource? = null
    private var myLocationSource: GeoJsonSource? = null

    private var lastUpdateAt = 0L
    private var cameraTarget: LatLng? = null
    private var activeLayer: String? = null

    private var crosshairMode = false
    private var crosshairCallback: ((LatLng) -> Unit)? = null
    private var crosshairTarget: LatLng? = null

    private var cameraStream: CameraStream? = null
    private var cameraId: String? = null
    private var cameraRequestSeq = 0
    private var cameraItems: List<Any> = emptyList()

    private var lightningLatLng: LatLng? = null
    private var dismissedLightningKey: String? = null

    private val defaultCenter: LatLng
    private val postSourceId: String
    private val postLabelImageId: String
    private val crosshairSourceId: String
    private val myLocationSourceId: String
    private val myLocationImageId: String
    private val myLocationColor: Int

    private val uiHandler = Handler(Looper.getMainLooper())

    /**
     * This hides the bar at once, without the fade used by hideRadarOpacityBar.
     */
    private val dismissRunnable = Runnable {
        findViewById<View>(R.id.radarOpacityBar)?.let { hideView(it) }
    }

    private fun hideView(view: View) {
        view.visibility = View.GONE
    }

    private fun updateLiveLegends() {
        val live = liveLayer ?: return
        // Each legend shows only while its matching live sub-layer is on.
        findViewById<View>(R.id.liveTrafficLegend)?.visibility = toVisibility(live.isTrafficVisible)
        findViewById<View>(R.id.liveEventLegend)?.visibility = toVisibility(live.isLayerOn("evt"))
    }

    // 時間字串取「MM/dd HH:mm」，過短則顯示破折號
    private fun updateLiveTimestamp(layerKey: String, lastUpdate: String?) {
        // Updates for the live layer are ignored while another layer is active.
        if (activeLayer != "live") return
        // The length check keeps every substring in range, since the last one reads up to index
        // 16. For a value laid out as year-month-day, a separator, then hours and minutes,
        // characters 5–7 are the month, 8–10 the day and 11–16 the time, giving "MM/dd HH:mm".
        val time = if (lastUpdate != null && lastUpdate.length >= 16) {
            "${lastUpdate.substring(5, 7)}/${lastUpdate.substring(8, 10)} ${lastUpdate.substring(11, 16)}"
        } else {
            "—"
        }
        val view = findViewById<TextView>(R.id.liveFwyTime)
        view.text = "路況更新 $time"
    }

    private fun selectRadarMode(mode: String, activity: ReportMapActivity, view: View) {
        // Re-applying the style only when it differs avoids reloading the map for the option
        // already in use.
        if (mode != activity.currentMapStyle()) {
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
        view.setPadding(0, scaleDp(density, 12), 0, scaleDp(density, 4))
        return view
    }

    private fun showMapSettings() {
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
                // Each option is checked from the current style, so the sheet opens showing the
                // active choice.
                isChecked = (key == currentMapStyle())
                setOnClickListener {
                    selectRadarMode(key, this@ReportMapActivity, it)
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
            val cb = ja.b_2(this).apply {
                isChecked = isLegendEnabled(key)
            }
            row.addView(cb)
            val labelView = TextView(this).apply {
                text = label
                textSize = 15f
                setTextColor(textColor)
            }
            row.addView(labelView)
            row.setOnClickListener {
                toggleLegendCheckBox(cb, it)
            }
            cb.setOnCheckedChangeListener { v, checked ->
                onLegendCheckedChanged(this, key, v, checked)
            }
            content.addView(row)
        }

        dialog.setContentView(content)
        dialog.show()
    }

    private fun runOnRadarFramesUpdated(activity: ReportMapActivity) {
        activity.onRadarFramesUpdated()
    }

    private fun runRefreshLiveLayer(activity: ReportMapActivity, z: Boolean) {
        activity.refreshLiveLayer()
    }

    private fun runShowRadarFrameLabel(activity: ReportMapActivity, label: String) {
        activity.showRadarFrameLabel(label)
    }

    private fun runOnRadarStateChanged(activity: ReportMapActivity, isChecked: Boolean) {
        // Radar state changes are ignored while another layer is active.
        if (activity.activeLayer != "radar") return
        activity.onRadarStateChanged(isChecked)
    }

    private fun radarOpacityListener(view: TextView): SeekBar.OnSeekBarChangeListener {
        return object : SeekBar.OnSeekBarChangeListener {
            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                // Cancel the pending auto-hide so the bar stays open while it is being dragged.
                uiHandler.removeCallbacks(dismissRunnable)
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                // Once the finger lifts, the bar hides itself after half a second unless another
                // drag starts.
                uiHandler.postDelayed(dismissRunnable, 500L)
            }

            override fun onProgressChanged(seekBar: SeekBar?, i: Int, z: Boolean) {
                // Progress is offset by 20, so progress 0 is stored as 20% and progress 50 as 70%.
                val pct = 20 + i
                view.text = "${pct}%"
                prefs().edit().putInt("radar_opacity_pct", pct).apply()
            }
        }
    }

    private fun setupRadarOpacityControls() {
        val radarOpacityBar = findViewById<View>(R.id.radarOpacityBar)
        val seekBar = findViewById<SeekBar>(R.id.seekRadarOpacity)
        val pctLabel = findViewById<TextView>(R.id.tvRadarOpacityPct)
        val pct = getRadarOpacityPct()
        // This is the inverse of the offset in the listener, so the default of 70% puts the thumb
        // at progress 50.
        seekBar.progress = pct - 20
        pctLabel.text = "${pct}%"

        seekBar.setOnSeekBarChangeListener(radarOpacityListener(pctLabel))

        findViewById<View>(R.id.btnRadarOpacity).setOnClickListener {
            toggleRadarOpacityBar(radarOpacityBar, this, it)
        }
    }

    private fun hideRadarOpacityBar(animate: Boolean) {
        val bar = findViewById<View>(R.id.radarOpacityBar)
        // Drop any pending auto-hide first so it cannot run after this explicit hide.
        uiHandler.removeCallbacks(dismissRunnable)
        if (bar.visibility != View.VISIBLE) return
        if (animate) {
            // The fade leaves alpha at 0, so whatever shows the bar again has to restore alpha.
            bar.animate().alpha(0f).setDuration(200L).withEndAction { hideView(bar) }.start()
            return
        }
        // Stop a running fade before switching straight to GONE.
        bar.animate().cancel()
        bar.visibility = View.GONE
    }

    private fun getRadarOpacityPct(): Int {
        // Used when no opacity has been saved yet.
        return prefs().getInt("radar_opacity_pct", 70)
    }

    private var dataLoaded = false
    private var radarToggleAnimator: ValueAnimator? = null

    private fun runOnRadarReady(activity: ReportMapActivity) {
        activity.onRadarReady()
    }

    private fun onActivityResultOk(activity: ReportMapActivity, r: f.a_2) {
        if (r.b() == RESULT_OK) {
            activity.reloadAfterResult()
        }
    }

    private fun closeCameraInfo() {
        cameraStream?.stop()
        cameraId = null
        // Bumping the sequence means any camera request started before closing carries an older
        // number than the current one.
        cameraRequestSeq++
        exitCrosshairMode()
        val card = findViewById<View>(R.id.cameraInfoCard)
        // The stream stop, id reset and crosshair exit always run. The web page reset and the item
        // clearing only run when the card was visible.
        if (card.visibility != View.VISIBLE) return
        // Loading a blank page stops whatever the camera page was still showing or playing.
        findViewById<WebView>(R.id.cameraInfoWeb).loadUrl("about:blank")
        card.visibility = View.GONE
        cameraItems = emptyList()
        renderCameraItems()
    }

    private fun exitCrosshairMode() {
        // An early return makes repeated calls harmless when crosshair mode is already off.
        if (!crosshairMode) return
        crosshairMode = false
        crosshairCallback = null
        crosshairTarget = null
        findViewById<View>(R.id.crosshair).visibility = View.GONE
        // Writing an empty FeatureCollection clears the crosshair lines from the map.
        crosshairSource?.a("{\"type\":\"FeatureCollection\",\"features\":[]}")
        findViewById<View>(R.id.centerIcon).visibility = View.VISIBLE
    }

    private fun setupPostLayers(style: Style) {
        // Pin images get a "_p" suffix so they cannot overwrite the plain icon with the same name.
        for ((name, res) in PostIcons.icons) {
            style.a(name, bitmapFromDrawable(res))
        }
        for ((name, res) in PostIcons.pinIcons) {
            style.a(name + "_p", bitmapFromDrawable(res))
        }
        val labelImage = createLabelImage()
        style.b(postLabelImageId, labelImage.bitmap, labelImage.stretchX, labelImage.stretchY, labelImage.content)
        val source = GeoJsonSource(postSourceId)
        postSource = source
        style.h(source)

        // 回報點文字標籤：只顯示有 snippet 的點
        val labelLayer = SymbolLayer("post-label", postSourceId)
        labelLayer.f(3.0f)
        labelLayer.h(lj.a_2.w(lj.a_2.h("snippet"), lj.a_2.r("")))
        labelLayer.setProperties(
            PropertyFactory.r(postLabelImageId),
            PropertyFactory.y("both"),
            PropertyFactory.m(false),
            PropertyFactory.q(false),
            PropertyFactory.S(lj.a_2.h("snippet")),
            PropertyFactory.d0(15.0f),
            PropertyFactory.Q(-1),
            PropertyFactory.T(arrayOf("Noto Sans Regular")),
            PropertyFactory.Y(30.0f),
            PropertyFactory.P("bottom"),
            PropertyFactory.a0(arrayOf(0.0f, -3.0f)),
            PropertyFactory.O(false),
            PropertyFactory.b0(false)
        )
        style.e(labelLayer)

        val pinLayer: Layer = SymbolLayer("post-pin", postSourceId)
        pinLayer.setProperties(
            PropertyFactory.s(lj.a_2.h("wx")),
            PropertyFactory.x(
                lj.a_2.l(
                    lj.a_2.o(), lj.a_2.I(), lj.a_2.C(4.0, 0.45f),
                    lj.a_2.C(7.5, 0.75f), lj.a_2.C(13.0, 1.0f)
                )
            ),
            PropertyFactory.m(false),
            PropertyFactory.q(false),
            PropertyFactory.M(lj.a_2.h("sk"))
        )
        style.e(pinLayer)

        val crosshair = GeoJsonSource(crosshairSourceId)
        crosshairSource = crosshair
        style.h(crosshair)
        // This refers to "post-label", so the label layer has to be added before this call.
        style.g(
            LineLayer("crosshair-line", crosshairSourceId)
                .withProperties(PropertyFactory.B("#E53935"), PropertyFactory.H(1.5f)),
            "post-label"
        )
        setupMyLocationLayer(style)
    }

    private fun setupMyLocationLayer(style: Style) {
        style.c(myLocationImageId, bitmapFromDrawable(R.drawable.ic_scope), true)
        val source = GeoJsonSource(myLocationSourceId)
        myLocationSource = source
        style.h(source)
        val layer = SymbolLayer("my-location", myLocationSourceId)
        style.e(
            layer.withProperties(
                PropertyFactory.r(myLocationImageId),
                PropertyFactory.o(myLocationColor),
                PropertyFactory.m(true),
                PropertyFactory.q(true),
                PropertyFactory.x(
                    lj.a_2.l(lj.a_2.f(2.0f), lj.a_2.I(), lj.a_2.C(6.5, 0.3f), lj.a_2.C(7.5, 0.6f))
                )
            )
        )
        addOverlayLayers(style)
        // Push the known position only after the source exists, so the marker appears straight
        // away.
        updateMyLocation(cameraTarget)
    }

    private fun updateMyLocation(lng: LatLng?) {
        // The lightning banner depends on the current position, so it is re-evaluated whenever the
        // location is pushed.
        if (activeLayer == "lightning") {
            showLightningBanner()
        }
        val json = if (lng == null) {
            "{\"type\":\"FeatureCollection\",\"features\":[]}"
        } else {
            "{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[${lng.b()},${lng.a()}]}}"
        }
        myLocationSource?.a(json)
    }

    private fun appendColorDot(builder: SpannableStringBuilder, color: String) {
        val start = builder.length
        builder.append("●")
        // SPAN_EXCLUSIVE_EXCLUSIVE limits the colour to the dot, so text appended later keeps its
        // own colour.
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
        val loc = cameraTarget ?: map?.cameraPosition?.target
        val res = loc?.let {
            // Any failure while summarizing is treated like having no result, which hides the
            // banner.
            runCatching {
                LightningNearby.summarize(
                    lyr.items2, it.a(), it.b(),
                    cameraTarget == null
                )
            }.getOrNull()
        }
        if (res == null) {
            banner.visibility = View.GONE
            lightningLatLng = null
            return
        }
        // The banner comes back only when the title or info text changes. A new strike that
        // produces the same text stays hidden.
        val key = res.title + "|" + res.info
        if (key == dismissedLightningKey) {
            banner.visibility = View.GONE // 已手動關閉 → 訊息未更新就不再跳
            return
        }
        // This is set only when the banner is shown. It is cleared when there is no result, but it
        // keeps its old value when the layer is inactive or the message was dismissed.
        lightningLatLng = LatLng(res.nearestLat, res.nearestLng)
        // The when must cover every level. Adding a level needs its own colours and icon here.
        val (bg, fg, icon) = when (res.level) {
            LightningNearby.Level.ALERT -> Triple("#E53935", "#FFFFFF", R.drawable.ic_banner_warning)
            LightningNearby.Level.WATCH -> Triple("#FB8C00", "#FFFFFF", R.drawable.ic_banner_bolt)
            LightningNearby.Level.INFO -> Triple("#E0E0E0", "#212121", R.drawable.ic_banner_info)
        }
        // Color.parseColor throws on a malformed string, so only the fixed constants above should
        // reach it.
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
            // The listener is replaced on each call, so it always captures the key of the message
            // currently shown.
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
        if (activeLayer != "radar" || radarLayerInstance == null) {
            radarHintText.visibility = View.GONE
            convToggleView.visibility = View.GONE
            return
        }

        val key = radarLayerInstance.selectedKey
        val isForecast = RadarLayerController.isForecastKey(key)
        val hint = when {
            isForecast -> {
                // The !! relies on isForecastKey being true only for a non-null key.
                val mins = RadarLayerController.parseMinutes(key!!)
                "+${mins}分為 回波外推預測，僅供參考"
            }

            else -> null
        }
        val showHint = isForecast
        radarHintText.text = hint ?: ""
        radarHintText.visibility = if (showHint) View.VISIBLE else View.GONE
        radarHintText.setBackgroundResource(
            if (showHint) R.drawable.bg_radar_hint_warn else R.drawable.bg_live_legend
        )

        // The convection toggle is offered only for observed frames, when convection frames exist
        // and playback is stopped.
        val isStopped = !isForecast && radarLayerInstance.hasConvFrames() &&
                radarLayerInstance.playState == RadarLayerController.PlayState.STOPPED
        convToggleView.visibility = if (isStopped) View.VISIBLE else View.GONE
        convToggleView.setBackgroundResource(
            if (radarLayerInstance.isConvOn) R.drawable.bg_sub_chip_selected else R.drawable.bg_layer_chip
        )
        // 未解鎖時只提示一次：讓對流切換鈕閃爍
        if (isStopped && !radarLayerInstance.isConvOn && !dataLoaded &&
            !PremiumManager.isUnlocked(PremiumFeature.RADAR_CONV)
        ) {
            dataLoaded = true
            radarToggleAnimator?.cancel()
            radarToggleAnimator = TextColorAnimator.startColorPulse(convToggleView, Color.WHITE, 0xFFFF5252.toInt(), 3)
            // Returning keeps the pulse running. The next line also leaves it alone while the same
            // state holds.
            return
        }
        if (isStopped && !radarLayerInstance.isConvOn) return
        // In any other state the pulse is stopped, for example once convection is turned on or
        // playback starts.
        radarToggleAnimator?.cancel()
        radarToggleAnimator = null
    }
}
