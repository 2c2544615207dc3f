package com.norrator.getweatherAPP.report

import android.animation.ValueAnimator
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.transition.AutoTransition
import android.transition.TransitionManager
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.HorizontalScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.graphics.createBitmap
import androidx.core.view.isVisible
import androidx.media3.common.PlaybackException
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.norrator.base.AppUtils
import com.norrator.getweatherAPP.R
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.maps.MapLibreMap

class ReportMapActivity : AppCompatActivity(), LiveSearchSheet.SheetHost {

    /**
     * Reading this before its first assignment throws, and nearly every update method reads it.
     */
    private lateinit var activeLayer: String

    private val featureCache = HashMap<String, View>()

    private var map: MapLibreMap? = null

    private var _controller: LiveLayerController? = null

    private var typhoonLayer: TyphoonLayerController? = null

    // MARK: - Layer chips (unified)

    private lateinit var chipWeights: FloatArray

    // forecast sub-chips 快取，供 updateForecastChips 更新選中態
    private val forecastChips = HashMap<String, View>()

    private lateinit var bottomViewIds: IntArray
    private lateinit var excludedViewIds: IntArray
    private val convGateKey = PremiumGateKey()

    private var adController: AdBannerController? = null
    private var adBottomPadding = 0

    private fun updateAdInsets() {
        val adContainer = findViewById<View>(R.id.mapAdContainer)
        val adVisible = adContainer.visibility == View.VISIBLE
        adContainer.setPadding(0, 0, 0, if (adVisible) adBottomPadding else 0)
        // 廣告顯示時，excludedViewIds 內的 view 另加 12dp 位移
        val baseDy = if (adVisible) 0f else -adBottomPadding.toFloat()
        // With the ad shown, baseDy is 0 and excluded views shift by 12dp (24px at density 2).
        // With the ad hidden, every bottom view moves up by adBottomPadding and no extra shift
        // applies.
        val extraDy = if (adVisible) 12 * resources.displayMetrics.density else 0f
        for (id in bottomViewIds) {
            findViewById<View>(id).animate()
                .translationY((if (id in excludedViewIds) extraDy else 0f) + baseDy)
                .setDuration(200).start()
        }
    }

    private fun updateTyphoonVisibility() {
        // The ad controller is active exactly when the current layer is locked.
        adController?.setActive(isLayerLocked(activeLayer))
    }

    private var onFlowDone: (() -> Unit)? = null

    private fun hideTyphoonInfo() {
        // The pending flow callback is dropped so it cannot run after the card is hidden.
        onFlowDone = null
        findViewById<View>(R.id.typhoonInfoCard).isVisible = false
        clearCrosshair()
        updateControlVisibility()
    }

