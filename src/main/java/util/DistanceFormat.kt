/*
 * Example: 9.96 formats as "10.0" and then shows "10"; 12.5 rounds to "13".
 */
package util

import java.util.Locale

/** 公里數文字：10 公里以下取一位小數（去掉 ".0"），以上取整數。 */
object DistanceFormat {
    fun format(km: Double): String {
        if (km >= 10.0) return Math.round(km).toString()
        val text = String.format(Locale.US, "%.1f", km)
        return text.removeSuffix(".0")
    }
}
