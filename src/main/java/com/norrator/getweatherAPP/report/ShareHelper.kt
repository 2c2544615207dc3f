/*
 * Builds share text and a link for a live item, logs an analytics event, then opens the system
 * share chooser.
 */
package com.norrator.getweatherAPP.report

import android.content.Context
import android.content.Intent
import java.net.URLEncoder
import org.json.JSONObject

object ShareHelper {
    /**
     * The cms case joins road, direction label and km with spaces and drops empty parts; unknown
     * kinds get the service-area label.
     */
    private fun buildShareText(kind: String, p: JSONObject): String = when (kind) {
        "cam" -> "觀天氣 即時影像：" + p.optString("name")
        "cms" -> "觀天氣 電子告示：" + listOf(p.optString("road"), WeatherLabels.directionLabel(p.optString("dir")), p.optString("km")).filter { !it.isEmpty() }.joinToString(" ")
        else -> "觀天氣 服務區：" + p.optString("name")
    }

    /** 直接帶文字呼叫系統分享（不記錄分析事件） */
    fun shareText(ctx: Context, text: String) {
        // Any failure to start the chooser is silently ignored.
        try {
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, text)
            }
            ctx.startActivity(Intent.createChooser(intent, "分享"))
        } catch (_: Exception) {}
    }

    fun shareItem(ctx: Context, kind: String, p: JSONObject, from: String) {
        val code = p.optString("code")
        // Uses code and falls back to id when code is missing or empty.
        val id = code.ifEmpty { p.optString("id") }
        // URLEncoder encodes spaces as '+', so "A B" becomes "A+B" and then "A%20B" for a path
        // segment.
        val encId = URLEncoder.encode(id, "UTF-8").replace("+", "%20")
        AnalyticsLogger.logEvent(ctx, "live_item_share",
            ToggleKindMapper.buildReportParams(ToggleKindMapper.toShareType(kind), p) +
                ("from" to from))
        val url = "https://share-site.example/$kind/$encId"
        shareText(ctx, buildShareText(kind, p) + "\n" + url)
    }
}
