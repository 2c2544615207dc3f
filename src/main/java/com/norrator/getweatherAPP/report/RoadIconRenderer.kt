/*
 * Draws map icons as ARGB bitmaps: a "P" logo tile with an optional pin, a coloured label tile,
 * and a road shield. Each canvas is scaled first, so shapes are written in a fixed unit grid (40
 * units, or 44 for shields) and the pixel size is that unit count times `scale`. `parseRoadCode`
 * turns a road kind and description into the (kind, label) pair that `createRoadShieldBitmap`
 * expects. Every call allocates a new bitmap and new paints, and no state is shared between calls.
 */
package com.norrator.getweatherAPP.report

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import kotlin.math.cos
import kotlin.math.sin

/**
 * 道路系統自繪圖示。
 * - [createRoadShieldBitmap]：小盾牌（紅圓角盾 = 公路 / 綠色花瓣 = 國道）。
 * - [createLabelBitmap]：彩色圓角方塊 + 白字。
 * 圖示以 40 單位（盾牌 44）的座標繪製，輸出邊長 = 單位數 × scale。
 */
object RoadIconRenderer {

    private fun drawCenteredText(canvas: Canvas, paint: Paint, text: String, cx: Float, cy: Float) {
        // `ascent` is negative and `descent` positive, so half their sum moves the baseline to
        // vertically centre the glyphs; with ascent -20 and descent 5 the baseline lands at cy +
        // 7.5.
        val fm = paint.ascent() + paint.descent()
        canvas.drawText(text, cx, cy - fm / 2f, paint)
    }

