/*
 * Draws a single horizontal line across the full width at half the view height, styled from public
 * fields read on every onDraw.
 */
package com.norrator.getweatherAPP.report

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.view.View

// ── 水平分隔線（虛線 / 實線漸層）─────────────────────

class DashedLineView(context: Context) : View(context) {
    /**
     * Setting these fields does not redraw the view; invalidate must be called for a change to
     * show.
     */
    var dashed = false
    var thin = false
    var gradient: IntArray? = null     // 水平漸層色；null 用 lineColor
    var lineColor = Color.WHITE
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.BUTT
    }
    override fun onDraw(canvas: Canvas) {
        val d = resources.displayMetrics.density
        val cy = height / 2f
        // Widths are in dp: at density 2 a thin line is 2.8 px and a normal one 6 px.
        paint.strokeWidth = (if (thin) 1.4f else 3f) * d
        // The dashes are 4 dp on and 3 dp off.
        paint.pathEffect = if (dashed) DashPathEffect(floatArrayOf(4 * d, 3 * d), 0f) else null
        val g = gradient
        // A gradient needs at least two colours and spans x = 0 to the width.
        paint.shader = if (g != null && g.size >= 2)
            LinearGradient(0f, 0f, width.toFloat(), 0f, g, null, Shader.TileMode.CLAMP) else null
        if (g == null) paint.color = lineColor
        canvas.drawLine(0f, cy, width.toFloat(), cy, paint)
    }
}
