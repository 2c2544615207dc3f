/*
 * Estimates how cloud cover moved between frames by cross-correlating alpha-density grids, then
 * draws a frame shifted by that motion for animation. buildGrids runs once per bitmap;
 * estimateMotion or averageMotion compare the coarse 360×360 grids of two or three frames;
 * renderAligned scales the base bitmap to the view and translates it by the motion times step/10.
 * Grids passed in must come from buildGrids, because the search assumes a 360 side length.
 */
package com.norrator.getweatherAPP.report

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.sqrt

/**
 * 在 Bitmap 下採樣的透明度密度格上比較「上一張 vs 這一張」的雲層位移（dx,dy），
 * 讓動畫只需把同一個 bitmap 平移。
 * 只是 best-effort 的 2D 影像配準；失敗就回 null。
 */
object MotionEstimator {

    /** 位移（粗格單位），score 0~1 越大代表配準越可信。 */
    data class Motion(val dx: Float, val dy: Float, val score: Float) {
        /** score 達 0.25 才視為可靠。 */
        val isReliable: Boolean get() = score >= 0.25f
    }

    /**
     * A radius of 8 gives a 17×17 search, so whole-cell motion is limited to ±8 coarse cells
     * before sub-cell refinement.
     */
    private const val SEARCH = 8          // 粗格搜尋半徑
    val nowcastMinutes = listOf(10, 20, 30, 40, 50, 60)

    // --- 每張圖預算一次的透明度密度格 ---

    /** 粗格 360×360 與細格 1200×1200 兩套密度格，每格為 α/255 的平均。 */
    class DensityGrids(val coarse: FloatArray, val fine: FloatArray)

    fun buildGrids(bmp: Bitmap): DensityGrids {
        val w = bmp.width
        val h = bmp.height
        val cn = 360
        val fn = 1200
        val coarse = FloatArray(cn * cn)
        val fine = FloatArray(fn * fn)
        // Block sizes use integer division, so each side must be at least 1200 px. For example,
        // 3600 px gives 10 px coarse blocks and 3 px fine blocks; pixels past the last whole
        // block (1200 px gives 3 px coarse blocks, so the last 120) fall outside the grid.
        val cscx = w / cn
        val cscy = h / cn
        val fscx = w / fn
        val fscy = h / fn
        val row = IntArray(w)
        for (y in 0 until h) {
            bmp.getPixels(row, 0, w, 0, y, w, 1)
            // Offsets are computed even for rows past the grid, but the cInside and fInside checks
            // keep them from being used.
            val cryOff = (y / cscy) * cn
            val fryOff = (y / fscy) * fn
            val cInside = y / cscy < cn
            val fInside = y / fscy < fn
            for (x in 0 until w) {
                val a = row[x].ushr(24)
                if (a == 0) continue
                val ca = a / 255f
                if (cInside && x / cscx < cn) coarse[cryOff + x / cscx] += ca
                if (fInside && x / fscx < fn) fine[fryOff + x / fscx] += ca
            }
        }
        // Each sum is divided by the block area, so a fully opaque block averages 1.0; for
        // example, a 10×10 coarse block at alpha 255 sums to 100, and 100/100 = 1.
        val cdiv = (cscx * cscy).toFloat()
        val fdiv = (fscx * fscy).toFloat()
        for (i in coarse.indices) coarse[i] /= cdiv
        for (i in fine.indices) fine[i] /= fdiv
        return DensityGrids(coarse, fine)
    }

