/*
 * Reads when and where a photo or video was taken and turns that into a freshness score and a
 * distance to an optional target point. For photos, `buildReport` reads the capture time and GPS
 * from EXIF; for videos, it reads container metadata through `MediaMetadataRetriever`. Each reader
 * opens its own stream or retriever and returns null on any failure, so missing metadata shows up
 * as null fields instead of exceptions. The `Result` carries both numbers and a two-line text that
 * says why a value is missing.
 */
package com.norrator.getweatherAPP.report

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * EXIF →「新鮮度」0~100（越新越高，30 分鐘內滿分，之後線性衰減至 24 小時為 0）與距離。
 */
object PhotoReportBuilder {

    /**
     * `freshness` is null without a capture time, and `distanceKm` is null unless both the media
     * and the target have coordinates.
     */
    data class Result(val freshness: Int?, val distanceKm: Int?, val debug: String)

    fun buildReport(context: Context, uri: Uri, isVideo: Boolean, targetLat: Double?, targetLng: Double?): Result {
        val shotAt = if (isVideo) readVideoTimestamp(context, uri) else readExifTimestamp(context, uri)
        val picLatLng = if (isVideo) readVideoLatLng(context, uri) else readExifLatLng(context, uri)

        val freshness = shotAt?.let {
            // A timestamp in the future gives negative minutes, which falls into the first branch
            // and scores 100.
            val mins = (System.currentTimeMillis() - it) / 60_000.0
            when {
                mins <= 30 -> 100
                mins >= 24 * 60 -> 0
                else -> (100 * (24 * 60 - mins) / (24 * 60 - 30)).toInt()
            }.coerceIn(0, 100)
        }
        val distanceKm = if (picLatLng != null && targetLat != null && targetLng != null)
            haversineKm(picLatLng.first, picLatLng.second, targetLat, targetLng)
        else null

        val parts = mutableListOf<String>()
        if (shotAt != null) {
            // The clock is read again here, so the hours shown can differ slightly from the age
            // used for the score.
            val hr = (System.currentTimeMillis() - shotAt) / 3_600_000.0
            parts.add("拍攝 %.1f 小時前（新鮮度 %d）".format(hr, freshness ?: 0))
        } else parts.add("無拍攝時間")
        parts.add(if (distanceKm != null) "距離 ${distanceKm} km" else "無 GPS")
        return Result(freshness, distanceKm, parts.joinToString("\n"))
    }

    // ---------- EXIF ----------

    private fun readExifTimestamp(context: Context, uri: Uri): Long? {
        // A null stream and a thrown exception both end in `return null`.
        val stream: InputStream = try {
            context.contentResolver.openInputStream(uri)
        } catch (e: Exception) {
            null
        } ?: return null
        return try {
            stream.use {
                val exif = ExifInterface(it)
                // The original capture time is preferred, and the general `DATETIME` tag is the
                // fallback.
                val raw = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL)
                    ?: exif.getAttribute(ExifInterface.TAG_DATETIME)
                // The EXIF string has no zone, and this formatter uses the device's default time
                // zone, so the stamp is read as local time.
                raw?.let { SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse(it)?.time }
            }
        } catch (e: Exception) {
            null
        }
    }

    private fun readExifLatLng(context: Context, uri: Uri): Pair<Double, Double>? {
        val stream: InputStream = try {
            context.contentResolver.openInputStream(uri)
        } catch (e: Exception) {
            null
        } ?: return null
        return try {
            stream.use {
                val exif = ExifInterface(it)
                val out = FloatArray(2)
                // `getLatLong` fills latitude then longitude and returns false when the GPS tags
                // are absent.
                if (exif.getLatLong(out)) Pair(out[0].toDouble(), out[1].toDouble()) else null
            }
        } catch (e: Exception) {
            null
        }
    }

    // ---------- Video metadata（無 EXIF，改讀 MediaMetadataRetriever）----------

    private fun <T> withRetriever(context: Context, uri: Uri, block: (MediaMetadataRetriever) -> T?): T? {
        // The retriever is released in `finally` even when `setDataSource` or `block` throws, and
        // any exception from those becomes null.
        val r = MediaMetadataRetriever()
        return try {
            r.setDataSource(context, uri)
            block(r)
        } catch (_: Exception) {
            null
        } finally {
            try {
                r.release()
            } catch (e: Exception) {
            }
        }
    }

    /** 影片 GPS：METADATA_KEY_LOCATION，格式 ISO 6709，如 +25.0330+121.5654/ */
    private fun readVideoLatLng(context: Context, uri: Uri): Pair<Double, Double>? = withRetriever(context, uri) { r ->
        val loc = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_LOCATION) ?: return@withRetriever null
        // Only the first two signed numbers are taken, so a trailing altitude is ignored; for
        // example, "+25.0330+121.5654+10/" gives 25.0330 and 121.5654.
        val m = Regex("""([+-]\d+(?:\.\d+)?)([+-]\d+(?:\.\d+)?)""").find(loc) ?: return@withRetriever null
        Pair(m.groupValues[1].toDoubleOrNull() ?: return@withRetriever null,
            m.groupValues[2].toDoubleOrNull() ?: return@withRetriever null)
    }

    /** 影片時間：DATE（UTC，如 20251222T063623.000Z）→ epoch millis */
    private fun readVideoTimestamp(context: Context, uri: Uri): Long? = withRetriever(context, uri) { r ->
        val d = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE)
            ?: return@withRetriever null
        // The pattern has no fraction of a second, so the fraction is cut off first, and UTC is
        // set so the stamp is not read as local time.
        val fmt = SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        fmt.parse(d.substringBefore('.'))?.time
    }

    /**
     * Great-circle distance using the haversine formula and a mean Earth radius of 6371 km,
     * rounded to whole kilometres, so anything under 0.5 km reports 0.
     */
    private fun haversineKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Int {
        val r = 6371.0
        val dLat = Math.toRadians(lat2 - lat1); val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2) * sin(dLon / 2)
        return Math.round(r * 2 * atan2(sqrt(a), sqrt(1 - a))).toInt()
    }
}