    /** 迷你定位銷圖標，尖端落在 (cx, cy + r) */
    private fun drawPin(canvas: Canvas, cx: Float, cy: Float, r: Float) {
        // Two mirrored cubic curves start at the tip and meet at a notch at (cx, cy - 0.45r),
        // which forms the rounded head.
        val path = Path().apply {
            moveTo(cx, cy + r)
            cubicTo(cx - 1.5f * r, cy, cx - 1.1f * r, cy - 1.3f * r, cx, cy - 0.45f * r)
            cubicTo(cx + 1.1f * r, cy - 1.3f * r, cx + 1.5f * r, cy, cx, cy + r)
            close()
        }
        // The white stroke is drawn first and the red fill over it, so only the outer half of the
        // stroke stays visible as an outline.
        canvas.drawPath(path, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeWidth = 2.5f; color = Color.WHITE
        })
        canvas.drawPath(path, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL; color = Color.parseColor("#FF3B30")
        })
    }

    // Logo：baseColor 圓角方塊 + 白框 + 白字 P；withPin → 右下角紅色定位銷
    fun createLogoBitmap(baseColor: Int, scale: Float, withPin: Boolean = false): Bitmap {
        // `toInt` truncates the pixel size; for example, scale 2.5 gives a 100 px square.
        val size = (40 * scale).toInt()
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.scale(scale, scale)

        // The 2-unit inset keeps the 2.5-unit border stroke inside the bitmap.
        val rect = RectF(2f, 2f, 38f, 38f)
        val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL; color = baseColor
        }
        canvas.drawRoundRect(rect, 8f, 8f, fill)

        val border = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeWidth = 2.5f; color = Color.WHITE
        }
        canvas.drawRoundRect(rect, 8f, 8f, border)

        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
            textSize = 26f
            color = Color.WHITE
        }
        drawCenteredText(canvas, textPaint, "P", 20f, 21f)

        // The pin centre at (31, 31) places it over the lower-right corner of the tile.
        if (withPin) drawPin(canvas, 31f, 31f, 9.5f)
        return bmp
    }

    // 徽章：彩色圓角方塊 + 白字（尺寸見上方註解）
    fun createLabelBitmap(label: String, baseColor: Int, scale: Float): Bitmap {
        val size = (40 * scale).toInt()
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.scale(scale, scale)

        val rect = RectF(2f, 2f, 38f, 38f)
        val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL; color = baseColor
        }
        canvas.drawRoundRect(rect, 8f, 8f, fill)

        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
            color = Color.WHITE
            // `length` counts UTF-16 chars, so any label of two or more chars gets the smaller 15
            // size.
            textSize = if (label.length > 1) 15f else 20f
        }
        drawCenteredText(canvas, textPaint, label, 20f, 20f)

        return bmp
    }

    /**
     * 道路系統小盾牌：
     * - [kind] "f" = 國道（綠色花瓣），其他 = 公路（紅圓角盾）
     * - [label] = 道路代號（如 2、61甲）；國道 1 字用 20px、多字 15px，公路 ≤2 字用 17px、>2 字 13px
     */
    fun createRoadShieldBitmap(kind: String, label: String, scale: Float): Bitmap {
        // Shields use a 44-unit grid, so scale 2 gives an 88 px bitmap.
        val size = (44 * scale).toInt()
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.scale(scale, scale)

        val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
        val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
        val textP = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
        }

        // Any kind other than "f", including "e", gets the red shield.
        if (kind == "f") {
            // 國道：綠色花瓣紋章
            fill.color = Color.WHITE
            stroke.color = Color.parseColor("#1b5e20"); stroke.strokeWidth = 3f
            val cx = 22f; val cy = 22f; val r = 10.5f
            // Five petal centres sit on radius 10.5, 72° apart, starting straight up; i = 0 gives
            // (22, 11.5).
            val pts = (0 until 5).map { i ->
                val a = -Math.PI / 2 + i * 2 * Math.PI / 5
                Pair(cx + r * cos(a).toFloat(), cy + r * sin(a).toFloat())
            }
            // Each petal is filled white and outlined green, and later petals cover parts of
            // earlier outlines.
            for ((px, py) in pts) {
                canvas.drawCircle(px, py, r, fill)
                canvas.drawCircle(px, py, r, stroke)
            }
            // The larger centre disc and then the 8.9-radius discs repaint the inside white,
            // hiding the outline crossings so only the scalloped outer edge stays green.
            canvas.drawCircle(cx, cy, r + 3f, fill)
            for ((px, py) in pts) canvas.drawCircle(px, py, 8.9f, fill)
            textP.color = Color.parseColor("#1b5e20")
            textP.textSize = if (label.length > 1) 15f else 20f
            drawCenteredText(canvas, textP, label, 22f, 23f)
        } else {
            // 公路：紅色圓角盾牌
            val path = Path().apply {
                // The top edge has corners rounded by quads, the sides run straight down to y 26,
                // and then they meet in a point at (22, 41).
                moveTo(9f, 5f); lineTo(35f, 5f)
                quadTo(39f, 5f, 39f, 9f); lineTo(39f, 26f)
                lineTo(22f, 41f); lineTo(5f, 26f)
                lineTo(5f, 9f); quadTo(5f, 5f, 9f, 5f); close()
            }
            fill.color = Color.parseColor("#c62828")
            stroke.color = Color.WHITE; stroke.strokeWidth = 2.5f
            canvas.drawPath(path, fill)
            canvas.drawPath(path, stroke)

            textP.color = Color.WHITE
            // A three-char label such as "61甲" gets 13; "2" or "61" gets 17.
            textP.textSize = if (label.length > 2) 13f else 17f
            drawCenteredText(canvas, textP, label, 22f, 20f)
        }

        return bmp
    }

    /**
     * 從 desc 剝出道路代號，供盾牌徽章用：
     * - thb（省道）→ 「台11」「台61甲」（必須帶「台」），kind = "e"
     * - fwy（國道）→ 「國道1」「國道3甲」，kind = "f"
     * 回傳 Pair(kind, label)，kind 給 [createRoadShieldBitmap]；無代號回 null。
     */
    fun parseRoadCode(roadKind: String?, desc: String?): Pair<String, String>? {
        // A null desc becomes empty, so no match and a null result follow.
        val txt = desc ?: ""
        val raw: MatchResult? = when (roadKind) {
            "thb" -> Regex("""台(\d+)(甲|乙)?""").find(txt)
            "fwy" -> Regex("""國道(\d+)(甲)?""").find(txt)
            else -> null
        }
        // `kind` is only used when a match exists, and that happens only for "thb" or "fwy".
        val kind = if (roadKind == "fwy") "f" else "e"
        // Only the first match counts, and an unmatched optional suffix group yields ""; for
        // example, fwy with "國道3號" gives ("f", "3"), and thb with "台61甲線" gives ("e", "61甲").
        return raw?.let { Pair(kind, it.groupValues[1] + it.groupValues[2]) }
    }
}
