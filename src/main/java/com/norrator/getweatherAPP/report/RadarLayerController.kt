/*
 * Shows radar images on a MapLibre raster layer for either the last 24 hours or a single day, with
 * an optional convection overlay and extrapolated forecast frames. Scope data loaded by loadScope
 * fills frameCache, bounds and latestFrameUrl. showSelected then picks the instant, history or
 * forecast image, serving it from frameLru or launching loadLatest or loadRemoteFrame. Every image
 * reaches the map through applyBitmapFor, which drops any result whose token matches neither
 * requestToken nor playGeneration. Playback prefetches a time window into the LRU, and a
 * main-looper Runnable steps through it, while a second Runnable periodically asks the host to
 * refresh the live scope. attach must supply a Style before anything is drawn, and detach and
 * release invalidate pending work by bumping the tokens.
 */
package com.norrator.getweatherAPP.report

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.maplibre.android.geometry.LatLngQuad
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.RasterLayer
import org.maplibre.android.style.sources.ImageSource

/**
 * 雷達圖層控制：在 IO 執行緒下載並解碼幀 Bitmap，再依播放 generation 貼到圖層。
 *
 * 檢視範圍（[selectedScope]）為 "24h"（最近24小時）或 yyyyMMdd；所選幀（[selectedKey]）為
 * null（即時）、yyyyMMddHHmm（歷史幀）或 "fN"（N 分鐘後的外推預測）。
 */
