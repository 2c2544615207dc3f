/*
 * Shows the detail page for one map layer point: a roadside or attraction camera, a service area
 * with several cameras, an electronic road notice, or a highway event. The caller serializes the
 * point's properties to JSON and starts the page with `start`. `onCreate` parses the JSON and
 * picks a bind routine by kind; that routine fills the text fields and, when there is media, sets
 * up the image or web player, the swipe gestures and the first layout pass. A shared set of flags
 * (`mediaReady`, `detailExpanded`, `fullscreen`) controls how `layoutMedia` sizes the media frame
 * against the info panel. Lifecycle callbacks pause, resume and tear down the stream loader,
 * WebView and MapView.
 */
package com.norrator.getweatherAPP.report

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.ColorStateList
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import com.norrator.base.InterstitialAdHelper
import com.norrator.getweatherAPP.R
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.abs

/**
 * 圖層點位（攝影機 / 服務區 / 電子告示 / 國道事件）的詳情頁。
 *
 * 上方媒體區，下方資訊面板；在媒體區上下滑動可收合／展開面板。
 */
class LiveDetailActivity : AppCompatActivity() {

    /**
     * Static helpers, so other screens can build the same caption text and open this page without
     * an instance.
     */
    companion object {

        fun buildCaption(p: JSONObject): String {
            val shotAt = p.optString("shot_at")
            val yt = p.optString("cat") == "yt_attractions"
            // YouTube / hls_page 類不顯示拍攝時間
            val tour = yt || p.optString("player") == "hls_page"
            val sb = StringBuilder()
            // Values shorter than 12 characters are left out entirely rather than shown in raw
            // form.
            if (!tour && shotAt.length >= 12) sb.append("拍攝 ${formatShotTime(shotAt)}")

            // `buildWeatherLine` can return null (for example when `wx` is absent), so a fixed
            // fallback line always takes the weather slot.
            val wxLine = LiveLayerController.buildWeatherLine(p.optJSONObject("wx")) ?: "附近無氣象站數據"
            // Adds a newline only when a shot-time line came before, so the caption never starts
            // with a blank line.
            if (sb.isNotEmpty()) sb.append("\n")
            sb.append(wxLine)

            // Air quality is appended only when an `aqi` key exists; PM2.5 is shown only as a
            // suffix to that AQI line.
            p.optJSONObject("aq")?.let { aq ->
                if (aq.has("aqi")) {
                    sb.append("\nAQI ${aq.optInt("aqi")} ${aq.optString("status")}")
                    if (aq.has("pm25")) sb.append("　PM2.5 ${aq.optInt("pm25")}")
                }
            }
            return sb.toString()
        }

        /**
         * Reformats by character position. Example: "012345678901" gives "45/67 89:01", because
         * characters 0–3 are dropped.
         */
        private fun formatShotTime(shotAt: String): String {
            // This guard duplicates the caller's length check, so `substring` cannot throw on a
            // short value.
            if (shotAt.length < 12) return shotAt
            val m = shotAt.substring(4, 6)
            val d = shotAt.substring(6, 8)
            val h = shotAt.substring(8, 10)
            val min = shotAt.substring(10, 12)
            return "$m/$d $h:$min"
        }

        /**
         * Props travel as a JSON string extra. `onCreate` parses them back and falls back to an
         * empty object if parsing fails.
         */
        fun start(activity: Activity, kind: String, props: JSONObject) {
            val intent = Intent(activity, LiveDetailActivity::class.java).apply {
                putExtra("kind", kind)
                putExtra("props", props.toString())
            }
            activity.startActivity(intent)
        }
    }

    /**
     * Set once in `onCreate` before any bind routine runs. It decides the layout branch, the share
     * and favorite visibility, and the analytics names.
     */
    private lateinit var kind: String
    /**
     * Every `getProp` lookup reads this object. Missing keys read as empty strings.
     */
    private lateinit var props: JSONObject

    // ---- 媒體層（攝影機 / 內嵌影像共用）----
    private var mediaReady = false
    /**
     * Kept so the web player's touch listeners can forward events to the same detector that the
     * media frame uses.
     */
    private var gestureDetector: GestureDetector? = null
    /**
     * Starts expanded, so the first `layoutMedia` gives the media frame the full content height.
     */
    private var detailExpanded = true
    private var mediaHeightAnim: ValueAnimator? = null
    /**
     * Caches the first nonzero panel height. Expanding later animates back to that height before
     * switching to WRAP_CONTENT.
     */
    private var detailMeasuredHeight = 0

