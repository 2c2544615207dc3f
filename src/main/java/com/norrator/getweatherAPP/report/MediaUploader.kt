/*
 * Uploads user-picked images and videos to backend-granted upload URLs and returns the object
 * paths the backend assigned. Images are decoded with subsampling, rotated by EXIF, then cropped
 * or scaled, and compressed to JPEG in memory. Videos first get a thumbnail frame from the source,
 * then are transcoded into a temporary mp4 limited to the first 15 seconds; both parts are PUT
 * separately. The public upload functions run on Dispatchers.IO because the decoding, metadata
 * reads and OkHttp calls they reach all block. Media3's listener callbacks are bridged into a
 * suspending call, with one retry on default encoder settings.
 */
package com.norrator.getweatherAPP.report

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.exifinterface.media.ExifInterface
import androidx.media3.common.MediaItem
import androidx.media3.effect.Presentation
import androidx.media3.transformer.Composition
import androidx.media3.transformer.DefaultEncoderFactory
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import androidx.media3.transformer.VideoEncoderSettings
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 將使用者上傳的頭像/照片/影片送到後端提供的上傳 URL。
 *
 * 流程（對每個附件）：
 *   1. 在背景縮放 / 擷取縮圖（不阻塞 UI）
 *   2. `ReportApiClient.uploadUrl(kind)` → 取得上傳 URL
 *   3. OkHttp 直接 PUT 圖片／影片位元組
 *   4. 回傳 objectPath
 *
 * 影片在設備端以 Media3 Transformer 轉碼為 H.264 / AAC / mp4，
 * 同時擷取 0.5 秒處的影格作為縮圖一起上傳。
 */
object MediaUploader {

    /**
     * Both fields are object paths from the video grant; thumbObject is the grant's
     * thumbObjectPath.
     */
    data class VideoUploadResult(
        val videoObject: String,
        val thumbObject: String,
    )

    /** 上傳頭像；回傳 avatarObject 路徑。 */
    suspend fun uploadAvatar(context: Context, uri: Uri): String = withContext(Dispatchers.IO) {
        /**
         * The image is processed before any grant is requested, so an unreadable image throws
         * without requesting an upload URL.
         */
        val bytes = compressImageBytes(context, uri, maxEdge = 512, squareCrop = true)
        val grant = ReportApiClient.uploadUrl("avatar")
        uploadBytes(grant.uploadUrl, bytes, "image/jpeg")
        grant.objectPath
    }

    /** 上傳一張照片；回傳 photoObject 路徑。 */
    suspend fun uploadPhoto(context: Context, uri: Uri): String = withContext(Dispatchers.IO) {
        // Photos keep their aspect ratio and are only shrunk so the longest edge is at most 1600.
        val bytes = compressImageBytes(context, uri, maxEdge = 1600, squareCrop = false)
        val grant = ReportApiClient.uploadUrl("photo")
        uploadBytes(grant.uploadUrl, bytes, "image/jpeg")
        grant.objectPath
    }

    /**
     * 上傳一段影片；除影片本體外會擷取一個影格作為縮圖一起上傳。
     */
    suspend fun uploadVideo(context: Context, uri: Uri): VideoUploadResult =
        withContext(Dispatchers.IO) {
            // 原片的縮圖
            val thumbBytes = extractVideoFrameJpeg(context, uri)

            // 用 Media3 Transformer 在設備端壓成 H.264 / AAC / mp4。
            val outFile = File.createTempFile("report_video_", ".mp4", context.cacheDir)
            // The finally block deletes the temp file whether transcoding, the grant request or
            // either PUT fails.
            try {
                transcodeVideo(context, uri, outFile)

                // The video grant is requested only after transcoding has succeeded.
                val grant = ReportApiClient.uploadUrl("video")
                uploadFile(grant.uploadUrl, outFile, "video/mp4")

                // This runs after the video PUT has completed; a null thumbObjectPath throws
                // IllegalStateException, so no VideoUploadResult is returned.
                val thumbUrl = grant.thumbObjectPath
                    ?: throw IllegalStateException("後端未回傳縮圖 URL")
                uploadBytes(grant.thumbUploadUrl!!, thumbBytes, "image/jpeg")

                VideoUploadResult(
                    videoObject = grant.objectPath,
                    thumbObject = thumbUrl,
                )
            } finally {
                outFile.delete()
            }
        }

