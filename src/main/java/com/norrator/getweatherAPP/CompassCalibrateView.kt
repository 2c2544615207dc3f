/*
 * Animates a compass calibration hint: a phone shape moves endlessly along a dashed figure-eight,
 * and a chevron arrow a short way ahead shows the direction. Each onDraw rebuilds the track from
 * the current size and places the phone by the time elapsed since construction. It then calls
 * postInvalidateOnAnimation, so frames keep coming. The track and the moving parts share the
 * xOffset/yOffset curve, so they stay aligned at any view size.
 */
package com.norrator.getweatherAPP

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * CompassCalibrateView()>>繪製羅盤校正提示：沿 8 字形虛線軌跡移動的手機圖示，以及其後方的箭頭。
 */
class CompassCalibrateView(
    context: Context,
    attrs: AttributeSet?,
) : View(context, attrs) {

    private val dashedPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 4f
        pathEffect = DashPathEffect(floatArrayOf(14f, 12f), 0f)
        color = 0xFF64A5E0.toInt()
    }

    private val arrowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 6f
        strokeCap = Paint.Cap.ROUND
        color = 0xFF2196F3.toInt()
    }

    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF37474F.toInt()
    }

    private val tickPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF90CAF9.toInt()
    }

    private val trackPath = Path()
    /**
     * This is the animation clock's origin; at t = 0 both offsets are 0, so the phone starts at
     * the centre crossing.
     */
    private val startTime = SystemClock.uptimeMillis()

    private fun xOffset(angle: Double, radius: Float): Float = (radius * sin(angle)).toFloat()

    /**
     * sin·cos equals half of sin(2·angle), so y swings twice per turn while x swings once, which
     * traces a figure-eight. Its vertical reach is yRadius/2, i.e. 31% of the height.
     */
    private fun yOffset(angle: Double, radius: Float): Float = (radius * sin(angle) * cos(angle)).toFloat()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val centerX = width / 2f
        val centerY = height / 2f
        val xRadius = width * 0.36f
        val yRadius = height * 0.62f

        trackPath.reset()
        var step = 0.0
        // Samples the curve every 0.12 rad up to just past 2π, which gives 53 points. The last
        // sample, 6.24, lies slightly before 2π, and close() draws the final segment back to the
        // start.
        while (step <= Math.PI * 2 + 0.05) {
            val x = xOffset(step, xRadius) + centerX
            val y = yOffset(step, yRadius) + centerY
            // Only the first sample is exactly 0.0, so only that sample starts the path.
            if (step == 0.0) {
                trackPath.moveTo(x, y)
            } else {
                trackPath.lineTo(x, y)
            }
            step += 0.12
        }
        trackPath.close()
        canvas.drawPath(trackPath, dashedPaint)

        // The phone moves one radian per 1400 ms, so a full loop of 2π takes about 8.8 seconds.
        val t = (SystemClock.uptimeMillis() - startTime) / 1400.0
        val tubeX = xOffset(t, xRadius) + centerX
        val tubeY = yOffset(t, yRadius) + centerY
        val nextT = t + 0.05
        // The heading comes from the point 0.05 rad further along, a finite-difference tangent,
        // and is converted to degrees for Canvas.rotate.
        val tubeDegrees = Math.toDegrees(
            atan2(
                (yOffset(nextT, yRadius) - yOffset(t, yRadius)).toDouble(),
                (xOffset(nextT, xRadius) - xOffset(t, xRadius)).toDouble(),
            )
        ).toFloat()
        val tubeLength = width * 0.075f
        canvas.save()
        canvas.translate(tubeX, tubeY)
        // The extra 90° turns the rectangle's long vertical axis onto the direction of travel.
        canvas.rotate(tubeDegrees + 90f)
        // The phone body is 2 × tubeLength wide and 3.8 × tubeLength long; at a width of 400 px,
        // tubeLength is 30 and the shape is 60 × 114 px.
        val tubeRect = RectF(-tubeLength, -tubeLength * 1.9f, tubeLength, tubeLength * 1.9f)
        val cornerRadius = tubeLength * 0.35f
        canvas.drawRoundRect(tubeRect, cornerRadius, cornerRadius, trackPaint)
        // The screen is inset to 72% of the body, and its lower edge stops at 62%, so the bottom
        // margin is wider than the top one.
        val tickRect = RectF(
            -tubeLength * 0.72f,
            -tubeLength * 1.9f * 0.72f,
            tubeLength * 0.72f,
            tubeLength * 1.9f * 0.62f,
        )
        canvas.drawRoundRect(tickRect, tubeLength * 0.2f, tubeLength * 0.2f, tickPaint)
        // restore() drops the translate and rotate, so the arrow below is drawn in plain view
        // coordinates.
        canvas.restore()

        // The arrow sits 0.35 rad ahead of the phone on the curve, which is 490 ms of travel.
        val arrowT = t + 0.35
        val arrowNextT = t + 0.4
        val arrowX = centerX + xOffset(arrowT, xRadius)
        val arrowY = centerY + yOffset(arrowT, yRadius)
        val arrowAngle = atan2(
            (yOffset(arrowNextT, yRadius) - yOffset(arrowT, yRadius)).toDouble(),
            (xOffset(arrowNextT, xRadius) - xOffset(arrowT, xRadius)).toDouble(),
        )
        val arrowLength = width * 0.03f
        val arrowSpread = 0.5
        // Both strokes run backwards from the tip (negated length) at ±0.5 rad, about 29°, around
        // the heading, which forms a chevron pointing along the direction of travel.
        canvas.drawLine(
            arrowX,
            arrowY,
            arrowX + cos(arrowAngle - arrowSpread).toFloat() * -arrowLength,
            arrowY + sin(arrowAngle - arrowSpread).toFloat() * -arrowLength,
            arrowPaint,
        )
        canvas.drawLine(
            arrowX,
            arrowY,
            arrowX + cos(arrowAngle + arrowSpread).toFloat() * -arrowLength,
            arrowY + sin(arrowAngle + arrowSpread).toFloat() * -arrowLength,
            arrowPaint,
        )

        // Schedules the next frame at once, so the animation keeps redrawing every frame.
        postInvalidateOnAnimation()
    }
}