    /**
     * 在粗格上以 17×17 搜整數位移、parabolic 亞畫素內插；任一張總和 <180 直接回 null。
     * 正值表示由 a 到 b 往右/下移。
     */
    fun estimateMotion(a: FloatArray, b: FloatArray): Motion? {
        // Frames whose total density is below 180, the equivalent of 180 fully opaque coarse
        // cells, are treated as too empty to match.
        if (a.sum() < 9f * 20f || b.sum() < 9f * 20f) return null
        val n = 360
        val grid = 2 * SEARCH + 1                 // 17
        val scores = FloatArray(grid * grid)
        var best = 0f
        var bestIdx = (SEARCH + SEARCH * grid)    // shift (0,0) = 中心
        for (dy in -SEARCH..SEARCH) for (dx in -SEARCH..SEARCH) {
            var corr = 0f
            // These overlap bounds keep y+dy and x+dx inside 0..359; for example, dy=3 gives
            // y1=357, so y runs to 356 and y+dy ends at 359.
            val y0 = maxOf(0, -dy); val y1 = minOf(n, n - dy)
            val x0 = maxOf(0, -dx); val x1 = minOf(n, n - dx)
            for (y in y0 until y1) {
                val pRow = y * n; val cRow = (y + dy) * n + dx
                for (x in x0 until x1) corr += a[pRow + x] * b[cRow + x]
            }
            val idx = (dy + SEARCH) * grid + (dx + SEARCH)
            scores[idx] = corr
            if (corr > best) { best = corr; bestIdx = idx }
        }
        if (best <= 0f) return null
        // The score is normalized cross-correlation: for identical grids, the zero-shift
        // correlation equals denom, which gives 1.
        val denom = sqrt(dot(a, a) * dot(b, b))
        val score = if (denom > 0f) (best / denom).coerceIn(0f, 1f) else 0f
        val col = bestIdx % grid
        val rowIdx = bestIdx / grid
        val bx = col - SEARCH
        val by = rowIdx - SEARCH
        var rdx = bx.toFloat()
        var rdy = by.toFloat()
        // Refinement runs only when the peak is off the search border, because both neighbours
        // must exist, so col must be 1 to 15.
        if (col in 1 until SEARCH * 2) rdx += parabolicOffset(
            scores[bestIdx - 1], best, scores[bestIdx + 1])
        if (rowIdx in 1 until SEARCH * 2) rdy += parabolicOffset(
            scores[bestIdx - grid], best, scores[bestIdx + grid])
        return Motion(rdx, rdy, score)
    }

    /** 相鄰三張的平均位移；任一段估不出就回 null，score 取兩段較小者。 */
    fun averageMotion(old: FloatArray, mid: FloatArray, new: FloatArray): Motion? {
        val m1 = estimateMotion(old, mid) ?: return null
        val m2 = estimateMotion(mid, new) ?: return null
        return Motion((m1.dx + m2.dx) / 2f, (m1.dy + m2.dy) / 2f, min(m1.score, m2.score))
    }

    /**
     * 輸出 viewSize×viewSize：位移以粗格（360）為單位換算到 base 畫素，乘上 step/10，
     * 再按 viewSize/base 寬縮放。
     */
    fun renderAligned(base: Bitmap, m: Motion, step: Int, viewSize: Int): Bitmap {
        val vs = viewSize.toFloat()
        val srcScale = vs / base.width
        // dispScale converts coarse cells to base pixels; a 3600 px base gives 10 px per cell, so
        // dx=2 at step 5 shifts 2×0.5×10=10 px before scaling to the view.
        val dispScale = base.width.toFloat() / 360f
        val stepScale = step / 10f
        val stacked = Bitmap.createBitmap(viewSize, viewSize, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(stacked)
        val cm = Matrix()
        cm.setScale(srcScale, srcScale)
        cm.postTranslate(m.dx * stepScale * dispScale * srcScale,
                         m.dy * stepScale * dispScale * srcScale)
        canvas.drawBitmap(base, cm, Paint(Paint.FILTER_BITMAP_FLAG))
        return stacked
    }

    private fun dot(a: FloatArray, b: FloatArray): Float {
        var s = 0f
        for (i in a.indices) s += a[i] * b[i]
        return s
    }

    /** 三點拋物線內插極值偏移 ∈[-0.5,0.5]。 */
    private fun parabolicOffset(l: Float, c: Float, r: Float): Float {
        val curvature = l - c * 2f + r
        if (abs(curvature) < 1e-6f) return 0f
        // For example, l=2, c=4 and r=3 give a curvature of -3 and an offset of (2-3)/(-6)=0.167,
        // which moves the peak toward the larger right neighbour.
        return ((l - r) / (2f * curvature)).coerceIn(-0.5f, 0.5f)
    }
}