    /** 根據 EXIF Orientation 將 Bitmap 旋轉至正確方向。 */
    fun applyExifRotation(context: Context, uri: Uri, bmp: Bitmap): Bitmap = try {
        // If the stream cannot be opened, the input bitmap is returned as is; any exception while
        // reading EXIF also falls back to it.
        val exif = context.contentResolver.openInputStream(uri)?.use { ExifInterface(it) }
            ?: return bmp
        // Only the three pure rotations are mapped; mirrored, transposed or missing orientations
        // give 0 and leave the bitmap untouched.
        val degrees = when (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> 0f
        }
        if (degrees == 0f) bmp
        else {
            val matrix = Matrix().apply { postRotate(degrees) }
            // This produces a new rotated bitmap, with width and height swapped for 90 and 270.
            // The input is not recycled here; compressImageBytes frees it.
            Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, matrix, true)
        }
    } catch (e: Exception) {
        bmp
    }

    /** 中心裁切為正方形再縮放至 [size]×[size]（avatar 用，1:1）。 */
    private fun centerCropSquare(bitmap: Bitmap, size: Int): Bitmap {
        // Example: a 1500x1000 bitmap gives edge 1000, xOff 250 and yOff 0, so the middle
        // 1000x1000 is kept and then scaled to size×size.
        val edge = minOf(bitmap.width, bitmap.height)
        val xOff = (bitmap.width - edge) / 2
        val yOff = (bitmap.height - edge) / 2
        val cropped = Bitmap.createBitmap(bitmap, xOff, yOff, edge, edge)
        val scaled = Bitmap.createScaledBitmap(cropped, size, size, true)
        // The intermediate crop is recycled only when it is neither the caller's bitmap nor the
        // returned one.
        if (cropped !== bitmap && cropped !== scaled) cropped.recycle()
        return scaled
    }

    // ── 內部工具 ──────────────────────────────────────────────────────────

    private fun compressImageBytes(
        context: Context,
        uri: Uri,
        maxEdge: Int,
        squareCrop: Boolean,
    ): ByteArray {
        // Null means the stream could not be opened, its bounds were unreadable, or the pixel
        // decode failed.
        val original = decodeSampledBitmap(context, uri, maxEdge)
            ?: throw IllegalStateException("無法讀取圖片")
        val rotated = applyExifRotation(context, uri, original)
        // avatar：中心裁切為正方形 + maxEdge×maxEdge；photo：等比縮放 + 最長邊 maxEdge
        val scaled = if (squareCrop) centerCropSquare(rotated, maxEdge) else scaleDownBitmap(rotated, maxEdge)

        val out = ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.JPEG, 70, out)
        // Each bitmap is recycled only if it is a distinct object. When no rotation or scaling
        // happened, all three references are the same bitmap and it is recycled once, at the last
        // step.
        if (scaled !== rotated) scaled.recycle()
        if (rotated !== original) rotated.recycle()
        original.recycle()
        return out.toByteArray()
    }

    /**
     * 先解碼 bounds，再以 inSampleSize 降採樣，避免解碼原始全解析度像素。
     */
    private fun decodeSampledBitmap(context: Context, uri: Uri, maxEdge: Int): Bitmap? {
        // With inJustDecodeBounds, only outWidth and outHeight are filled; no pixels are
        // allocated.
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        (context.contentResolver.openInputStream(uri) ?: return null).use {
            BitmapFactory.decodeStream(it, null, options)
        }
        if (options.outWidth <= 0 || options.outHeight <= 0) return null
        val longEdge = maxOf(options.outWidth, options.outHeight)
        var sample = 1
        val target = maxEdge * 2
        // Sample doubles only while the halved image would still be at least twice maxEdge. Avatar
        // example: long edge 3000, target 1024: 3000/2 = 1500 ≥ 1024 gives sample 2, and 3000/4 =
        // 750 stops, so a 1500-pixel image is decoded. Photo example: long edge 4000, target 3200:
        // sample stays 1.
        while (longEdge / (sample * 2) >= target) sample *= 2
        options.inJustDecodeBounds = false
        options.inSampleSize = sample
        // A second stream is opened because the bounds pass consumed the first.
        return context.contentResolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, options)
        }
    }

    private fun extractVideoFrameJpeg(context: Context, uri: Uri): ByteArray {
        val retriever = MediaMetadataRetriever()
        try {
            // OPTION_CLOSEST_SYNC returns the sync frame nearest 0.5 s, so the frame may come from
            // another time. The result is scaled to a long edge of 640 and saved as JPEG at
            // quality 75. The retriever is released on every path.
            retriever.setDataSource(context, uri)
            // 取 0.5 秒處的影格
            val frame = retriever.getFrameAtTime(
                500_000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
            ) ?: throw IllegalStateException("無法擷取影片縮圖")

            val scaled = scaleDownBitmap(frame, maxEdge = 640)
            val out = ByteArrayOutputStream()
            scaled.compress(Bitmap.CompressFormat.JPEG, 75, out)
            if (scaled !== frame) scaled.recycle()
            frame.recycle()
            return out.toByteArray()
        } finally {
            retriever.release()
        }
    }

    /**
     * The whole byte array is sent as one PUT. Any non-2xx status throws ApiException carrying the
     * code, and `use` closes the response in both cases.
     */
    private fun uploadBytes(url: String, bytes: ByteArray, contentType: String) {
        val body = bytes.toRequestBody(contentType.toMediaTypeOrNull())
        val request = Request.Builder()
            .url(url)
            .put(body)
            .header("Content-Type", contentType)
            .build()
        // The call is synchronous, routed through Firebase Performance's OkHttp wrapper, and
        // blocks the calling IO thread until the response arrives.
        FirebasePerfOkHttpClient.execute(createHttpClient().newCall(request)).use { resp ->
            if (!resp.isSuccessful) {
                throw ApiException(resp.code, "上傳失敗 ${resp.code}")
            }
        }
    }

    /**
     * The base is the shared client when it can be obtained, or else a plain OkHttpClient.
     * newBuilder keeps the base's configuration and overrides only the two timeouts; the 120 s
     * write timeout covers long video bodies.
     */
    private fun createHttpClient(): OkHttpClient {
        val singleton = try {
            com.norrator.base.RetrofitClient.getInstance().client
        } catch (e: Exception) {
            OkHttpClient()
        }
        return singleton.newBuilder()
            .writeTimeout(120, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build()
    }

    private fun uploadFile(url: String, file: File, contentType: String) {
        // asRequestBody streams the transcoded file from disk instead of loading it into memory.
        val body = file.asRequestBody(contentType.toMediaTypeOrNull())
        val request = Request.Builder()
            .url(url)
            .put(body)
            .header("Content-Type", contentType)
            .build()
        FirebasePerfOkHttpClient.execute(createHttpClient().newCall(request)).use { resp ->
            if (!resp.isSuccessful) {
                throw ApiException(resp.code, "影片上傳失敗 ${resp.code}")
            }
        }
    }

    private fun scaleDownBitmap(bitmap: Bitmap, maxEdge: Int): Bitmap {
        val w = bitmap.width
        val h = bitmap.height
        val longEdge = maxOf(w, h)
        // The same instance is returned when no shrinking is needed; callers compare by identity
        // before recycling.
        if (longEdge <= maxEdge) return bitmap
        val ratio = maxEdge.toFloat() / longEdge
        // Example: 4000x3000 with maxEdge 1600 gives ratio 0.4 and a result of 1600x1200. toInt
        // truncates, so an edge can come out one pixel short.
        val newW = (w * ratio).toInt()
        val newH = (h * ratio).toInt()
        return Bitmap.createScaledBitmap(bitmap, newW, newH, true)
    }

    // ── Media3 Transformer 影片轉碼 ─────────────────────────────────────

    /**
     * 先以指定位元率（2 Mbps）的編碼器設定轉碼；
     * 發生 ExportException 時刪除輸出檔，改用預設編碼器設定重試。
     */
    private suspend fun transcodeVideo(context: Context, uri: Uri, outFile: File) {
        // Only ExportException triggers the retry. The partial output is deleted first, and the
        // second run keeps Transformer's default encoder factory. Other exceptions, such as a
        // failure inside start, propagate with no retry.
        try {
            transcode(context, uri, outFile, useEncoder = true)
        } catch (e: ExportException) {
            outFile.delete()
            transcode(context, uri, outFile, useEncoder = false)
        }
    }

    /**
     * 核心轉碼：以 Media3 跑 H.264/AAC mp4 轉碼。Transformer 需在有 Looper
     * 的執行緒啟動，因此啟動與取消都 post 到主執行緒。
     */
    private suspend fun transcode(
        context: Context,
        uri: Uri,
        outFile: File,
        useEncoder: Boolean,
    ): Unit = suspendCancellableCoroutine { cont ->
        // 只取前 15 秒
        val mediaItem = MediaItem.Builder()
            .setUri(uri)
            .setClippingConfiguration(MediaItem.ClippingConfiguration.Builder().setStartPositionMs(0).setEndPositionMs(15_000).build())
            .build()
        // 保持等比縮放：等比例縮放避免拉伸變形，短邊最大 720px、長邊最大 1280px
        val videoEffects = buildList {
            // readVideoSize returns display-oriented width and height, already swapped for 90/270
            // rotation.
            val videoSize = readVideoSize(context, uri)
            if (videoSize == null) {
                // With an unknown size, the height is forced to 720 and the width follows the
                // aspect ratio, so small videos may be scaled up in this case.
                val shortSide = 720
                add(Presentation.createForHeight(shortSide))
            } else {
                val (w, h) = videoSize
                // The outer min with 1 prevents upscaling. Example: 1920x1080 gives min(720/1080,
                // 1280/1920) ≈ 0.667, so outH is 720; a portrait 1080x1920 gives outH 1280.
                val scale = min(1f, min(
                    720f / min(w, h),
                    1280f / max(w, h),
                ))
                if (scale < 1f) {
                    // Integer division then multiplication rounds the height down to an even
                    // number, for example 721 becomes 720.
                    val outH = (h * scale).toInt() / 2 * 2
                    add(Presentation.createForHeight(outH))
                }
            }
        }
        // The first Effects list holds audio processors and is empty; with an empty video list, no
        // resize is applied.
        val editedMediaItem = EditedMediaItem.Builder(mediaItem)
            .setEffects(
                Effects(
                    emptyList(),
                    videoEffects,
                ),
            )
            .build()

        val builder = Transformer.Builder(context)
            .setVideoMimeType("video/avc")
            .setAudioMimeType("audio/mp4a-latm")
        // When useEncoder is false, no factory is set and Transformer uses its default encoder
        // settings.
        if (useEncoder) {
            builder.setEncoderFactory(
                DefaultEncoderFactory.Builder(context).setRequestedVideoEncoderSettings(
                    VideoEncoderSettings.Builder()
                        .setBitrate(2_000_000)
                        .build(),
                ).build(),
            )
        }
        // The isActive checks ensure the continuation resumes at most once, and never after
        // cancellation.
        val transformer = builder.addListener(object : Transformer.Listener {
                override fun onCompleted(composition: Composition, result: ExportResult) {
                    if (cont.isActive) cont.resumeWith(Result.success(Unit))
                }
                override fun onError(composition: Composition, result: ExportResult, exception: ExportException) {
                    if (cont.isActive) cont.resumeWith(Result.failure(exception))
                }
            })
            .build()

        // start is posted to the main thread. A synchronous failure from start is turned into a
        // failed resume rather than being lost on the main thread.
        Handler(Looper.getMainLooper()).post {
            try {
                transformer.start(editedMediaItem, outFile.absolutePath)
            } catch (e: Exception) {
                if (cont.isActive) cont.resumeWith(Result.failure(e))
            }
        }

        // Cancelling the coroutine posts cancel to the main thread; uploadVideo's finally still
        // deletes the output file.
        cont.invokeOnCancellation {
            Handler(Looper.getMainLooper()).post { transformer.cancel() }
        }
    }

    /** 讀 MediaMetadataRetriever 的寬高（考慮旋轉 metadata）。 */
    private fun readVideoSize(context: Context, uri: Uri): Pair<Int, Int>? {
        // Any exception, missing value or non-positive value yields null. The finally block
        // releases the retriever, including on the early return.
        val r = MediaMetadataRetriever()
        return try {
            r.setDataSource(context, uri)
            val w = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                ?.toIntOrNull()
            val h = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                ?.toIntOrNull()
            if (w == null || h == null || w <= 0 || h <= 0) return null
            // 處理 rotation metadata：90 / 270 度時寬高互換
            val rot = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
                ?.toIntOrNull() ?: 0
            // Example: a 1920x1080 stream tagged 90 is reported as 1080x1920.
            if (rot == 90 || rot == 270) h to w else w to h
        } catch (e: Exception) {
            null
        } finally {
            r.release()
        }
    }
}
