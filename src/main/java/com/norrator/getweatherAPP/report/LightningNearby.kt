/*
 * Produces a nearby-lightning warning from a list of strikes and a reference point, or null when
 * nothing qualifies. summarize converts each strike into its age in minutes, great-circle distance
 * and bearing using the private geometry helpers. It then picks the first tier that matches and
 * builds a Chinese title plus a detail line. The detail line gives the compass direction, the
 * distance, the strike count and the time of the latest strike. The shared TIME_FORMAT reads
 * strike times as Asia/Taipei local time.
 */
package com.norrator.getweatherAPP.report

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import util.DistanceFormat

/**
 * 附近閃電判斷邏輯
 *
 * 四層判斷：
 * 1️⃣ 10 分鐘內 ≤10 公里且至少 3 次 → 即時警報
 * 2️⃣ 10 分鐘內 10~20 公里 → 接近警戒
 * 3️⃣ 30 分鐘內 ≤10 公里 → 注意
 * 4️⃣ 60 分鐘內 ≤30 公里 → 資訊提醒
 */
object LightningNearby {

    enum class Level { ALERT, WATCH, INFO }

    data class Result(
        val level: Level,
        val title: String,
        val info: String,
        val nearestLat: Double,
        val nearestLng: Double,
    )

    /**
     * Parses the fixed-width yyyyMMddHHmm layout that formatTime later slices by character
     * position.
     */
    private val TIME_FORMAT: SimpleDateFormat = SimpleDateFormat("yyyyMMddHHmm", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("Asia/Taipei")
    }

    /**
     * @param useMapCenter 是否以「地圖中心點」作為判斷基準（true 時於說明中附註）
     */
    fun summarize(
        strikes: List<LightningStrike>,
        lat: Double,
        lng: Double,
        useMapCenter: Boolean,
        nowMs: Long = System.currentTimeMillis(),
    ): Result? {
        if (strikes.isEmpty() || lat.isNaN() || lng.isNaN()) return null

        data class StrikeInfo(
            val strike: LightningStrike,
            val minutesAgo: Long,
            val distanceKm: Double,
            val bearing: Double,
        )

        val infos = strikes.mapNotNull { s ->
            try {
                val t = TIME_FORMAT.parse(s.time) ?: return@mapNotNull null
                // Integer division floors the age, so 9 min 59 s counts as 9. Timestamps in the
                // future clamp to 0 instead of going negative.
                val ago = maxOf(0L, (nowMs - t.time) / 60_000L)
                val dist = distanceKm(lat, lng, s.lat, s.lng)
                // Unparsable times, non-finite distances and parse exceptions are dropped, so an
                // all-bad list returns null below.
                if (dist.isNaN() || dist.isInfinite()) return@mapNotNull null
                StrikeInfo(s, ago, dist, bearingDegrees(lat, lng, s.lat, s.lng))
            } catch (e: Exception) { null }
        }
        if (infos.isEmpty()) return null

        // 四層分類
        val alert = infos.filter { it.minutesAgo <= 10 && it.distanceKm <= 10 }
        val watch = infos.filter { it.minutesAgo <= 10 && it.distanceKm > 10 && it.distanceKm <= 20 }
        val note  = infos.filter { it.minutesAgo <= 30 && it.distanceKm <= 10 }
        val info  = infos.filter { it.minutesAgo <= 60 && it.distanceKm <= 30 }

        // Tiers are tried in order. Example: 2 strikes at 5 km, 3 minutes ago, fail ALERT's count
        // of 3. With no 10–20 km strikes they fall to the note tier, giving WATCH labelled 30
        // minutes.
        val (level, subset, timeLabel) = when {
            alert.size >= 3   -> Triple(Level.ALERT, alert, "10 分鐘內")
            watch.isNotEmpty() -> Triple(Level.WATCH, watch, "10 分鐘內")
            note.isNotEmpty()  -> Triple(Level.WATCH, note,  "30 分鐘內")  // 注意也歸為 WATCH 等級
            info.isNotEmpty()  -> Triple(Level.INFO,  info,  "1 小時內")
            else               -> return null
        }

        val nearest = subset.minByOrNull { it.distanceKm } ?: return null
        // Compares the raw time strings, which order by time when all share the fixed-width
        // yyyyMMddHHmm layout.
        val latest = subset.maxByOrNull { it.strike.time } ?: nearest
        // Counts strikes whose kind is 1 and adds the count in brackets to the text.
        val groundCount = subset.count { it.strike.kind == 1 }
        val bearing = compassPoint(nearest.bearing)
        // 距離文字：<1km 顯示「1 公里內」，其他「約 X 公里」
        val distText = if (nearest.distanceKm < 1.0) "1 公里內" else "約 ${DistanceFormat.format(nearest.distanceKm)} 公里"

        val sb = StringBuilder()
        sb.append("${bearing}方$distText，$timeLabel ${subset.size} 次閃電")
        if (groundCount > 0) sb.append("（$groundCount 次對地）")
        sb.append("，最近 ${formatTime(latest.strike.time)}")
        if (useMapCenter) sb.append("（以地圖中心計算）")

        val title = when (level) {
            Level.ALERT -> "附近有閃電，請避開空曠處與大樹下"
            Level.WATCH -> "周邊有閃電活動，請留意"
            Level.INFO  -> "周邊 30 公里內 1 小時內有閃電"
        }

        return Result(level, title, sb.toString(), nearest.strike.lat, nearest.strike.lng)
    }

    fun distanceKm(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val R = 6371.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lng2 - lng1)
        // Haversine formula with Earth radius 6371 km. One degree of latitude gives about 111.2
        // km.
        val a = sin(dLat / 2) * sin(dLat / 2) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
                sin(dLon / 2) * sin(dLon / 2)
        return R * 2 * asin(sqrt(a))
    }

    private fun bearingDegrees(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val p1 = Math.toRadians(lat1)
        val p2 = Math.toRadians(lat2)
        val l = Math.toRadians(lng2 - lng1)
        val y = sin(l) * cos(p2)
        val x = cos(p1) * sin(p2) - sin(p1) * cos(p2) * cos(l)
        // atan2 returns -180..180, so adding 360 and taking the remainder maps the initial bearing
        // onto 0..360.
        return (Math.toDegrees(atan2(y, x)) + 360) % 360
    }

    private fun compassPoint(deg: Double): String {
        val dirs = arrayOf("北", "東北", "東", "東南", "南", "西南", "西", "西北")
        // The 22.5 shift centres each 45° sector on its direction. Example: 350 gives 12.5/45 = 0,
        // which is 北; 100 gives 122.5/45 = 2, which is 東.
        return dirs[(((deg + 22.5) % 360) / 45).toInt() % 8]
    }

    // yyyyMMddHHmm → HH:mm；長度不足時原樣回傳
    private fun formatTime(raw: String): String {
        // Characters 8–9 are the hour and 10–11 the minute.
        if (raw.length < 12) return raw
        val hh = raw.substring(8, 10)
        val mm = raw.substring(10, 12)
        return "$hh:$mm"
    }

}