class RadarLayerController(
    private val map: MapLibreMap,
    private val scope: CoroutineScope
) : ObservationSource {

    /**
     * PAUSED keeps playFrames and playIndex, so resuming continues from the same frame; only a
     * start from STOPPED records keyBeforePlay.
     */
    enum class PlayState { PLAYING, PAUSED, STOPPED }

    /** 外插預測的運動向量、¼ 解析度底圖、底圖細格密度，以及所依據的即時幀鍵。 */
    class NowcastState(val motion: MotionEstimator.Motion, val base: Bitmap, val fine: FloatArray, val key: String)

    companion object {
        private const val SRC_ID = "radar-src"
        private const val LAYER_ID = "radar-layer"
        private const val CONV_SRC_ID = "radar-conv-src"
        private const val CONV_LAYER_ID = "radar-conv-layer"
        private const val POST_PIN_LAYER = "post-pin"
        /**
         * Serves both as the frameCache key and as the selectedScope value of the live range.
         */
        private const val LIVE_SCOPE = "24h"
        /**
         * LRU key for the instant image, kept apart from the yyyyMMddHHmm keys of history frames.
         */
        private const val INSTANT_KEY = "instant"
        /**
         * Delay between playTask ticks, including ticks that find their frame still missing.
         */
        private const val FRAME_INTERVAL_MS = 500L
        /** 播放幀以 ¼ 解析度解碼（同外推底圖）。 */
        private const val PLAY_SAMPLE = 4

        /** 建立共用的幀下載 client（磁碟快取）。 */
        fun preload(ctx: Context) = RadarHttp.init(ctx)

        /** "fN" 為外推預測幀。 */
        fun isForecastKey(key: String?): Boolean = key != null && key.startsWith("f")

        /** "f30" → 30（分鐘）。 */
        fun parseMinutes(key: String): Int = key.substring(1).toInt()

        /** 外推步數：以 10 分鐘為一整步，"f30" → 30。 */
        fun leadOf(key: String): Int = parseMinutes(key)

        /** 播放動畫可選的最近時數。 */
        fun playbackHourOptions(): List<Int> = listOf(1, 2, 3, 6)
    }

    /** 下載或解碼失敗、且該幀仍屬目前播放 generation 時呼叫。 */
    var onFrameLoadFailed: (() -> Unit)? = null
    /**
     * Fired when the frame list or nowcastTimes may have changed, so the host should re-read items
     * and nowcastTimes.
     */
    var onFramesReady: (() -> Unit)? = null
    var onTimeText: ((String) -> Unit)? = null
    var onFrameChanged: (() -> Unit)? = null
    /**
     * Receives inFlightCount > 0 on every adjustInFlightFor call, so the same value may arrive
     * repeatedly.
     */
    var onLoadingChanged: ((Boolean) -> Unit)? = null
    var onRefreshNeeded: (() -> Unit)? = null
    var onPlayStateChanged: ((PlayState) -> Unit)? = null

    // ── 檢視範圍資料（由 loadScope 寫入） ──
    var bounds: RadarBounds? = null
    /** 即時幀網址（最近24小時資料的 latest.url）。 */
    var latestFrameUrl: String? = null
    /** 即時幀的 meta 網址。 */
    var latestMetaUrl: String? = null
    /**
     * Period of refreshTask and the staleness threshold in attach; 600 becomes 600_000 ms.
     */
    var refreshSeconds: Int = 600
    /**
     * Keyed by scope ("24h" or yyyyMMdd); setFilter and attach treat the presence of a key as
     * "already loaded".
     */
    val frameCache = HashMap<String, List<RadarFrame>>()
    /**
     * A scope may map to null; hasConvFrames and syncConvLayer treat that the same as having no
     * convection frames.
     */
    val convBuckets = HashMap<String, ConvData?>()
    /**
     * Starts at 0, so the first attach always finds the live scope stale.
     */
    var lastFetchMillis = 0L
    /** 目前檢視範圍鍵："24h" 或 yyyyMMdd。 */
    var selectedScope: String = LIVE_SCOPE
    /**
     * While a scope key stays in this set, further loadScopeFor calls for it return without
     * starting a second load.
     */
    val pendingKeys = HashSet<String>()

    // ── 幀顯示 ──
    var requestToken = 0
    /**
     * Bumped by showSelected while stopped, by start and stop of playback, and by detach;
     * loadRemoteFrame and the playback prefetches compare against it.
     */
    var playGeneration = 0
    /**
     * Its byteCount sizes frames in startPlayback, and maybeComputeNowcast uses it as the newest
     * image.
     */
    var lastBitmap: Bitmap? = null
    /**
     * Keys are frame times or INSTANT_KEY; startPlayback checks a whole window against maxSize
     * before playing.
     */
    val frameLru = BitmapLruCache(61_200_000)
    /** 即時幀的時間（yyyyMMddHHmm）；null 表示待由最近24小時資料重新取得。 */
    var latestTime: String? = null
    /**
     * Frame times with a prefetch already launched; add returning false keeps the same frame from
     * downloading twice.
     */
    val inFlight = HashSet<String>()

    /** null=即時；yyyyMMddHHmm=歷史幀；"fN"=外推預測。 */
    var selectedKey: String? = null
        private set
    var playState: PlayState = PlayState.STOPPED
        private set
    var isConvOn: Boolean = false
        private set
    /** 可選的外推分鐘數（運動估計可靠時才有；僅最近24小時範圍）。 */
    var nowcastTimes: List<Int> = emptyList()
        get() = if (selectedDay == null) field else emptyList()
        private set

    /**
     * Applied to both layers if they exist; layers created later read the current value on
     * creation.
     */
    var opacity: Float = 0.7f
        set(value) {
            field = value
            style?.getLayer(LAYER_ID)?.setProperties(PropertyFactory.rasterOpacity(value))
            style?.getLayer(CONV_LAYER_ID)?.setProperties(PropertyFactory.rasterOpacity(value))
        }

    private var style: Style? = null
    /**
     * True between attach and detach; it gates refresh rescheduling and the visibility of newly
     * created layers.
     */
    private var active = false
    /**
     * null means the live scope; setFilter keeps it in step with selectedScope.
     */
    private var selectedDay: String? = null
    private var inFlightCount = 0
    private var nowcast: NowcastState? = null
    /**
     * Prevents a second nowcast computation from starting while one is running.
     */
    private var nowcastRunning = false
    /**
     * URL of the instant image cached under INSTANT_KEY; when latestFrameUrl differs, showSelected
     * downloads again.
     */
    private var latestUrl: String? = null
    private var playFrames: List<RadarFrame> = emptyList()
    private var playIndex = 0
    private var keyBeforePlay: String? = null
    /**
     * Incremented on every convection request or hide, so only the newest syncConvLayer call may
     * draw.
     */
    private var convToken = 0
    private var convShown: RadarFrame? = null
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Reposts itself while active, so it keeps firing every refreshSeconds until detach removes
     * it.
     */
    private val refreshTask = object : Runnable {
        override fun run() {
            // Only the live scope refreshes; the host decides whether the layer is still shown.
            if (active && selectedDay == null) onRefreshNeeded?.invoke()
            if (active) handler.postDelayed(this, refreshSeconds * 1000L)
        }
    }

    /**
     * The index advances only after a frame is shown; with 6 frames it wraps from 5 back to 0.
     */
    private val playTask = object : Runnable {
        override fun run() {
            // Returning without reposting ends the loop; pause and stop also remove any pending
            // tick.
            if (playState != PlayState.PLAYING || playFrames.isEmpty()) return
            val frame = playFrames[playIndex % playFrames.size]
            val bmp = frameLru.get(frame.time)
            val quad = bounds?.toLatLngQuad()
            // A frame still downloading holds the animation on the current one.
            if (bmp != null && quad != null) {
                // Set before applyBitmapFor so that its LRU put and time text refer to the playing
                // frame.
                selectedKey = frame.time
                applyBitmapFor(bmp, quad, playGeneration)
                playIndex = (playIndex + 1) % playFrames.size
            }
            handler.postDelayed(this, FRAME_INTERVAL_MS)
        }
    }

    // ── ObservationSource ──

    override val name: String get() = selectedKey ?: ""

    override val isInstant: Boolean get() = selectedKey == null

    override val isLast24Hours: Boolean get() = selectedDay == null

    override val label: String get() = title

    /**
     * A yyyyMMdd day becomes MM/dd.
     */
    override fun getDateLabel(): String =
        selectedDay?.let { "${it.substring(4, 6)}/${it.substring(6, 8)}" } ?: "最近24小時"

    /**
     * Pairs each frame time with whether that frame has a URL.
     */
    override val items: List<Pair<String, Boolean>>
        get() = frames().map { it.time to it.url.isNotEmpty() }

    /** 切換檢視日期（null=最近24小時）。 */
    override fun setFilter(filter: String?) {
        // The old key belongs to the previous scope, so playback stops without restoring it.
        stopPlayback(switchBackToTimestamp = false)
        selectedDay = filter
        selectedScope = filter ?: LIVE_SCOPE
        selectedKey = null
        // A cached scope is shown at once; otherwise loadScopeFor ends in onScopeReady.
        if (frameCache.containsKey(selectedScope)) {
            onFramesReady?.invoke()
            onScopeReady()
        } else {
            loadScopeFor(filter)
        }
    }

    /** 點選時間 chip：歷史幀 yyyyMMddHHmm 或外推 "fN"。 */
    override fun setSelected(key: String) {
        if (playState != PlayState.STOPPED) stopPlayback(switchBackToTimestamp = false)
        selectedKey = key
        showSelected()
    }

    /** 回到即時幀（最近24小時）。 */
    override fun refresh() {
        if (playState != PlayState.STOPPED) stopPlayback(switchBackToTimestamp = false)
        selectedKey = null
        // From a day scope, setFilter(null) switches to the live scope and handles loading and
        // showing it.
        if (selectedDay != null) {
            setFilter(null)
            return
        }
        onFramesReady?.invoke()
        showSelected()
        scheduleRefresh()
    }

    // ── 圖層掛載 ──

    fun attach(style: Style) {
        this.style = style
        active = true
        setLayersVisible(true)
        val stale = System.currentTimeMillis() - lastFetchMillis > refreshSeconds * 1000L
        // Reloads when the scope was never loaded or the live scope is stale; cached day scopes
        // are not reloaded here.
        if (!frameCache.containsKey(selectedScope) || (selectedDay == null && stale)) {
            loadScopeFor(selectedDay)
        } else {
            onFramesReady?.invoke()
            showSelected()
        }
        scheduleRefresh()
    }

    fun detach() {
        active = false
        stopPlayback(switchBackToTimestamp = false)
        handler.removeCallbacks(refreshTask)
        // Loads still running are dropped when they finish.
        requestToken++
        playGeneration++
        inFlightCount = 0
        onLoadingChanged?.invoke(false)
        setLayersVisible(false)
    }

    fun release() {
        // The style is cleared after detach, so coroutine results arriving late find no style and
        // return.
        detach()
        style = null
        frameLru.evictAll()
        lastBitmap = null
        nowcast = null
    }

    /** 重新下載目前檢視範圍。 */
    fun refreshFrames() {
        loadScopeFor(selectedDay)
    }

    fun selectFrame(index: Int) {
        // Out-of-range indexes are ignored.
        frames().getOrNull(index)?.let { setSelected(it.time) }
    }

    /**
     * True only when the scope's bucket exists, is non-null and has frames.
     */
    fun hasConvFrames(): Boolean = convBuckets[selectedScope]?.frames?.isNotEmpty() == true

    fun setConvVisible(visible: Boolean) {
        isConvOn = visible
        syncConvLayer()
    }

    // ── 播放 ──

    /** 播放最近 [hours] 小時的幀；快取放不下整段時回 false。 */
    fun startPlayback(hours: Int): Boolean {
        val all = frames()
        val last = all.lastOrNull() ?: return false
        // Keeps frames strictly newer than the cutoff; with hours = 1 and a last frame at 12:00,
        // 11:10 through 12:00 are kept and 11:00 is not.
        val cutoff = parseTime(last.time) - hours * 3_600_000L
        val window = all.filter { parseTime(it.time) > cutoff }
        // Sampling at 4 divides each dimension by 4, so bytes drop 16-fold; a 4,000,000-byte image
        // gives 250,000, and 12 frames need 3,000,000. With no lastBitmap the estimate is 0.
        val perFrame = (lastBitmap?.byteCount ?: 0) / (PLAY_SAMPLE * PLAY_SAMPLE)
        if (perFrame.toLong() * window.size > frameLru.maxSize()) return false
        handler.removeCallbacks(playTask)
        // Recorded only from STOPPED, so restarting during playback keeps the key from before the
        // first start.
        if (playState == PlayState.STOPPED) keyBeforePlay = selectedKey
        // Bumping both tokens invalidates single-frame loads still pending.
        requestToken++
        playGeneration++
        playFrames = window
        playIndex = 0
        playState = PlayState.PLAYING
        onPlayStateChanged?.invoke(playState)
        val gen = playGeneration
        for (frame in window) {
            // Launches only for frames not cached and not already in flight; gen lets prefetches
            // from an older start be recognised.
            if (frameLru.get(frame.time) == null && inFlight.add(frame.time)) {
                scope.launch { prefetchWindow(gen, this@RadarLayerController, frame.time) }
            }
        }
        // The first tick runs immediately rather than after FRAME_INTERVAL_MS.
        handler.post(playTask)
        return true
    }

    fun pausePlayback() {
        if (playState != PlayState.PLAYING) return
        handler.removeCallbacks(playTask)
        playState = PlayState.PAUSED
        onPlayStateChanged?.invoke(playState)
    }

    fun resumePlayback() {
        if (playState != PlayState.PAUSED) return
        playState = PlayState.PLAYING
        onPlayStateChanged?.invoke(playState)
        handler.post(playTask)
    }

    fun togglePlayback() {
        when (playState) {
            PlayState.PLAYING -> pausePlayback()
            PlayState.PAUSED -> resumePlayback()
            // Starts with the first option, 1 hour; if startPlayback returns false the state stays
            // STOPPED.
            PlayState.STOPPED -> startPlayback(playbackHourOptions().first())
        }
    }

    /** 停止播放；[switchBackToTimestamp] 時回到播放前所選的幀。 */
    fun stopPlayback(switchBackToTimestamp: Boolean = true) {
        if (playState == PlayState.STOPPED) return
        handler.removeCallbacks(playTask)
        // Invalidates the prefetches of the stopped window.
        playGeneration++
        playFrames = emptyList()
        playState = PlayState.STOPPED
        onPlayStateChanged?.invoke(playState)
        if (switchBackToTimestamp) {
            selectedKey = keyBeforePlay
            showSelected()
        }
    }

    // ── 供 loadScope / loadLatest / prefetchWindow 使用 ──

    fun fetchBytesOf(url: String): ByteArray = RadarHttp.fetchBytes(url)

    fun adjustInFlightFor(delta: Int) {
        // Clamped at zero before the loading flag is reported.
        inFlightCount = (inFlightCount + delta).coerceAtLeast(0)
        onLoadingChanged?.invoke(inFlightCount > 0)
    }

    /** 把幀貼到雷達圖層並通知畫面；token 過期者不貼。 */
    fun applyBitmapFor(bitmap: Bitmap, quad: LatLngQuad, token: Int) {
        // showSelected passes requestToken for instant and forecast images and playGeneration for
        // history frames, so either may match.
        if (token != requestToken && token != playGeneration) return
        val st = style ?: return
        val source = st.getSourceAs<ImageSource>(SRC_ID)
        // The first image creates the source and a layer below POST_PIN_LAYER, hidden if the
        // controller is not active.
        if (source == null) {
            st.addSource(ImageSource(SRC_ID, quad, bitmap))
            st.addLayerBelow(
                RasterLayer(LAYER_ID, SRC_ID).withProperties(
                    PropertyFactory.rasterOpacity(opacity),
                    PropertyFactory.visibility(if (active) "visible" else "none")
                ),
                POST_PIN_LAYER
            )
        } else {
            source.setCoordinates(quad)
            source.setImage(bitmap)
        }
        val key = selectedKey
        // Forecast images are not cached; the instant image goes under INSTANT_KEY, other frames
        // under their time.
        if (!isForecastKey(key)) frameLru.put(key ?: INSTANT_KEY, bitmap)
        onFrameChanged?.invoke()
        onTimeText?.invoke(timeText())
    }

    /** 預先下載一個時間鍵的幀到快取。 */
    suspend fun cacheFrame(key: String) {
        // Uses the same 1/4 sampling as playback; on failure it logs and caches nothing.
        if (frameLru.get(key) != null) return
        val frame = frames().firstOrNull { it.time == key } ?: return
        val bmp = withContext(Dispatchers.IO) {
            runCatching {
                val bytes = fetchBytesOf(frame.url)
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = PLAY_SAMPLE })
            }.onFailure { Log.w("RadarLayer", "預載幀失敗 ${frame.url}", it) }.getOrNull()
        } ?: return
        frameLru.put(key, bmp)
    }

    /** 依目前所選幀更新對流胞圖層（預測幀與關閉時隱藏）。 */
    fun syncConvLayer() {
        val st = style ?: return
        val conv = convBuckets[selectedScope]
        val key = selectedKey
        // Forecast frames hide the overlay; the instant view uses the newest frame time.
        val shownTime = if (isForecastKey(key)) null else key ?: frames().lastOrNull()?.time
        // Takes the last conv frame in list order whose time is not after shownTime; equal-length
        // yyyyMMddHHmm strings compare in time order.
        val frame = if (isConvOn && conv != null && shownTime != null) conv.frames.lastOrNull { it.time <= shownTime } else null
        if (frame == null) {
            // Bumping the token also discards any decode still running.
            convToken++
            st.getLayer(CONV_LAYER_ID)?.setProperties(PropertyFactory.visibility("none"))
            return
        }
        // The same frame already drawn only has its visibility restored, without a download.
        if (frame == convShown && st.getSource(CONV_SRC_ID) != null) {
            st.getLayer(CONV_LAYER_ID)?.setProperties(PropertyFactory.visibility(if (active) "visible" else "none"))
            return
        }
        val token = ++convToken
        scope.launch {
            val bmp = decodeConvFrame(frame) ?: return@launch
            val current = style ?: return@launch
            // A newer request or a hide since launch wins, and this result is dropped.
            if (token != convToken) return@launch
            // conv is non-null here because frame is only non-null when conv is.
            val quad = conv!!.bounds.toLatLngQuad()
            val source = current.getSourceAs<ImageSource>(CONV_SRC_ID)
            if (source == null) {
                current.addSource(ImageSource(CONV_SRC_ID, quad, bmp))
                current.addLayerBelow(RasterLayer(CONV_LAYER_ID, CONV_SRC_ID).withProperties(PropertyFactory.rasterOpacity(opacity)), POST_PIN_LAYER)
            } else {
                source.setCoordinates(quad)
                source.setImage(bmp)
            }
            current.getLayer(CONV_LAYER_ID)?.setProperties(PropertyFactory.visibility(if (active) "visible" else "none"))
            // Set only after drawing, so a dropped decode never marks a frame as shown.
            convShown = frame
        }
    }

    /** 最近24小時資料就緒後估計雲系位移，得出可選的外推分鐘數。 */
    fun maybeComputeNowcast() {
        val frames = frameCache[LIVE_SCOPE] ?: return
        val baseKey = latestFrameUrl ?: frames.lastOrNull()?.time ?: return
        // Skips while a computation runs or when the result already belongs to this base key.
        if (nowcastRunning || nowcast?.key == baseKey) return
        val latest = lastBitmap
        val useLatest = latest != null
        // The latest image is the newest frame itself, so with it the two frames before it are used.
        val picked = if (useLatest) frames.dropLast(1).takeLast(2) else frames.takeLast(3)
        // With frames [a, b, c] and a latest image the pair [a, b] is used; without one [a, b, c]
        // is used. Fewer frames end here.
        if (picked.size < (if (useLatest) 2 else 3)) return
        nowcastRunning = true
        scope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching { computeNowcastResult(useLatest, picked, latest, baseKey, this@RadarLayerController) }
                    .onFailure { Log.w("RadarLayer", "nowcast 失敗", it) }.getOrNull()
            }
            nowcastRunning = false
            // A failure stores null, so the next call no longer matches the base key and retries.
            nowcast = result
            // Forecast minutes are offered only when the motion estimate is reliable.
            nowcastTimes = if (result?.motion?.isReliable == true) MotionEstimator.nowcastMinutes else emptyList()
            onFramesReady?.invoke()
        }
    }

    // ── 內部 ──

    private fun frames(): List<RadarFrame> = frameCache[selectedScope] ?: emptyList()

    private fun loadScopeFor(day: String?) {
        val key = day ?: LIVE_SCOPE
        if (!pendingKeys.add(key)) return
        // Counted as loading before launch; onScopeReady runs as the completion.
        adjustInFlightFor(1)
        scope.launch { loadScope(day, this@RadarLayerController, key) { onScopeReady() } }
    }

    /** 範圍資料就緒：單日範圍預設選第一幀，接著顯示。 */
    private fun onScopeReady() {
        // A day scope with nothing selected selects its first frame, so the view never opens
        // empty.
        if (selectedDay != null && selectedKey == null) selectedKey = frames().firstOrNull()?.time
        showSelected()
    }

    private fun showSelected() {
        val b = bounds ?: return
        val quad = b.toLatLngQuad()
        // Each call makes earlier instant and forecast results stale.
        requestToken++
        if (playState == PlayState.STOPPED) playGeneration++
        val key = selectedKey
        val latest = latestFrameUrl
        when {
            key == null && latest != null -> {
                val cached = frameLru.get(INSTANT_KEY)
                // Reuses the cached instant image only while its URL is unchanged.
                if (cached != null && latestUrl == latest) {
                    applyBitmapFor(cached, quad, requestToken)
                } else {
                    latestUrl = latest
                    adjustInFlightFor(1)
                    val token = requestToken
                    scope.launch { loadLatest(token, this@RadarLayerController, quad, latest, b.south, b.north) }
                }
            }
            isForecastKey(key) -> {
                val nc = nowcast ?: return
                // Built from the nowcast state by alignLowRes; with no nowcast nothing is shown.
                applyBitmapFor(alignLowRes(nc, key!!), quad, requestToken)
            }
            else -> {
                // Without a latest image the newest history frame stands for the instant one.
                val frame = frames().firstOrNull { it.time == key } ?: frames().lastOrNull() ?: return
                val cached = frameLru.get(frame.time)
                if (cached != null) {
                    applyBitmapFor(cached, quad, playGeneration)
                } else {
                    adjustInFlightFor(1)
                    val gen = playGeneration
                    scope.launch { loadRemoteFrame(gen, quad, frame.url) }
                }
            }
        }
        syncConvLayer()
    }

    private fun setLayersVisible(visible: Boolean) {
        val v = if (visible) "visible" else "none"
        style?.getLayer(LAYER_ID)?.setProperties(PropertyFactory.visibility(v))
        if (!visible || isConvOn) style?.getLayer(CONV_LAYER_ID)?.setProperties(PropertyFactory.visibility(v))
    }

    private fun scheduleRefresh() {
        handler.removeCallbacks(refreshTask)
        handler.postDelayed(refreshTask, refreshSeconds * 1000L)
    }

    private fun parseTime(t12: String): Long = try {
        SimpleDateFormat("yyyyMMddHHmm", Locale.US).parse(t12)?.time ?: 0L
    } catch (_: Exception) {
        0L
    }

    private fun timeText(): String {
        val key = selectedKey
        return when {
            key == null -> (latestTime ?: frameCache[LIVE_SCOPE]?.lastOrNull()?.time?.also { latestTime = it })
                ?.takeIf { it.length >= 12 }?.let { "即時 ${it.substring(8, 10)}:${it.substring(10, 12)}" } ?: title
            isForecastKey(key) -> "+${parseMinutes(key)}分"
            key.length >= 12 -> "${key.substring(4, 6)}/${key.substring(6, 8)} ${key.substring(8, 10)}:${key.substring(10, 12)}"
            else -> key
        }
    }

    /**
     * 在 IO 執行緒下載 [url] 並解碼為 Bitmap。
     *
     * - 失敗且 [token] 仍為目前播放 generation：呼叫 [onFrameLoadFailed]。
     * - 成功且 [token] 仍為目前播放 generation：貼上圖層。
     * - 不論結果，結束時都遞減在途計數。
     */
    private suspend fun loadRemoteFrame(token: Int, quad: LatLngQuad, url: String) {
        // Decodes at full resolution, unlike the 1/4 sampling of playback frames.
        try {
            val bitmap = withContext(Dispatchers.IO) {
                try {
                    val bytes = fetchBytesOf(url)
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                } catch (e: Exception) {
                    // 下載或解碼失敗：記錄後回傳 null
                    Log.w("RadarLayer", "下載幀失敗 $url", e); null
                }
            }
            // 失敗且仍為目前 generation：通知呼叫端
            if (bitmap == null && token == playGeneration) {
                onFrameLoadFailed?.invoke()
            }
            // token 不符表示期間已切換 generation；不貼圖。
            if (token != playGeneration || bitmap == null) return
            applyBitmapFor(bitmap, quad, token)
        } finally {
            adjustInFlightFor(-1)
        }
    }

    /**
     * Decodes convection frames at half resolution.
     */
    private suspend fun decodeConvFrame(frame: RadarFrame): Bitmap? =
        withContext(Dispatchers.IO) {
            runCatching {
                val bytes = fetchBytesOf(frame.url)
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size,
                    BitmapFactory.Options().apply { inSampleSize = 2 })
            }.onFailure { Log.w("RadarLayer", "conv 幀失敗 ${frame.url}", it) }
                .getOrNull()
        }
}
