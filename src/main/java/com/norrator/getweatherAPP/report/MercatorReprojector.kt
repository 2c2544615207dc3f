package com.norrator.getweatherAPP.report

import android.graphics.Bitmap
import kotlin.math.atan
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.tan

/**
 * 把每列緯度等間隔的影像重採樣成 Mercator 投影。
 *
 * 表只算「每列 → 來源列」這一次（顯示高度 H 次 log/tan），之後每張圖只是把整列像素搬到對應位置。
 *
 * 數學：對顯示列 y（0=北），目標 Mercator 座標 M(y) 由 mercAt(北緯) 線性內插到 mercAt(南緯)，
 *       把 M 換回緯度，再反算它在來源影像（緯度等間隔、同高）的列位置。
 */
object MercatorReprojector {
    /**
     * Undefined at ±90°, so both bounds must lie strictly between the poles.
     */
    private fun mercatorY(latDeg: Double): Double =
        ln(tan(Math.PI / 4 + Math.toRadians(latDeg) / 2))

    /**
     * 算出「顯示影像每列 → 來源影像列」表。
     * [refLatS]/[refLatN] 為影像的南、北緯度界限。
     */
    fun computeRowMap(height: Int, refLatS: Double, refLatN: Double): IntArray {
        val mt = mercatorY(refLatN)   // 頂列 = 北緯
        val mb = mercatorY(refLatS)
        val latSpan = refLatN - refLatS
        return IntArray(height) { y ->
            val lastSrc = height - 1
            // Evenly spaced in Mercator space from the north bound to the south bound.
            val m = y / lastSrc.toDouble() * (mb - mt) + mt
            val lat = Math.toDegrees(2 * atan(exp(m)) - Math.PI / 2)
            // Source rows are evenly spaced in latitude. The nearest row is taken without
            // interpolation, so neighbouring output rows can repeat a source row.
            Math.round((refLatN - lat) / latSpan * lastSrc).toInt().coerceIn(0, lastSrc)
        }
    }

    /** 把 src 按列對應表重採樣成同尺寸的 Mercator 影像。 */
    fun reproject(src: Bitmap, refLatS: Double, refLatN: Double): Bitmap {
        val w = src.width
        val h = src.height
        val rowMap = computeRowMap(h, refLatS, refLatN)
        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val line = IntArray(w)
        for (dy in 0 until h) {
            src.getPixels(line, 0, w, 0, rowMap[dy], w, 1)
            out.setPixels(line, 0, w, 0, dy, w, 1)
        }
        return out
    }
}
