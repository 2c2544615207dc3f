package com.norrator.getweatherAPP.report

import android.animation.ValueAnimator
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.webkit.WebView
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.exoplayer.ExoPlayer
import com.norrator.getweatherAPP.R
import kotlinx.coroutines.launch
import org.maplibre.android.MapLibre
import org.maplibre.android.maps.ImageContent
import org.maplibre.android.maps.ImageStretches
import org.maplibre.android.maps.MapView

class ReportMapActivity : AppCompatActivity(), LiveSearchSheet.SheetHost {
    /** 上次 onPause 的時間戳，resume 時用來判斷是否需要重新整理。 */
    private var lastPauseTime: Long = 0L

    /** 目前顯示的圖層："typhoon"、"live"、"radar"、"lightning"。 */
    private var activeLayer: String? = null

    private var player: ExoPlayer? = null

    /** 雷達圖層控制器。 */
    private var radarLayer: RadarLayerController? = null
    private var lightningLayer: LightningLayerController? = null
    private var typhoonLayer: TyphoonLayerController? = null
    private var infoCallback: ((Any) -> Unit)? = null
    private var premiumRadarListener: ((Any) -> Unit)? = null

    /** 即時天氣圖層控制器。 */
    private var liveLayer: LiveLayerController? = null
    /**
     * Exposes the live layer to the search sheet. It stays null until the layer exists.
     */
    override val controller: LiveLayerController? get() = liveLayer

    /** 目前資訊卡顯示的攝影機 id。 */
    private var currentCameraId: String? = null

    private var streamPlayer: StreamPlayer? = null
    private lateinit var mapView: MapView
    private var contentView: View? = null
    private var indicatorIcon: ImageView? = null
    private var progressSpin: RotateAnimation? = null
    private var fadeAnimator: ValueAnimator? = null
    private var adController: AdController? = null
    private var compassEnabled: Boolean = false
    private var searchSource: String? = null
    private var livePair: Pair<String, String>? = null
    private var lastViewportFetchTime: Long = 0L
    private var pendingStreamRequest: Boolean = false
    private var pendingRequestCount: Int = 0
    private val locationListener: () -> Unit
    private val memberListener: (Any) -> Unit
    private val uiHandler = Handler(Looper.getMainLooper())
    private val delayHandler = Handler(Looper.getMainLooper())

    override fun attachBaseContext(newBase: Context) {
        // Wrapping here applies the font scaling before any resource is inflated.
        super.attachBaseContext(FontScaleContexts.wrap(newBase, chinese = true))
    }