    private fun updateLiveChips() {
        val ctrl = _controller ?: return
        for ((id, layer) in LAYER_CHIP_IDS) {
            findViewById<TextView>(id)
                .setBackgroundResource(if (ctrl.isLayerEnabled(layer)) R.drawable.bg_sub_chip_selected else R.drawable.bg_layer_chip)
        }
        // 只看收藏時隱藏 cam chips 並停用點擊，改顯示提示
        val favOnly = ctrl.isFavoritesOnly
        val camChips = findViewById<View>(R.id.liveCamChips)
        // Alpha 0 keeps the chips in the layout so the hint can copy their measured size, but a
        // transparent view still takes touches, so clicks are switched off separately.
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

    private fun updateTyphoonWarning(warning: TyphoonWarning?) {
        val banner = findViewById<TextView>(R.id.typhoonWarnBanner)
        // The banner shows only while the typhoon layer is active, even if a warning exists.
        if (warning == null || activeLayer != "typhoon") {
            banner.visibility = View.GONE
            return
        }
        // 時間字串第 4–12 碼為 MMddHHmm
        val until = warning.endTime?.takeIf { it.length >= 12 }?.let {
            "（至 ${it.substring(4, 6)}/${it.substring(6, 8)} ${it.substring(8, 10)}:${it.substring(10, 12)}）"
        } ?: ""
        // An endTime shorter than 12 characters, or null, gives an empty suffix, so the banner
        // shows only the name.
        banner.text = "⚠️ ${warning.name} 發布中$until"
        // 顏色字串為 "r,g,b"
        val rgb = warning.rgb?.split(",")?.mapNotNull { it.trim().toIntOrNull() }
        if (rgb != null && rgb.size == 3) {
            // Alpha 217 of 255 is about 85% opacity. A colour without exactly three integer parts
            // leaves the tint as it was. For example, "255, 0, 0" gives a red tint.
            banner.backgroundTintList = ColorStateList.valueOf(Color.argb(217, rgb[0], rgb[1], rgb[2]))
        }
        banner.visibility = View.VISIBLE
    }

    private fun updateForecastChips() {
        val ctrl = currentLayerController() ?: return
        // While the controller is enabled, the "instant" chip is the selected one. Otherwise the
        // chip whose key equals the controller's name is selected.
        val activeKey = if (ctrl.isEnabled) "instant" else ctrl.name
        for ((key, view) in forecastChips) {
            val isFc = key.startsWith("f")
            // Keys starting with "f" use the forecast chip drawables and the others use the
            // sub-chip drawables. At most the chip whose key equals activeKey is drawn as
            // selected.
            view.setBackgroundResource(if (isFc && key == activeKey) R.drawable.bg_forecast_chip_selected else if (isFc) R.drawable.bg_forecast_chip else if (key == activeKey) R.drawable.bg_sub_chip_selected else R.drawable.bg_layer_chip)
        }
    }

    private var animator: ValueAnimator? = null
    private var cameraIndex = 0

    private fun rotateMap(bearing: Float) {
        val m = map ?: return
        m.w(
            CameraUpdateFactory.newCameraPosition(
                CameraPosition.Builder(m.cameraPosition).a(bearing).build()
            )
        )
        // The indicator turns by the negative bearing so it counter-rotates against the map.
        findViewById<View>(R.id.compassIndicator).setRotation(-bearing)
    }

    private fun shareLayer() {
        // Layers without share text return here, before any analytics event is logged.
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
        val drawable =
        ContextCompat.getDrawable(this, res)
        ?: error("drawable not found: $res")

        // intrinsicWidth/Height are -1 for drawables without an intrinsic size, and bitmaps need
        // positive dimensions, so those fall back to a 1×1 bitmap.
        val bitmap = createBitmap(
            drawable.intrinsicWidth.takeIf { it > 0 } ?: 1,
            drawable.intrinsicHeight.takeIf { it > 0 } ?: 1
        )

        val canvas = Canvas(bitmap)

        // Bounds are set to the canvas so the drawable fills the bitmap, including the 1×1
        // fallback.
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
        // The transition has to start before the backgrounds and title visibility change, or those
        // changes are not animated.
        TransitionManager.beginDelayedTransition(
            findViewById<ViewGroup>(R.id.layerBar), AutoTransition().setDuration(200)
        )
        for ((layer, view) in featureCache) {
            val isSelected = layer == activeLayer
            view.setBackgroundResource(
                if (isSelected) R.drawable.bg_layer_chip_selected else R.drawable.bg_layer_chip
            )
            (view as ViewGroup).findViewWithTag<TextView>("title")?.let {
                it.isVisible = isSelected
            }
        }

        // 將選中的 chip 捲入可視範圍
        featureCache[activeLayer]?.let { chip ->
            val scroll = findViewById<HorizontalScrollView>(R.id.layerScroll)
            // This is posted so the chip's width and height come from a completed layout after the
            // title visibility changes.
            scroll.post { scroll.requestChildRectangleOnScreen(chip, Rect(0, 0, chip.width, chip.height), false) }
        }
    }


    private var lastUpdateMillis2: Long = 0
    private var player: ExoPlayer? = null

    private fun setupPreviewPlayer(url: String) {
        val p = ExoPlayer.Builder(this).o(ReportVideoCache.createCacheFactory(this, null)).build()
        player = p
        val playerView = findViewById<PlayerView>(R.id.previewPlayer)
        playerView.setPlayer(p)
        val item = z2.z_2.c_2()
            .g(Uri.parse(url))
            .b(
                z2.z_2.d_2.a_2()
                    .k(0L)
                    .i(5000L)
                    .g()
            )
            .a()
        p.u(item)

        p.a0(2)

        p.e(0f)

        p.m(object : z2.h0_2.d_2 {

            override fun H(state: Int) {

                // 3 = 就緒、4 = 播放結束
                if (
                    state == 3 ||
                    state == 4
                ) {

                    findViewById<View>(R.id.previewMediaProgress).isVisible =
                        false

                    findViewById<View>(R.id.previewPlayBadge).isVisible =
                        false
                }
            }

            override fun U(error: PlaybackException) {

                // On error only the progress view is hidden, and the play badge stays visible.
                findViewById<View>(R.id.previewMediaProgress).isVisible =
                    false
            }
        })

        p.b()
        p.t(true)
    }

    private val locationClient: FusedLocationProviderClient by lazy {
        LocationServices.getFusedLocationProviderClient(this)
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
        // Without fine location permission this returns silently and asks for nothing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") !=
            PackageManager.PERMISSION_GRANTED
        ) return
        // The task can succeed with a null location, and that null is passed on unchanged.
        locationClient.lastLocation.addOnSuccessListener { location ->
            onLastLocation(this, location)
        }
    }

    private fun parseStationId(data: Uri?): String? {
        val segs = data?.pathSegments ?: return null
        // Only paths shaped like /p/<id> yield an id. "/p" alone, or any other first segment,
        // returns null.
        if (segs.size >= 2 && segs[0] == "p") return segs[1]
        return null
    }