    // ---- 右下全螢幕 ----
    private var fullscreen = false
    /**
     * Non-null while the web player's HTML5 fullscreen view is attached to the decor view.
     * `onBackPressed` checks this first.
     */
    private var ytFullscreenView: View? = null
    private var ytFullscreenCallback: WebChromeClient.CustomViewCallback? = null

    /**
     * Created by `startStream`, cancelled in `onPause`, restarted in `onResume` and shut down in
     * `onDestroy`.
     */
    private var streamPlayer: MjpegFrameLoader? = null
    private var ytClient: WebChromeClient? = null
    /**
     * The last stream URL. `onResume` uses it to restart the stream, so camera switches survive
     * pause and resume.
     */
    private var mediaStreamUrl: String? = null
    private var mediaYt = false

    /**
     * Each bind routine runs before `bindFavorite`, `setupShareButton` and `bindMap`, which only
     * read `kind` and `props`.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_live_detail)

        // A missing kind is treated as a camera. Any value not matched below also falls through to
        // `bindCamera`.
        kind = intent.getStringExtra("kind") ?: "cam"
        // Malformed JSON is swallowed, so the page opens with empty fields instead of crashing.
        props = try { JSONObject(intent.getStringExtra("props") ?: "{}") } catch (_: Exception) { JSONObject() }

        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { goBack() }

        InterstitialAdHelper.loadInterstitial(this, getString(R.string.admob_interstitial_live_ad_unit_id))

        findViewById<View>(R.id.btnDetailClose).setOnClickListener { setDetailExpanded(true) }

        // Only the camera and service-area routines set `mediaReady`. Notice and event pages have
        // no media, so swipes and the expand button do nothing there.
        when (kind) {
            "sa" -> bindCameraList()
            "cms" -> bindNotice()
            "evt" -> bindEvent()
            else -> bindCamera()
        }

        val screenName = when (kind) {
            "cam" -> "即時影像"
            "sa" -> "服務區／休息站"
            "cms" -> "電子告示"
            "evt" -> "國道事件"
            else -> "即時影像"
        }
        // GA4：詳情頁畫面瀏覽
        AnalyticsLogger.logScreenViewWithParams(this, screenName, analyticsParams())

        bindFavorite()
        setupShareButton()
        bindMap()
    }

    /**
     * Events get no share button. Every other kind shares the current kind and props.
     */
    private fun setupShareButton() {
        val btn = findViewById<View>(R.id.btnShare)
        if (kind == "evt") {
            // 國道事件不提供分享
            btn.visibility = View.GONE
            return
        }
        btn.visibility = View.VISIBLE
        btn.setOnClickListener { shareCurrentItem() }
    }

    /** 分享詳情頁目前點位。 */
    private fun shareCurrentItem() {
        // The `from` tag marks the share as coming from this detail page.
        ShareHelper.shareItem(this, kind, props, from = "detail")
    }

    // ---- 攝影機／照片 ----
    private fun bindCamera() {
        // Camera kind. The name fills both the panel and the overlay titles; the subtitle falls
        // back from `desc` to `cat_name`.
        findViewById<Toolbar>(R.id.toolbar).title = getProp("name").ifEmpty { "攝影機" }
        findViewById<TextView>(R.id.tvTitle).text = getProp("name")
        findViewById<TextView>(R.id.tvSub).text = getProp("desc").ifEmpty { getProp("cat_name") }
        findViewById<TextView>(R.id.tvMeta).text = buildCaption(props)
        findViewById<TextView>(R.id.tvOvTitle).text = getProp("name")
        findViewById<TextView>(R.id.tvOvSub).text = getProp("desc").ifEmpty { getProp("cat_name") }
        // Set before `setupGestures`, so swipe-to-collapse works as soon as the frame is visible.
        mediaReady = true

        val mediaFrame = findViewById<View>(R.id.mediaFrame)
        mediaFrame.visibility = View.VISIBLE
        setupGestures(mediaFrame)
        bindMedia()
        // Posted so that `layoutMedia` runs after the first layout pass; before that,
        // `contentArea.height` is 0 and `layoutMedia` returns early.
        findViewById<View>(R.id.contentArea).post { layoutMedia(animate = false) }
    }

