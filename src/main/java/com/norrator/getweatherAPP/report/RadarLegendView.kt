/*
 * Draws a vertical colour bar, dBZ labels every 5 from 0 to 65 beside it, and the unit beneath.
 * The 14 colours are spread evenly, with no positions given, so stops fall every 1/13 of the bar.
 * The 14 labels fall every 5/65, which is also 1/13, so each colour stop lines up with a tick.
 */
package com.norrator.getweatherAPP.report

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View

/**
 * 回波強度 dBZ 色階標尺 — 直排色階條 + 右側刻度 + 底部單位。
 * 刻度自 0 至 65 dBZ，每 5 dBZ 一格。
 */
class RadarLegendView(
    context: Context, attrs: AttributeSet?
) : View(context, attrs) {

    private val density = resources.displayMetrics.density
    private fun dpToPx(dp: Float): Float = dp * density

    /**
     * The first entry belongs to 0 dBZ at the bottom of the bar, the last to 65 dBZ at the top.
     */
    private val gradientColors = intArrayOf(
        0xFF99FEFF.toInt(),
        0xFF46E0FF.toInt(),
        0xFF13A6FF.toInt(),
        0xFF1E1EFF.toInt(),
        0xFF00E000.toInt(),
        0xFF00B400.toInt(),
        0xFFC8E000.toInt(),
        0xFFFFE800.toInt(),
        0xFFFFB400.toInt(),
        0xFFFF7800.toInt(),
        0xFFFF0000.toInt(),
        0xFFC80000.toInt(),
        0xFFFF3CFF.toInt(),
        0xFFB400FF.toInt(),
    )

    private val gradientPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val tickPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; textSize = dpToPx(10f); textAlign = Paint.Align.LEFT
    }
    private val unitPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; textSize = dpToPx(10f); isFakeBoldText = true; textAlign = Paint.Align.LEFT
    }

    override fun onDraw(canvas: Canvas) {
        val padH     = dpToPx(7f)
        val padV     = dpToPx(7f)
        val legendW  = dpToPx(14f)                                          // 色階條寬
        val unitH    = dpToPx(20f)
        val tickExtra = dpToPx(10f)                                         // 底端留給文字高度
        val gradTop  = padV
        // Leaves room for the bottom label and unit; at height 300 px and density 2 the bar spans
        // from 14 px down to 240 px.
        val gradBot  = height - tickExtra - unitH
        val topDbz   = 65

        // 漸層由上（高 dBZ）至下（低 dBZ）
        gradientPaint.shader = LinearGradient(
            0f, gradTop, 0f, gradBot,
            gradientColors.reversed().toIntArray(), null, Shader.TileMode.CLAMP,
        )
        canvas.drawRoundRect(RectF(padH, gradTop, padH + legendW, gradBot), dpToPx(3f), dpToPx(3f), gradientPaint)
        gradientPaint.shader = null

        // 右側刻度
        val labelX = padH + legendW + dpToPx(6f)
        val fm = tickPaint.fontMetrics
        val gradH  = gradBot - gradTop
        var dbz = 0
        while (dbz <= topDbz) {
            // 0 dBZ sits at gradBot and 65 at gradTop; subtracting half of ascent plus descent
            // centres the text on the tick. Over a 226 px bar, 30 dBZ lands near 240 − 104.3.
            val y = gradBot - (dbz.toFloat() / topDbz) * gradH - (fm.ascent + fm.descent) / 2f
            canvas.drawText(dbz.toString(), labelX, y, tickPaint)
            dbz += 5
        }

        // 底部單位
        canvas.drawText("dBZ", padH, gradBot + unitH, unitPaint)

    }
}