    private fun showTyphoonLayerSheet() {
        val ctrl = typhoonLayer ?: return
        // The other bottom sheet is dismissed first so the two sheets are never open at once.
        bottomSheet.dismiss(true)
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
            var lastOfficial: Boolean? = null
            for (spec in TyphoonLayerController.FORMAT.modelSpecs) {
                // A section header is added each time isOfficial changes, so specs must stay
                // grouped by isOfficial or headers repeat.
                if (spec.isOfficial != lastOfficial) {
                    addView(
                        createLabelView(
                            this@ReportMapActivity, density,
                            if (spec.isOfficial) "官方路徑" else "模式路徑"
                        )
                    )
                    lastOfficial = spec.isOfficial
                }
                // "cwa" is never marked as having no data, whatever the storm state.
                val noData = spec.key != "cwa" && !ctrl.hasStormFor(spec.key)
                // Ensemble rows can be checked only while a single storm is shown.
                val disabled = spec.isEns && !ctrl.isSingleStorm
                // The missing-family note is shown only on rows that are otherwise usable.
                val familyMissing = spec.isEns && !disabled && !noData && !ctrl.hasDataFor(spec.key)
                val row = android.widget.LinearLayout(this@ReportMapActivity).apply {
                    orientation = android.widget.LinearLayout.HORIZONTAL
                    gravity = android.view.Gravity.CENTER_VERTICAL
                    isEnabled = !disabled && !noData
                }
                // The PRO lock never applies to "cwa" or to rows that have no data.
                val proLocked = !premiumUnlocked && spec.key != "cwa" && !noData
                val cb = ja.b_2(this@ReportMapActivity).apply {
                    isChecked = ctrl.isLayerEnabled(spec.key)
                    isEnabled = !disabled && !noData
                    // A non-clickable checkbox lets taps reach the row's click listener, which
                    // receives the proLocked flag.
                    isClickable = !proLocked
                    alpha = if (disabled || noData) 0.4f else 1f
                }
                row.addView(cb)
                // first() throws if a spec key has no legend row, so every spec needs a matching
                // legendRow owner.
                val member = TyphoonLayerController.FORMAT.legendRows.first { it.owner == spec.key }
                val swatch = createLegendLine(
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
                if (noData) textCol.addView(createLabel(this@ReportMapActivity, "尚無資料"))
                else if (disabled) textCol.addView(createLabel(this@ReportMapActivity, "顯示單一颱風時才可勾選（請先在颱風列取消其他颱風）"))
                if (familyMissing) textCol.addView(createLabel(this@ReportMapActivity, "此颱風無系集資料（模式未配對），勾選不會顯示線"))
                row.addView(textCol, android.widget.LinearLayout.LayoutParams(0, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                if (proLocked) {
                    row.addView(android.widget.TextView(this@ReportMapActivity).apply {
                        text = "🔒 PRO"
                        textSize = 11f
                        setTextColor(android.graphics.Color.parseColor("#8A929E"))
                        setPadding(dpToPx(density, 8), 0, 0, 0)
                    })
                }
                row.setOnClickListener { view ->
                    onTyphoonRowClick(noData, proLocked, disabled, this@ReportMapActivity, spec, sheet, cb, view)
                }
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
        if (!AppUtils.isNetworkAvailable(this)) {
            Toast.makeText(this, "目前沒有網路連線，顯示的資料可能非最新", Toast.LENGTH_LONG).show()
        }
    }

    private fun showModelDisclaimer() {
        // The flag is saved when the dialog is shown, not when it is acknowledged.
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
            .m("知道了", null)
            .q()
    }

    private var dismissRunnable: Runnable? = null

    companion object {
        private fun onRadarDataChanged(activity: ReportMapActivity) {
            if (activity.activeLayer == "radar") {
                activity.updateRadarViews()
            }
        }

        private fun onPanelToggleClick(panel: View, activity: ReportMapActivity, clicked: View) {
            // A visible panel is collapsed. Otherwise it is expanded.
            if (panel.visibility == View.VISIBLE) {
                activity.collapsePanel(true)
                return
            }
            activity.expandPanel()
        }

        private fun toggleCheckBox(checkBox: ja.b_2, view: View) {
            checkBox.isChecked = !checkBox.isChecked
        }

        private fun onRadarPlayStateChanged(activity: ReportMapActivity, state: RadarLayerController.PlayState) {
            activity.updatePlaybackControls()
            activity.updatePlaybackInfo()
        }

        private fun syncChipWidth(chips: View, hint: TextView) {
            // Width is 0 before the first layout pass, so nothing is copied then. The equality
            // check skips reassigning layoutParams, which would request another layout each time
            // this runs.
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
            activity.applyLayerToggle(layer, checked)
        }

        private fun onChipClicked(activity: ReportMapActivity, view: View) {
            activity.handleChipClick(view)
        }

        fun forwardLabel(activity: ReportMapActivity, label: String) {
            handleLabel(activity, label)
        }
    }
}