    // ---- 服務區 / 休息站（一站多攝影機）----
    private fun bindCameraList() {
        // Road and km are joined with a full-width space, and empty parts are skipped.
        val subtitle = listOf(getProp("road"), getProp("km")).filter { it.isNotEmpty() }.joinToString("　")
        findViewById<Toolbar>(R.id.toolbar).title = getProp("name").ifEmpty { "服務區" }
        findViewById<TextView>(R.id.tvTitle).text = getProp("name")
        findViewById<TextView>(R.id.tvSub).text = subtitle
        findViewById<TextView>(R.id.tvOvTitle).text = getProp("name")
        findViewById<TextView>(R.id.tvOvSub).text = subtitle
        findViewById<TextView>(R.id.tvMeta).text = LiveLayerController.buildSaSpannable(props)
        val cams = LiveLayerController.parseCams(props)
        // With no cameras the page stays text-only: `mediaReady` stays false and the media frame
        // stays hidden.
        if (cams.length() == 0) return
        mediaReady = true

        val mediaFrame = findViewById<View>(R.id.mediaFrame)
        mediaFrame.visibility = View.VISIBLE
        setupGestures(mediaFrame)
        findViewById<View>(R.id.btnFullscreen).let { btn ->
            btn.visibility = View.VISIBLE
            btn.setOnClickListener { setFullscreen(!fullscreen) }
        }
        // Re-aligns the fullscreen button whenever the frame's size changes, because letterbox
        // margins depend on the frame size.
        mediaFrame.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> alignFullscreenButton() }

        // 攝影機選擇器（點擊按鈕切換）
        val camRowInner = findViewById<ViewGroup>(R.id.saCamRowInner)
        // Pill padding and gap are given in dp and converted to pixels. Example: at density 3,
        // 12dp becomes 36px.
        val dp = resources.displayMetrics.density
        val btnPx = (12 * dp).toInt(); val btnPy = (5 * dp).toInt(); val btnGap = (8 * dp).toInt()

        // Switches cameras. It dims every pill except `idx` to 0.55 alpha, cancels the current
        // fetch, clears the old frame and starts the new URL. A missing or empty URL stops after
        // the highlight update.
        fun selectCamera(idx: Int) {
            // 更新按鈕高亮
            for (j in 0 until camRowInner.childCount) {
                camRowInner.getChildAt(j).alpha = if (j == idx) 1f else 0.55f
            }
            val url = cams.optJSONObject(idx)?.optString("url") ?: return
            if (url.isEmpty()) return
            streamPlayer?.cancelCurrent()
            findViewById<ImageView>(R.id.ivMedia).setImageDrawable(null)
            // The first switch creates the loader and logs the play through `startStream`. Later
            // switches reuse the loader and log here, so each switch logs exactly once.
            if (streamPlayer == null) {
                startStream(url)
            } else {
                mediaStreamUrl = url
                logMediaPlay("mjpeg")
            }
            // `startStream` only builds the loader and records the URL, so the fetch is requested
            // explicitly here.
            streamPlayer?.startStream(url)
        }

