/*
 * Builds and sends one weather report. onCreate fills the chip groups from the icon tables, wires
 * the pickers and the submit button, then starts locate(), which later fills lat/lng and the
 * county/district. Picking a photo or video stores the Uri, increments generation and decodes a
 * preview bitmap on the IO dispatcher before handing it to the result setters. submit reads the
 * checked chips, the text, that media state and the coordinates, uploads the media and sends a
 * CreatePostParams. The location and media fields are written by asynchronous callbacks and are
 * only read when the user submits.
 */
package com.norrator.getweatherAPP.report

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.location.Geocoder
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.switchmaterial.SwitchMaterial
import com.norrator.base.SystemBarUtils
import com.norrator.getweatherAPP.R
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 發送報天氣：選天氣、體感、能見度、現象、變化，寫內文，附照片或影片，依所在地送出。
 * 由地圖的發文鈕（結果回地圖）與 xcompose 連結開啟。
 */
class ComposeReportActivity : AppCompatActivity() {

    /** 所在縣市／鄉鎮（反查地址後填入），顯示於 tvLocation */
    internal var adminArea: String? = null
    /**
     * Town or district: the geocoder's locality, else its subAdminArea, else the cached district;
     * it is sent as district.
     */
    internal var areaName: String? = null

    /** 每次選新的照片／影片就加一，舊的解碼結果以此判斷過期 */
    internal var generation = 0

    /**
     * Assigned in onCreate, so it must not be read before onCreate has run.
     */
    internal lateinit var ivPreview: ImageView

    /** 目前媒體的本機分析結果（ML Kit 標籤／人臉／條碼），送出時帶入審核欄位 */
    private var mediaScan: ImageReportScanner.ReportResult? = null

    /** 選取的照片或影片（mediaIsVideo 區分）與所在位置 */
    private var mediaUri: Uri? = null
    /**
     * Chooses the upload path in submit and the "video"/"photo" label sent to analytics.
     */
    private var mediaIsVideo = false
    /**
     * Both stay null until a current location arrives; submit refuses to send while either is
     * null.
     */
    private var lat: Double? = null
    private var lng: Double? = null
    /**
     * Created on first show, so the overlay is never built if nothing is submitted.
     */
    private val loading by lazy { LoadingOverlay(this) }

