package com.norrator.getweatherAPP.report

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.net.Uri
import android.os.Handler
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.norrator.getweatherAPP.R
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.ImageContent
import org.maplibre.android.maps.ImageStretches

class ReportMapActivity : AppCompatActivity(), LiveSearchSheet.SheetHost {

    private var player: ExoPlayer? = null
    private var cameraIndex = 0
    private var typhoonLayer: TyphoonLayerController? = null
    private var mapMode: String? = null
    private var cameraList: List<JSONObject> = emptyList()
    private var itemOpenSource: String = "map"
    private lateinit var handler: Handler
    private lateinit var hideRunnable: Runnable

    // 以外部 YouTube 開啟串流，並記錄事件
    private fun openYoutubeExternal(cat: String, url: String, view: View) {
        // The event is logged before the launch, so it is recorded even when no app can open the
        // URL.
        AnalyticsLogger.logEvent(this, "live_external_open", mapOf("target" to "youtube", "cat" to cat))
        // If no app can handle the link, the launch failure is ignored and nothing is shown.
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
            LiveItemLauncher.open(this, kind, obj, "card")
        }
    }

    // 追蹤媒體播放
    private fun trackMediaPlay(player: String) {
        // If cameraIndex is outside cameraList, no event is logged.
        val obj = cameraList.getOrNull(cameraIndex) ?: return
        AnalyticsLogger.logEvent(this, "live_media_play", mapOf(
            "player" to player,
            "cat" to ToggleKindMapper.buildReportParams(ToggleKindMapper.cameraKind(obj), obj)["cat"],
            "detail" to 0
        ))
    }

    private fun onTyphoonLayersChanged() {
        updateTyphoonLegend()
    }

    private fun updateLayerChips2() {
        val ctrl = typhoonLayer ?: return
        mapOf(
            R.id.tyToggleTrack  to "track",
            R.id.tyToggleStrike to "strike",
            R.id.tyToggleWarn   to "warn",
            R.id.tyToggleRadar  to "radar"
        ).forEach { (id, key) ->
            val chip = findViewById<TextView>(id)
            val available = ctrl.isLayerPresent(key)
            // A chip shows as selected only when its layer exists and is on; a missing layer is
            // dimmed to 40% and never shows as selected.
            val activated = available && ctrl.isLayerOn(key)
            chip.setBackgroundResource(if (activated) R.drawable.bg_sub_chip_selected else R.drawable.bg_layer_chip)
            chip.alpha = if (available) 1f else 0.4f
        }
    }

    // 短按（放開時間 < 250ms）視為點擊資訊卡；一律攔截觸控
    private fun onCameraTouch(view: View, event: MotionEvent): Boolean {
        // Only a release within 250 ms of its down event counts as a tap on the info card; longer
        // presses and drags trigger nothing, and every event is still consumed.
        if (event.actionMasked == MotionEvent.ACTION_UP && event.eventTime - event.downTime < 250L) {
            findViewById<View>(R.id.cameraInfoCard).performClick()
        }
        // Returning true keeps this view as the target of the whole gesture, so views underneath
        // never receive it.
        return true
    }

    // ── 此處附近貼文列表（多篇重疊） ────────────────
    private fun showNearbyReports(list: List<MapPost>) {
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
        val timeFmt = SimpleDateFormat("MM/dd HH:mm", Locale.TAIWAN)

        list.forEach { p ->
            root.addView(LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(padH, padV, padH, padV)
                isClickable = true
                setBackgroundResource(outTv.resourceId)
                addView(ImageView(context).apply {
                    setImageResource(WeatherIconMapper2.getDayIconRes(p.weatherType))
                }, LinearLayout.LayoutParams((30 * d).toInt(), (30 * d).toInt()))
                addView(TextView(context).apply {
                    val who = p.nickname ?: "特派員"
                    // At most the first 12 characters of a non-empty snippet are shown, after a
                    // full-width space; a null or empty snippet adds nothing.
                    val note = p.snippet?.takeIf { it.isNotEmpty() }?.let { "　${it.take(12)}" } ?: ""
                    // createdAt is in seconds and Date expects milliseconds, so a value of 2
                    // becomes 2000.
                    text = "${timeFmt.format(Date(p.createdAt * 1000))}　$who$note"
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                    setPadding(rootPad, 0, 0, 0)
                    setTextColor(ContextCompat.getColor(context, R.color.report_text))
                }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                setOnClickListener {
                    // The list sheet closes before the preview opens, so the two never stack.
                    dialog.dismiss()
                    showPostPreview(p.postId, LatLng(p.lat, p.lng), WeatherIconMapper2.toIconKey(p.weatherType, p.hasMedia))
                }
            })
        }

        dialog.setContentView(ScrollView(context).apply { addView(root) })
        dialog.show()
    }

    // ── 底部預覽卡 ────────────────────────────
    private fun bindPreview(p: MapPost) {
        val locStr = TextJoiner.joinNonBlank(p.locationName, p.district)
        findViewById<TextView>(R.id.previewLocation).text =
            locStr.ifEmpty { "未提供位置" }
        findViewById<TextView>(R.id.previewTime).text =
            SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.TAIWAN).format(Date(p.createdAt * 1000))
        findViewById<TextView>(R.id.previewPoster).text =
            "${LevelFormatter.getTitle(p.level)} ★${LevelFormatter.getStarLevel(p.level)}:${p.nickname ?: "特派員"}"

        findViewById<ImageView>(R.id.previewWeatherIcon)
            .setImageResource(WeatherIconMapper2.getDayIconRes(p.weatherType))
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

        // A video takes priority over a photo; the "no media" label appears only when both URLs
        // are null or empty.
        when {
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
                loadPreviewImage(previewImage, p.photoUrl)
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
                mapOf("source" to itemOpenSource, "group" to if (itemOpenSource == "map") group else null))
        // The source goes back to "map" after every log, so any other source applies to the next
        // open only.
        itemOpenSource = "map"
    }

    // 颱風路徑模式解鎖到期
    private fun onTyphoonModelsExpired(by: String) {
        val ctrl = typhoonLayer
        // The event is logged only when a locked model was actually reverted; the toast appears
        // only while the map is in typhoon mode.
        if (ctrl != null && ctrl.revertToDefaultModelIfLocked()) {
            AnalyticsLogger.logEvent(this, "gate_expire",
                mapOf("feature" to PremiumFeature.TYPHOON_MODELS.id, "by" to by))
            if (mapMode == "typhoon") {
                Toast.makeText(this, "解鎖時間已結束，路徑已恢復為氣象署預設", Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun releasePlayer() {
        player?.release()
        player = null
        // This removes any pending hide callback, so it cannot act on a released player. handler
        // must already be set, or this call throws.
        handler.removeCallbacks(hideRunnable)
    }

    private fun optStr(obj: JSONObject, key: String): String = obj.optString(key)

    /**
     * 繪製地圖 Marker 小圖標：圓角 body + 中央三角尖端，並附可拉伸區段與內容區
     */
    private fun createMarkerIcon(): Bounds {
        val d = resources.displayMetrics.density
        val ovalR = multiply(d, 16f)
        val ovalH = multiply(d, 34f)
        val pinW  = multiply(d, 14f)
        val pinH  = multiply(d, 9f)
        val contentInsetX = multiply(d, 13f)
        val contentInsetY = multiply(d, 7f)
        // The bitmap is wider than two corner radii plus the pin, which leaves a straight span on
        // each side of the pin that can stretch.
        val bmpW  = 2 * ovalR + pinW + multiply(d, 20f)
        val bmpH  = pinH + ovalH

        val bmp = Bitmap.createBitmap(bmpW.toInt(), bmpH.toInt(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)

        paint.color = Color.argb(235, 82, 89, 99)
        val rect = RectF(0f, 0f, bmpW, ovalH)
        canvas.drawRoundRect(rect, ovalR, ovalR, paint)

        // Center pin (precise triangle)
        val cx = bmpW / 2f
        val pinPath = Path().apply {
            // The triangle's base starts one pixel above the body's bottom edge, so the pin
            // overlaps the body and no anti-aliased seam shows between them.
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
        // Only the middle band of the body, from 45% to 60% of its height, stretches vertically;
        // the corners and the pin keep their shape.
        val stretchYs = listOf(
            ImageStretches(0.45f * ovalH, 0.6f * ovalH)
        )
        // Content sits inside the rounded body only and never reaches into the pin area below
        // ovalH.
        val content = ImageContent(contentInsetX, contentInsetY, bmpW - contentInsetX, ovalH - contentInsetY)

        return Bounds(bmp, stretchXs, stretchYs, content)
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
            // Only color stops whose position is zero or above go into the gradient, and their
            // positions are dropped.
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
        // Nothing is logged or shown unless the marker was actually turned off by this call.
        if (disableRadarConvIfLocked()) {
            AnalyticsLogger.logEvent(this, "gate_expire",
                mapOf("feature" to PremiumFeature.RADAR_CONV.id, "by" to by))
            if (mapMode == "radar") {
                Toast.makeText(this, "解鎖時間已結束，對流胞標記已關閉", Toast.LENGTH_LONG).show()
            }
        }
    }

    companion object
}