        for (i in 0 until cams.length()) {
            val camObj = cams.getJSONObject(i)
            val pill = TextView(this).apply {
                text = camObj.optString("label").ifEmpty { camObj.optString("name") }
                setTextColor(Color.WHITE); textSize = 13f
                setBackgroundResource(R.drawable.bg_cam_pager_btn)
                setPadding(btnPx, btnPy, btnPx, btnPy)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).also { it.marginEnd = btnGap }
                // Each pill captures its own loop index, so tapping it selects the matching camera
                // entry.
                setOnClickListener { selectCamera(i) }
            }
            camRowInner.addView(pill)
        }

        // The picker row shows only when there is a choice, meaning two or more cameras.
        findViewById<View>(R.id.saCamRow).visibility =
            if (cams.length() > 1) View.VISIBLE else View.GONE

        // 先高亮第一個，再載入第一個攝影機
        for (j in 0 until camRowInner.childCount) {
            camRowInner.getChildAt(j).alpha = if (j == 0) 1f else 0.55f
        }
        // Builds the loader for the first camera. Its frames are requested when `onResume`, which
        // runs after `onCreate`, calls `startStream` with `mediaStreamUrl`.
        startStream(cams.getJSONObject(0).optString("url"))
        findViewById<View>(R.id.contentArea).post { layoutMedia(animate = false) }
    }

    // ---- 國道事件（無圖）----
    private fun bindEvent() {
        // Event kind, text only. Optional fields each add one line to `tvMeta`, and absent fields
        // add nothing.
        findViewById<Toolbar>(R.id.toolbar).title = "國道事件"
        findViewById<TextView>(R.id.tvTitle).text = getProp("title")
        findViewById<TextView>(R.id.tvSub).text = listOf(getProp("road"), getProp("dir"))
            .filter { it.isNotEmpty() }.joinToString("　")

        val lines = buildList {
            getProp("desc").takeIf { it.isNotEmpty() }?.let { add(it) }
            val secStart = getProp("secStart"); val secEnd = getProp("secEnd")
            // Shows the section as "start → end", even when only one end is known.
            if (secStart.isNotEmpty() || secEnd.isNotEmpty()) add("$secStart → $secEnd")
            val kmS = getProp("startKm").takeIf { it.isNotEmpty() }
            val kmE = getProp("endKm")
            // A km range such as "10" to "12" shows "10～12". An equal or empty end km shows just
            // the start km.
            if (kmS != null) add(if (kmE.isNotEmpty() && kmE != kmS) "$kmS～$kmE" else kmS)
            // The no-impact value is dropped, so only real impacts are listed.
            getProp("impact").takeIf { it.isNotEmpty() && it != "無影響" }?.let { add("影響：$it") }
            // Keeps characters 5 to 15. An ISO style "YYYY-MM-DDThh:mm…" becomes "MM-DD hh:mm".
            getProp("effective").takeIf { it.length >= 16 }
                ?.let { add("發生 " + it.substring(5, 16).replace('T', ' ')) }
        }
        findViewById<TextView>(R.id.tvMeta).text = lines.joinToString("\n").trim('\n')
    }

    // ---- 電子告示 ----
    private fun bindNotice() {
        // The three flags pick both the status text in the title and the board text color, so the
        // two always agree.
        val tt = props.optBoolean("tt"); val routine = props.optBoolean("routine"); val fee = props.optBoolean("fee")
        findViewById<Toolbar>(R.id.toolbar).title = "電子告示"
        findViewById<TextView>(R.id.tvTitle).text = "電子告示－" + LiveLayerController.cmsStatusText(tt, routine, fee)
        findViewById<TextView>(R.id.tvSub).text = listOf(
            getProp("road"), WeatherLabels.directionLabel(getProp("dir")),
            getProp("km"), getProp("loc")
        ).filter { it.isNotEmpty() }.joinToString("　")

        val board = findViewById<TextView>(R.id.tvBoard)
        board.visibility = View.VISIBLE
        board.text = getProp("text")
        board.setTextColor(Color.parseColor(LiveLayerController.cmsIconColor(tt, routine, fee)))
        // The notice text goes on the board view, so the meta line is hidden.
        findViewById<TextView>(R.id.tvMeta).visibility = View.GONE
    }

    // ---- 媒體渲染 ----
    private fun bindMedia() {
        // Picks one of four media modes. YouTube attraction, HLS page, MJPEG stream (only when not
        // a tour and type is "stream") and, otherwise, a still photo.
        val cat = getProp("cat")
        val url = getProp("url")
        val yt = cat == "yt_attractions"
        val tour = yt || getProp("player") == "hls_page"
        val stream = !tour && getProp("type") == "stream"

        val ivMedia = findViewById<ImageView>(R.id.ivMedia)
        val webMedia = findViewById<WebView>(R.id.webMedia)

        // YouTube 影像隱藏右下全螢幕鈕，其他媒體類型顯示
        findViewById<View>(R.id.btnFullscreen).apply {
            // The YouTube player uses its own HTML5 fullscreen through `ytClient`, so the native
            // button is hidden for it.
            visibility = if (yt) View.GONE else View.VISIBLE
            setOnClickListener { setFullscreen(!fullscreen) }
        }
        findViewById<View>(R.id.mediaFrame).addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> alignFullscreenButton() }

        when {
            // The stream frames arrive later through the loader callbacks in `startStream`.
            stream -> { startStream(url) }
            yt -> {
                mediaYt = true
                logMediaPlay("yt")
                webMedia.visibility = View.VISIBLE
                // WebChromeClient 負責 HTML5 全螢幕
                ytClient = object : WebChromeClient() {
                    // Attaches the player's fullscreen view over the whole window. A second
                    // request while one is already showing is refused at once by calling its
                    // callback.
                    override fun onShowCustomView(view: View, callback: CustomViewCallback) {
                        if (ytFullscreenView != null) { callback.onCustomViewHidden(); return }
                        ytFullscreenView = view
                        ytFullscreenCallback = callback
                        (window.decorView as ViewGroup).addView(
                            view,
                            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                        )
                        applyImmersive(true)
                    }

                    // Detaches the custom view and restores orientation and system bars.
                    // `onBackPressed` also calls this directly after notifying the callback.
                    override fun onHideCustomView() {
                        ytFullscreenView?.let { (window.decorView as ViewGroup).removeView(it) }
                        ytFullscreenView = null
                        applyImmersive(false)
                    }
                }
                webMedia.webChromeClient = ytClient
                WebViewHelper.loadYoutube(webMedia, url)
                // Returns false, so the WebView still gets touches for its player controls while
                // the detector watches for swipes.
                webMedia.setOnTouchListener { _, event -> gestureDetector?.onTouchEvent(event); false }
            }
            tour -> {
                logMediaPlay("hls")
                webMedia.visibility = View.VISIBLE
                WebViewHelper.loadVideoPage(webMedia, url)
                // Returns true, so the page itself receives no touches and the gestures only drive
                // the panel.
                webMedia.setOnTouchListener { _, event -> gestureDetector?.onTouchEvent(event); true }
            }
            else -> {
                ivMedia.visibility = View.VISIBLE
                // Appends the shot time as a query, so each new shot gives a distinct URL.
                // Example: `url` plus "?t=" plus `shot_at`.
                val shot = url + (getProp("shot_at").takeIf { it.isNotEmpty() }?.let { "?t=${getProp("shot_at")}" } ?: "")
                logMediaPlay("photo")
                loadImage(ivMedia, shot)
            }
        }
    }

    /**
     * Downloads and decodes on the IO dispatcher, then switches to Main to touch the view. Because
     * the coroutine runs in `lifecycleScope`, it is cancelled when the activity is destroyed.
     */
    private fun loadImage(iv: ImageView, url: String) {
        lifecycleScope.launch(Dispatchers.IO) {
            val bmp = try {
                val conn = URL(url).openConnection() as HttpURLConnection
                // Waits up to 10s to connect and 20s to read. Any failure, including a decode that
                // yields null, leaves the ImageView unchanged.
                conn.connectTimeout = 10000
                conn.readTimeout = 20000
                val bytes = conn.inputStream.use { it.readBytes() }
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            } catch (_: Exception) { null }
            withContext(Dispatchers.Main) {
                if (bmp != null) { iv.setImageBitmap(bmp); alignFullscreenButton() }
            }
        }
    }

    /** 把全螢幕鈕對到媒體內容實際繪出區。 */
    private fun alignFullscreenButton() {
        // The button is pulled left and up by the letterbox margins, so it sits on the drawn
        // image's corner rather than the frame's corner.
        val btn = findViewById<View>(R.id.btnFullscreen)
        if (btn.visibility != View.VISIBLE) return  // 按鈕隱藏時不處理
        val frame = findViewById<View>(R.id.mediaFrame)
        val iv = findViewById<ImageView>(R.id.ivMedia)
        val d = iv.drawable
        // When there is no bitmap, no known size or no laid-out frame, any previous offset is
        // reset to 0.
        if (iv.visibility != View.VISIBLE || d == null || d.intrinsicWidth <= 0 || frame.width <= 0 || frame.height <= 0) {
            btn.translationX = 0f; btn.translationY = 0f; return
        }
        // Fit-center scale. Example: a 1000×600 frame with an 800×600 image gives scale min(1.25,
        // 1.0) = 1.0 and an 800×600 drawn area, so translationX = −100 and translationY = 0.
        val scale = minOf(frame.width.toFloat() / d.intrinsicWidth, frame.height.toFloat() / d.intrinsicHeight)
        val drawnW = d.intrinsicWidth * scale
        val drawnH = d.intrinsicHeight * scale
        // 依 letterbox 邊距把按鈕移入內容繪出區
        btn.translationX = -((frame.width - drawnW) / 2f)
        btn.translationY = -((frame.height - drawnH) / 2f)
    }

    // ---- 右下全螢幕 ----
    private fun setFullscreen(on: Boolean) {
        // Repeated calls with the same state are ignored, so analytics and layout changes run only
        // on a real transition.
        if (fullscreen == on) return
        fullscreen = on
        // 進入全螢幕時記錄
        if (on) {
            logEvent("live_fullscreen")
            AnalyticsLogger.logScreenViewWithParams(this, "實況全螢幕", mapOf("cat" to analyticsParams()["cat"]))
        }
        // Orientation and system bars change before the views do. The exit path below handles the
        // resulting relayout.
        applyImmersive(on)
        findViewById<ImageButton>(R.id.btnFullscreen).setImageResource(
            if (on) android.R.drawable.ic_menu_close_clear_cancel else R.drawable.ic_media_fullscreen
        )
        findViewById<View>(R.id.toolbar).visibility = if (on) View.GONE else View.VISIBLE
        val frame = findViewById<View>(R.id.mediaFrame)
        val overlay = findViewById<View>(R.id.overlayBlock)
        // While fullscreen is on, `setDetailExpanded` refuses changes, so the panel state saved in
        // `detailExpanded` is restored on exit.
        if (on) {
            // 全螢幕 → 媒體區填滿，隱藏面板
            overlay.visibility = View.GONE
            frame.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
            frame.requestLayout()
        } else {
            // 退出全螢幕：等 contentArea 重新排版後再還原媒體區與面板比例
            overlay.visibility = View.VISIBLE
            val contentArea = findViewById<View>(R.id.contentArea)
            // A one-shot listener reruns `layoutMedia` once `contentArea` has its post-exit
            // height, because `layoutMedia` sizes from that height.
            contentArea.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(v: View, l: Int, t: Int, r: Int, b: Int, ol: Int, ot: Int, or_: Int, ob: Int) {
                    v.removeOnLayoutChangeListener(this)  // 一次性
                    layoutMedia(animate = false)
                }
            })
            // The delayed call below repeats the same layout after 600ms, in case the listener
            // fires before the final size settles.
            contentArea.requestLayout()
            // 延遲後再排版一次作為兜底
            contentArea.postDelayed({ layoutMedia(animate = false) }, 600L)
        }
    }

    /** 進出沉浸式全螢幕：進入時鎖橫向並隱藏系統列，退出時還原。 */
    private fun applyImmersive(on: Boolean) {
        // Entering locks the screen to either landscape side; exiting returns orientation control
        // to the system. The native button and the web player's fullscreen both use this.
        requestedOrientation = if (on) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            else ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        if (on) {
            // Hidden system bars can be shown temporarily with a swipe without leaving immersive
            // mode.
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            controller.hide(WindowInsetsCompat.Type.systemBars())
        } else {
            controller.show(WindowInsetsCompat.Type.systemBars())
        }
    }

    // ---- GA4 共用 ----
    /** 記錄一次使用者互動事件，附上詳情頁共用參數。 */
    private fun logEvent(name: String, extra: Map<String, Any?> = emptyMap()) {
        // Extra keys are merged after the shared parameters, so on a key clash the extra value
        // wins.
        AnalyticsLogger.logEvent(this, name, analyticsParams() + extra)
    }

    /** GA4 共用參數：由 kind + props 算出。 */
    private fun analyticsParams(): Map<String, Any?> {
        // Recomputed on every call from `kind` and `props`, so nothing is cached between events.
        val detailType = ToggleKindMapper.toDetailType(kind)
        return ToggleKindMapper.buildReportParams(detailType, props)
    }

    /** 媒體開始播放事件：區分 mjpeg stream / hls / yt / 圖。 */
    private fun logMediaPlay(player: String) {
        // Sends only the `cat` value from the shared parameters, plus the player type and a fixed
        // `detail` value of 1.
        AnalyticsLogger.logEvent(this, "live_media_play", mapOf(
            "player" to player,
            "cat" to analyticsParams()["cat"],
            "detail" to 1,
        ))
    }

    /** 國道事件與無 id 的點位不顯示收藏鈕。 */
    private fun bindFavorite() {
        val btn = findViewById<ImageButton>(R.id.btnFav)
        // Service areas are stored under a converted key; every other kind uses its raw `id`.
        val favId = if (kind == "sa") FavoritesStore.toStorageKey(getProp("id")) else getProp("id")
        // Events and points with no id get no favorite button.
        if (kind == "evt" || getProp("id").isEmpty()) {
            btn.visibility = View.GONE
            return
        }
        btn.visibility = View.VISIBLE
        updateFavoriteIcon(btn, favId)
        btn.setOnClickListener {
            // Toggles the stored state, then reads it back for the icon, so the tint always shows
            // what is stored.
            val nowFav = FavoritesStore.toggleFavorite(this, favId)
            updateFavoriteIcon(btn, favId)
            // GA4：收藏行為（action=add/remove）
            logEvent("live_favorite", mapOf("action" to if (nowFav) "add" else "remove"))
            Toast.makeText(this, if (nowFav) "已加入我的最愛" else "已從我的最愛移除", Toast.LENGTH_SHORT).show()
        }
    }

    private fun updateFavoriteIcon(btn: ImageButton, favId: String) {
        // The tint is red for a stored favorite and white otherwise.
        val on = FavoritesStore.isFavorite(this, favId)
        btn.imageTintList = ColorStateList.valueOf(
            if (on) Color.parseColor("#FF5252") else Color.WHITE
        )
    }

    private fun bindMap() {
        // A missing coordinate reads as NaN. Longitude falls back to the `lon` key.
        val lat = props.optDouble("lat")
        val lng = props.optDouble("lng").let { if (it.isNaN()) props.optDouble("lon") else it }
        val mapView = findViewById<MapView>(R.id.mapLocation)

        // A latitude of exactly 0.0 counts as missing too, so the map is hidden instead of showing
        // a marker at the origin.
        if (lat.isNaN() || lng.isNaN() || lat == 0.0) {
            mapView.visibility = View.GONE
            return
        }

        val loc = LatLng(lat, lng)
        try {
            // The MapView needs its own `onCreate` before `getMapAsync`. Later lifecycle calls are
            // forwarded from `onResume`, `onPause` and `onDestroy`.
            mapView.onCreate(null)
            mapView.getMapAsync { g ->
                g.uiSettings.isMapToolbarEnabled = false
                g.moveCamera(CameraUpdateFactory.newLatLngZoom(loc, 15f))
                g.addMarker(MarkerOptions().position(loc))
                // Tapping the map opens the point in an external map app through a geo URI. If no
                // app can handle it, the exception is swallowed and nothing happens.
                g.setOnMapClickListener {
                    logEvent("live_external_open", mapOf("target" to "maps"))
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("geo:$lat,$lng?q=$lat,$lng")))
                    } catch (_: Exception) {}
                }
            }
        } catch (_: Exception) {}
    }

    private fun goBack() = finish()

    private fun getProp(k: String): String = props.optString(k)

    // ---- MJPEG 串流 ----
    private fun startStream(url: String) {
        // Records the URL for `onResume` and logs the play. It does not request frames itself.
        val ivMedia = findViewById<ImageView>(R.id.ivMedia)
        ivMedia.visibility = View.VISIBLE
        mediaStreamUrl = url
        logMediaPlay("mjpeg")
        // Each new frame is shown and the fullscreen button re-aligned to it. The status label
        // shows only while the loader reports that it is reconnecting.
        streamPlayer = MjpegFrameLoader(
            onBitmapLoaded = { bmp ->
                ivMedia.setImageBitmap(bmp)
                alignFullscreenButton()
            },
            onStatusChanged = { reconnecting ->
                findViewById<View>(R.id.tvStreamStatus).visibility = if (reconnecting) View.VISIBLE else View.GONE
            }
        )
    }

    // ---- 媒體區手勢：上下滑收合／展開資訊面板 ----
    private fun setupGestures(mediaFrame: View) {
        // The scroll threshold is 64dp. Example: at density 3 that is 192px of vertical finger
        // travel.
        val density = resources.displayMetrics.density
        val swipeThreshold = 64 * density
        // Captured by the listener and reset on each down event, so one gesture toggles the panel
        // at most once.
        var swiping = false  // 同一手勢只觸發一次

        // An existing detector is reused, so the web-player listeners that read `gestureDetector`
        // and the frame share one instance.
        val detector = gestureDetector ?: GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            // Returning true claims the gesture, so later scroll and fling events reach this
            // detector.
            override fun onDown(e: MotionEvent): Boolean {
                swiping = false
                return true
            }

            override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                // A fling counts only when it is mostly vertical and faster than 500 px/s. A
                // downward fling (positive velocity) expands the panel; an upward one collapses
                // it.
                if (swiping || abs(velocityY) <= abs(velocityX) || abs(velocityY) <= 500f) return false
                swiping = true
                setDetailExpanded(velocityY > 0)
                return true
            }

            override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
                // The first event can be null, in which case there is no start point to measure
                // from.
                if (e1 == null) return false
                val dy = e2.y - e1.y
                // Dragging down past the threshold expands the panel; dragging up collapses it.
                if (!swiping && abs(dy) > swipeThreshold) {
                    swiping = true
                    setDetailExpanded(dy > 0)
                }
                return true
            }
        })
        gestureDetector = detector

        // The detector's return value decides whether the frame consumes the touch.
        mediaFrame.setOnTouchListener { _, event -> detector.onTouchEvent(event) }
    }

    private fun setDetailExpanded(expand: Boolean) {
        // Ignored before media exists, while fullscreen is on, or when the state would not change.
        // This keeps animations from restarting on the same target.
        if (!mediaReady || fullscreen || expand == detailExpanded) return
        detailExpanded = expand
        layoutMedia(animate = true)
    }

    /**
     * Sizes the media frame and the panel for `detailExpanded`. Expanded means frame height equals
     * `contentArea` height and the panel is visible; collapsed means 42% of the display height and
     * a hidden, zero-height panel.
     */
    private fun layoutMedia(animate: Boolean) {
        val mediaFrame = findViewById<View>(R.id.mediaFrame)
        val overlayBlock = findViewById<View>(R.id.overlayBlock)
        val contentArea = findViewById<View>(R.id.contentArea)
        val total = contentArea.height
        // Before the first layout, the height is 0 and nothing is changed. This is why callers
        // post or wait for layout.
        if (total <= 0) return

        val displayH = resources.displayMetrics.heightPixels
        // Example: a 2000px display gives a collapsed frame height of 840px.
        val halfH = (displayH * 0.42f).toInt()  // 收合：媒體區 = 42% 裝置高
        val targetFrameH = if (detailExpanded) total else halfH
        // Caches the panel's height the first time it is nonzero, because the panel measures 0
        // after collapsing.
        if (detailMeasuredHeight == 0 && overlayBlock.height > 0) detailMeasuredHeight = overlayBlock.height
        val targetDetailH = if (detailExpanded) detailMeasuredHeight else 0
        val targetAlpha = if (detailExpanded) 1f else 0f

        // 面板收合時才顯示展開按鈕
        findViewById<View>(R.id.btnDetailClose).visibility =
            if (detailExpanded) View.GONE else View.VISIBLE

        // Cancels any running animation, so two animations never write the same layout params.
        mediaHeightAnim?.cancel()
        // Animates only when the frame already has a height. Otherwise it jumps straight to the
        // target.
        if (animate && mediaFrame.height != 0) {
            val startFrameH = mediaFrame.height
            val startDetailH = overlayBlock.height
            val startAlpha = overlayBlock.alpha
            val anim = ValueAnimator.ofFloat(0f, 1f).apply {
                duration = 300
                interpolator = AccelerateDecelerateInterpolator()
                // Interpolates frame height, panel height and panel alpha from their start values
                // to the targets with one fraction `t`.
                addUpdateListener {
                    val t = it.animatedValue as Float
                    mediaFrame.layoutParams.height = (startFrameH + (targetFrameH - startFrameH) * t).toInt()
                    mediaFrame.requestLayout()
                    overlayBlock.layoutParams.height = (startDetailH + (targetDetailH - startDetailH) * t).toInt()
                    overlayBlock.alpha = startAlpha + (targetAlpha - startAlpha) * t
                    overlayBlock.requestLayout()
                }
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        // After expanding, the panel goes back to WRAP_CONTENT, so content changes
                        // can resize it.
                        if (detailExpanded) {
                            overlayBlock.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                            overlayBlock.requestLayout()
                        }
                    }
                })
            }
            anim.start()
            mediaHeightAnim = anim
        } else {
            mediaFrame.layoutParams.height = targetFrameH
            mediaFrame.requestLayout()
            overlayBlock.alpha = targetAlpha
            // The panel height is forced to 0 only when collapsing; the expanded case keeps its
            // current layout params.
            if (!detailExpanded) {
                // 收合時面板高度固定為 0
                overlayBlock.layoutParams.height = 0
                overlayBlock.requestLayout()
            }
        }
    }

    // ---- 生命週期 ----
    override fun onPause() {
        // 離開畫面時中斷 MJPEG 串流，返回再續傳
        streamPlayer?.cancelCurrent()
        // Both the WebView and the MapView need explicit pause calls, even when they are hidden.
        findViewById<WebView>(R.id.webMedia).onPause()
        findViewById<MapView>(R.id.mapLocation).onPause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        findViewById<WebView>(R.id.webMedia).onResume()
        findViewById<MapView>(R.id.mapLocation).onResume()
        // Restarts the last stream URL. Pages with no loader, or no URL, skip this step.
        mediaStreamUrl?.let { streamPlayer?.startStream(it) }
    }

    override fun onDestroy() {
        // Cancels the animation first, so its update listener does not touch views during
        // teardown.
        mediaHeightAnim?.cancel()
        streamPlayer?.shutdown()
        streamPlayer = null
        findViewById<MapView>(R.id.mapLocation).onDestroy()
        // Tears down the WebView in order: clear it, blank the page, detach it from its parent,
        // then destroy it.
        val wv = findViewById<WebView>(R.id.webMedia)
        WebViewHelper.clearWebView(wv)
        wv.loadUrl("about:blank")
        (wv.parent as? ViewGroup)?.removeView(wv)
        wv.destroy()
        super.onDestroy()
    }

    override fun onBackPressed() {
        // Back first closes the web player's fullscreen, then native fullscreen, and leaves the
        // page only when neither is active.
        when {
            // Notifies the player's callback, then runs the same restore as `onHideCustomView`.
            ytFullscreenView != null -> { ytFullscreenCallback?.onCustomViewHidden(); ytClient?.onHideCustomView() }  // 先退 YouTube 全螢幕（還原沉浸式）
            fullscreen -> setFullscreen(false)   // 全螢幕先退回，不直接離開 detail
            else -> super.onBackPressed()
        }
    }
}