    /**
     * Registered as a property initializer, so it exists before the activity starts, which the
     * Activity Result API requires. A null Uri means the picker was cancelled, and the previous
     * selection stays.
     */
    private val photoPicker = registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) onMediaPicked(uri, video = false)
    }
    /**
     * The same as photoPicker, but the request is VideoOnly and the Uri is marked as video.
     */
    private val videoPicker = registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) onMediaPicked(uri, video = true)
    }

    /** 選項文字即 WeatherIconMapper 的鍵（同一圖示）；天氣為地圖圖示的名稱 */
    private val feelings = listOf("很熱", "熱", "舒服", "涼", "冷", "濕冷", "很冷", "悶熱")
    /**
     * Each text is also the key passed to getIconResource; a null icon gives a chip with no icon.
     */
    private val visibilities = listOf("良好", "普通", "差", "很差", "不確定")
    private val phenomenaOptions = listOf("強風", "打雷", "彩虹", "颱風", "淹水", "地震", "龍捲風", "火災", "日暈", "火燒雲", "山崩/土石流", "空污", "沙塵")
    private val changes = listOf("無明顯變化", "剛開始下雨", "雨剛停", "剛放晴", "雨勢變大", "雨勢變小", "風變大", "霧變濃")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_compose_report)
        SystemBarUtils.fillStatusBar(this, ContextCompat.getColor(this, R.color.report_primary_dark))
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }
        ivPreview = findViewById(R.id.ivPreview)
        // Called before any location arrives, so at first it shows whatever adminArea and areaName
        // hold, which is null.
        refreshLocationLabel(this)
        NoticeBanner.show(this, OverlayHolder.instance.current, "compose")

        // The weather chips come from the map's day icons, and the checked chip's name is what
        // submit sends as weather.
        @Suppress("UNCHECKED_CAST")
        addChips(R.id.chipsWeather, (WeatherIconMapper2.instance.dayIcons as List<Pair<String, Int>>))
        addChips(R.id.chipsFeeling, feelings.map { it to WeatherIconMapper.getIconResource(it) })
        addChips(R.id.chipsVisibility, visibilities.map { it to WeatherIconMapper.getIconResource(it) })
        addChips(R.id.chipsPhenomena, phenomenaOptions.map { it to WeatherIconMapper.getIconResource(it) })
        addChips(R.id.chipsChange, changes.map { it to WeatherIconMapper.getIconResource(it) })
        findViewById<View>(R.id.btnPickPhoto).setOnClickListener {
            photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        }
        findViewById<View>(R.id.btnPickVideo).setOnClickListener {
            videoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.VideoOnly))
        }
        findViewById<View>(R.id.btnSubmit).setOnClickListener { submit() }
        // The current location is requested on every creation, and only when a location permission
        // is already granted.
        locate()
    }

    /**
     * Each option becomes a checkable Chip. Single-valued fields use only the first checked chip.
     */
    private fun addChips(groupId: Int, options: List<Pair<String, Int?>>) {
        val group = findViewById<ChipGroup>(groupId)
        options.forEach { (name, icon) ->
            group.addView(Chip(this).apply {
                text = name
                isCheckable = true
                icon?.let { chipIcon = ContextCompat.getDrawable(this@ComposeReportActivity, it) }
            })
        }
    }

    /**
     * Texts of the checked chips in child order. The list is empty when none is checked.
     */
    private fun checked(groupId: Int): List<String> =
        findViewById<ChipGroup>(groupId).children.filterIsInstance<Chip>().filter { it.isChecked }.map { it.text.toString() }.toList()

    /** 目前位置 → 反查縣市／鄉鎮（查不到時沿用定位快取的縣市／鄉鎮） */
    private fun locate() {
        val fine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
        val coarse = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Without either location permission nothing is requested, so lat/lng stay null and submit
        // shows the location toast.
        if (fine != PackageManager.PERMISSION_GRANTED && coarse != PackageManager.PERMISSION_GRANTED) return
        // A new token source is created for each call and is never cancelled. A null location
        // leaves every field unchanged.
        LocationServices.getFusedLocationProviderClient(this).getCurrentLocation(Priority.PRIORITY_BALANCED_POWER_ACCURACY, CancellationTokenSource().token)
            .addOnSuccessListener { location ->
                if (location == null) return@addOnSuccessListener
                lat = location.latitude
                lng = location.longitude
                // The fresh coordinates are also stored in the shared LocationCache.
                LocationCache.updateCoords(location.latitude, location.longitude)
                lifecycleScope.launch {
                    // Geocoder is blocking, so it runs on IO. Any exception becomes null, and the
                    // names are asked for in Locale.TAIWAN.
                    val address = withContext(Dispatchers.IO) {
                        try {
                            @Suppress("DEPRECATION")
                            Geocoder(this@ComposeReportActivity, Locale.TAIWAN).getFromLocation(location.latitude, location.longitude, 1)?.firstOrNull()
                        } catch (_: Exception) {
                            null
                        }
                    }
                    val cached = LocationCache.getSnapshot()
                    // Example: if the geocoder throws, address is null and both names come from
                    // the cache snapshot. If only locality is null, subAdminArea is used for the
                    // district.
                    adminArea = address?.adminArea ?: cached?.county
                    areaName = address?.locality ?: address?.subAdminArea ?: cached?.district
                    refreshLocationLabel(this@ComposeReportActivity)
                }
            }
    }

    /** 選了新的照片／影片：先解碼預覽（過期的結果由 generation 丟掉），再做本機分析 */
    private fun onMediaPicked(uri: Uri, video: Boolean) {
        mediaUri = uri
        mediaIsVideo = video
        // Clearing the scan first means submit never sends the analysis of a previous file.
        mediaScan = null
        // This pick's number, captured for the async steps. Later picks increment generation so
        // this number no longer matches.
        val gen = ++generation
        findViewById<View>(R.id.mediaLoading).visibility = View.VISIBLE
        lifecycleScope.launch {
            val bmp = withContext(Dispatchers.IO) {
                try {
                    // A video yields one frame as its preview. A photo is decoded and then rotated
                    // by its EXIF data; a null stream or a failed decode gives null.
                    if (video) videoFrame(uri)
                    else contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
                        ?.let { MediaUploader.applyExifRotation(this@ComposeReportActivity, uri, it) }
                } catch (_: Exception) {
                    null
                }
            }
            // bmp may be null here, and the setters receive it as is.
            if (video) setVideoResult(this@ComposeReportActivity, gen, bmp) else setImageResult(this@ComposeReportActivity, gen, bmp)
        }
    }

    /**
     * Takes the sync frame nearest 500,000 µs (0.5 s). The retriever is released even when
     * setDataSource throws.
     */
    private fun videoFrame(uri: Uri): Bitmap? {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(this, uri)
            retriever.getFrameAtTime(500_000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
        } finally {
            retriever.release()
        }
    }

    /**
     * 送出：天氣必選、需有位置；內文先經 ContentModerator（擋下者不送），
     * 媒體上傳後連同審核欄位（文字、天空、人臉、截圖、條碼、新鮮度）建立貼文，結果顯示所得積分。
     */
    private fun submit() {
        val weather = checked(R.id.chipsWeather).firstOrNull()
        if (weather == null) {
            Toast.makeText(this, "請選擇天氣", Toast.LENGTH_SHORT).show()
            return
        }
        // Copying into locals gives non-null values that the coroutine captures, even if a later
        // location update changes the fields.
        val la = lat
        val ln = lng
        if (la == null || ln == null) {
            Toast.makeText(this, "無法取得您的位置，請開啟定位後再試", Toast.LENGTH_SHORT).show()
            return
        }
        // Blank text is sent as null.
        val content = findViewById<EditText>(R.id.etContent).text.toString().trim().ifEmpty { null }
        val text = ContentModerator.moderate(this, content)
        // A conf of 0 means the moderator blocked the text. The message names its type and nothing
        // is sent.
        if (text.conf == 0) {
            Toast.makeText(this, "內容含有${text.type}字詞，請修改後再送出", Toast.LENGTH_LONG).show()
            return
        }
        // The media state is taken now, so a new pick during the upload does not change what this
        // submission sends.
        val uri = mediaUri
        val video = mediaIsVideo
        val scan = mediaScan
        lifecycleScope.launch {
            loading.show("發送中…")
            try {
                // Freshness is only computed when media is attached, by PhotoReportBuilder on IO;
                // with no media it is null.
                val fresh = uri?.let {
                    withContext(Dispatchers.IO) { PhotoReportBuilder.buildReport(this@ComposeReportActivity, it, video, la, ln) }.freshness
                }
                // At most one of photoObject and videoObject is non-null, depending on
                // mediaIsVideo.
                val photoObject = if (uri != null && !video) MediaUploader.uploadPhoto(this@ComposeReportActivity, uri) else null
                val videoObject = if (uri != null && video) MediaUploader.uploadVideo(this@ComposeReportActivity, uri).videoObject else null
                val result = ReportApiClient.createPost(
                    CreatePostParams(
                        weather = weather,
                        feeling = checked(R.id.chipsFeeling).firstOrNull(),
                        content = content,
                        photoObject = photoObject,
                        videoObject = videoObject,
                        lat = la,
                        lng = ln,
                        locationName = adminArea,
                        district = areaName,
                        visibility = checked(R.id.chipsVisibility).firstOrNull(),
                        phenomena = checked(R.id.chipsPhenomena),
                        weatherChange = checked(R.id.chipsChange).firstOrNull(),
                        precise = findViewById<SwitchMaterial>(R.id.switchPrecise).isChecked,
                        textConf = text.conf,
                        textCat = text.cat,
                        mediaConf = scan?.skyConf,
                        personConf = scan?.facePercent,
                        freshConf = fresh,
                        shotConf = scan?.screenshotConf,
                        qrLink = scan?.qrLink,
                        modVer = ContentModerator.getStoredVersion(this@ComposeReportActivity)
                    )
                )
                // Both a rejected and an accepted post reach setResult(RESULT_OK) and close the
                // screen. Only an exception keeps it open for a retry.
                if (result.rejected) {
                    AnalyticsLogger.logPostSubmitRejected(this@ComposeReportActivity, result.postId)
                    Toast.makeText(this@ComposeReportActivity, "未通過審核：${result.rejectReason ?: ""}", Toast.LENGTH_LONG).show()
                } else {
                    AnalyticsLogger.logPostSubmitSuccess(this@ComposeReportActivity, result.postId,
                        if (uri == null) "none" else if (video) "video" else "photo", result.pointsEarned)
                    ActivityTracker.recordPost(result.postId.toString())
                    Toast.makeText(this@ComposeReportActivity,
                        if (result.pointsCapped) "發送成功！今日積分已達上限" else "發送成功！獲得 ${result.pointsEarned} 積分",
                        Toast.LENGTH_LONG).show()
                }
                setResult(RESULT_OK)
                finish()
            } catch (e: ApiException) {
                // An ApiException shows its own message, or the network-error string when that
                // message is null.
                Toast.makeText(this@ComposeReportActivity, e.message ?: getString(R.string.report_net_error), Toast.LENGTH_LONG).show()
            } catch (e: Exception) {
                Toast.makeText(this@ComposeReportActivity, R.string.report_net_error, Toast.LENGTH_SHORT).show()
            } finally {
                // The overlay is hidden on success, on rejection and on failure alike.
                loading.hide()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        AnalyticsLogger.logScreenView(this, "發送報天氣")
    }

    /**
     * Hides the spinner that onMediaPicked shows.
     */
    internal fun resetMediaLoading() {
        findViewById<View>(R.id.mediaLoading).visibility = View.GONE
    }

    /** 媒體載入完成後做本機分析；結果只在仍是同一次選取（generation 相同）時保留 */
    internal fun runMediaAnalysis(bmp: Bitmap, gen: Int) {
        // Example: a scan for gen 3 that finishes after the user picks again (generation 4) is
        // ignored, so mediaScan stays null until the new scan returns.
        mediaScan = null
        ImageReportScanner.scan(bmp) { result ->
            if (gen == generation) mediaScan = result
        }
    }

    /** kind：「照片」或「影片」 */
    internal fun notifyMediaLoadFailure(kind: String) {
        // Uses a short toast; the user has to pick the file again.
        Toast.makeText(this, "${kind}載入失敗，請重新選擇", Toast.LENGTH_SHORT).show()
    }
}