    /** 點在雷達透明度列與其按鈕以外的地方時，收起透明度列。 */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Checked only on ACTION_DOWN, so the bar closes once per gesture. The event is still
        // passed on, so the tapped view also receives it.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            val opacityBar = findViewById<View>(R.id.radarOpacityBar)
            if (opacityBar.visibility == View.VISIBLE) {
                val opacityButton = findViewById<View>(R.id.btnRadarOpacity)
                if (!isTouchInside(ev, opacityBar) && !isTouchInside(ev, opacityButton)) {
                    hideRadarOpacityBar(true)
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // MapLibre has to be initialised before setContentView inflates the MapView, so this call
        // must stay ahead of the layout.
        MapLibre.getInstance(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report_map)

        setupToolbar()
        registerLayoutListener()
        setupAdContainer()

        findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)
            .setNavigationOnClickListener { onCloseClick(this, it) }

        mapView = findViewById(R.id.mapView)
        // Every MapView lifecycle call (create, start, resume, pause, stop, save, low memory,
        // destroy) is forwarded from the matching activity callback.
        mapView.onCreate(savedInstanceState)

        contentView = findViewById(R.id.progress_panel)
        indicatorIcon = findViewById(R.id.progress_icon)

        contentView?.setBackgroundColor(Color.TRANSPARENT)

        // Spins 0 to -140 degrees (counter-clockwise) around the icon centre. Each 1.5 s cycle
        // restarts from 0, and it repeats endlessly.
        progressSpin = RotateAnimation(
            0f, -140f,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f,
        ).apply {
            interpolator = LinearInterpolator()
            repeatCount = Animation.INFINITE
            duration = 1500
        }
        animateControlsVisible(true)
        findViewById<View>(R.id.fabCompose).setOnClickListener {
            openCompose(this, it)
        }
        findViewById<android.widget.ImageButton>(R.id.btnRefresh).setOnClickListener { onRefreshClick(this, it) }
        findViewById<android.widget.ImageButton>(R.id.btnZoomIn).setOnClickListener { onZoomInClick(this, it) }
        findViewById<android.widget.ImageButton>(R.id.btnZoomOut).setOnClickListener { onZoomOutClick(this, it) }
        findViewById<android.widget.ImageButton>(R.id.btnLocate).setOnClickListener { onLocateClick(this, it) }
        findViewById<android.widget.ImageButton>(R.id.btnCompass).setOnClickListener { onCompassToggleClick(this, it) }
        findViewById<android.widget.TextView>(R.id.btnMine).setOnClickListener { onMyReportsClick(this, it) }
        findViewById<com.google.android.material.card.MaterialCardView>(R.id.previewCard).setOnClickListener { onOpenDetailClick(this, it) }
        findViewById<android.widget.ImageButton>(R.id.previewClose).setOnClickListener { onPreviewCloseClick(this, it) }
        findViewById<android.widget.ImageButton>(R.id.typhoonInfoClose)
            .setOnClickListener { onTyphoonInfoCloseClick(this, it) }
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
                // Stops here so memberInit and push registration never run without a signed-in
                // member.
                return@launch
            }
            // 每次啟動呼叫 memberInit；會員編號變更且有待處理貼文時重新載入。
            try {
                val init = ReportApiClient.memberInit()
                // Push registration runs only after memberInit succeeds. Any failure in this block
                // is only logged, and the map stays usable.
                PushDeviceManager.register(this@ReportMapActivity)
                if (MemberAuthManager.saveMemberNo(this@ReportMapActivity, init.memberNo) &&
                    pendingPostsOf(this@ReportMapActivity).isNotEmpty()
                ) {
                    reloadMapState(this@ReportMapActivity)
                }
            } catch (e: Exception) {
                Log.w("ReportMap", "memberInit 失敗", e)
            }
        }

        mapView.getMapAsync { map -> onMapReady(this, map) }
    }

    /**
     * Holds a bitmap together with its stretchable ranges and content box, as needed for a
     * stretchable map image.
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
        adController?.destroyAd()
        // Listeners held by the shared managers are removed first, so they cannot call back into a
        // destroyed activity.
        ProManager.removeListener(locationListener)
        PremiumManager.removeListener(memberListener)
        infoCallback?.let { PremiumManager.unregisterCallback(PremiumFeature.TYPHOON_MODELS, it) }
        premiumRadarListener?.let { PremiumManager.unregisterCallback(PremiumFeature.RADAR_CONV, it) }
        PremiumManager.clearPending(this)
        // Layers are released before mapView.onDestroy, while the map and its style still exist.
        radarLayer?.release()
        typhoonLayer?.detachStyle()
        lightningLayer?.detachFromStyle()
        liveLayer?.detachStyle()
        // Passing null removes every pending task on both handlers, so no delayed work runs after
        // the activity is gone.
        uiHandler.removeCallbacksAndMessages(null)
        delayHandler.removeCallbacksAndMessages(null)
        stopSensors()
        fadeAnimator?.cancel()
        releasePlayer()
        mapView.onDestroy()
        super.onDestroy()
    }

    override fun onPause() {
        adController?.pauseAd()
        bottomSheet.dismiss(false)
        // Camera preferences are saved only while the live layer is the active one.
        if (activeLayer == "live") saveCameraPrefs()
        radarLayer?.stopPlayback(switchBackToTimestamp = false)
        streamPlayer?.cancelCurrent()
        findViewById<WebView>(R.id.cameraInfoWeb).onPause()  // 暫停資訊卡 WebView
        stopSensors()
        lastPauseTime = System.currentTimeMillis()  // 記錄暫停時間
        mapView.onPause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        mapView.onResume()

        // Refreshes only after more than 5 minutes away (300000 ms). A value of 0 means no pause
        // was recorded, so the first resume after creation never triggers a reload.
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
        // Cleared so that a later resume without a matching pause cannot trigger a second refresh.
        lastPauseTime = 0L  // 重置時間戳

        adController?.refresh()
        PremiumManager.expireIfElapsed(PremiumFeature.TYPHOON_MODELS)
        PremiumManager.expireIfElapsed(PremiumFeature.RADAR_CONV)
        // onPause always stops the sensors. They are restarted here only if the compass is
        // switched on.
        if (compassEnabled) startSensors()
        liveLayer?.onFavoritesChanged()
        findViewById<WebView>(R.id.cameraInfoWeb).onResume()
        // onPause cancelled the stream, so it is restarted here, but only if the camera card is
        // still showing.
        currentCameraId?.let { id ->
            if (findViewById<View>(R.id.cameraInfoCard).visibility == View.VISIBLE) streamController.startStream(id)
        }
    }

    override fun onStart() {
        super.onStart()
        mapView.onStart()
    }

    override fun onStop() {
        // The player is only paused here. It is released in onDestroy.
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
        // grantResults can be empty when the request is interrupted. Only the first result is
        // checked.
        if (requestCode == REQUEST_LOCATION &&
            grantResults.isNotEmpty() &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED
        ) {
            refreshAfterPermission()
        }
    }

    override fun onEntrySelected(entry: LiveSearchSheet.SearchEntry) {
        searchSource = "search"
        when (entry.kind) {
            "road" -> focusLiveItem(entry)
            else -> {
                // Non-road entries are stored as a kind-to-key pair before focusing.
                livePair = entry.kind to entry.key
                focusSearchResult(entry.kind)
            }
        }
    }

    /** 切換即時圖層「只顯示我的最愛」；尚無最愛時只提示。 */
    private fun toggleFavoritesOnly() {
        val layer = liveLayer ?: return
        // Only switching the filter on is blocked. Switching it off is always allowed, even with
        // no favourites saved.
        if (!layer.favoritesOnly && LiveFavorites.load(this).isEmpty()) {
            Toast.makeText(
                this,
                "尚無我的最愛，請先在攝影機或電子告示詳情頁點愛心加入",
                Toast.LENGTH_LONG,
            ).show()
            return
        }
        layer.favoritesOnly = !layer.favoritesOnly
        updateFavoriteIcon()
        updateLiveChips()
        saveCameraPrefs()
        AnalyticsLogger.logEvent(this, "live_fav_mode", mapOf("on" to layer.favoritesOnly))
        Toast.makeText(
            this,
            if (layer.favoritesOnly) "顯示我的最愛中" else "已恢復顯示全部",
            Toast.LENGTH_SHORT,
        ).show()
    }

    /** 按返回鍵時：若預覽卡正在顯示，先收起預覽；否則執行預設動作。 */
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // While the preview card is visible, back only closes the preview and does not leave the
        // screen.
        if (findViewById<View>(R.id.previewCard).visibility == View.VISIBLE) {
            dismissPreview()
        } else {
            super.onBackPressed()
        }
    }

    companion object {
        /**
         * Must match the request code used when asking for location permission, or the result is
         * ignored.
         */
        private const val REQUEST_LOCATION = 3001
    }
}
