/*
 * Routes incoming deep-link URLs to app screens. It first tries two structured path forms on one
 * expected host, `/map/{layer}` and then `/{cam|cms|sa}/{id}`. It then falls back to substring
 * checks for x-prefixed shortcut links. Each matched route starts an Activity and returns true,
 * and an unrecognised URL returns false so the caller can handle it.
 */
package com.norrator.getweatherAPP.report

import android.app.Activity
import android.content.Intent
import android.net.Uri

// deep link 路由：解析 /{cam|cms|sa}/{id}、/map/{layer} 與 x* 捷徑連結
object DeepLinkRouter {

  private val LIVE_KINDS = setOf("cam", "cms", "sa")

  /**
   * 處理 deep link URL，路由到對應 Activity。
   * xreportmap → ReportMapActivity、xcam / xcms / xsa 帶 c 或 id 參數 → 直接進該站即時天氣。
   * @return true 代表已處理並啟動跳轉；false 代表未識別
   */
  @JvmStatic
  fun handleUrl(activity: Activity, url: String): Boolean {
    // A parse failure gives null, and both path helpers reject null, so a malformed URL still
    // reaches the substring checks below.
    val uri = try { Uri.parse(url) } catch (_: Exception) { null }

    // 1) /map/{layer} → 指定圖層開地圖
    parseMapLayer(uri)?.let { layer ->
      activity.startActivity(Intent(activity, ReportMapActivity::class.java).putExtra("layer", layer))
      return true
    }

    // 2) 即時站：/{cam|cms|sa}/{id} → 地圖 + 彈該站即時天氣
    parseLivePath(uri)?.let { (kind, id) ->
      activity.startActivity(liveIntent(activity, kind, id))
      return true
    }

    // Only the scheme is stripped, so this string still holds the path and query, and the
    // `contains` checks below match anywhere in them. The first matching branch wins, so a URL
    // holding both `xreportmap` and another token opens the plain map.
    val host = url.removePrefix("https://").removePrefix("http://")
    when {
      host.contains("xreportmap") ->
        activity.startActivity(Intent(activity, ReportMapActivity::class.java))
      host.contains("xradar") ->
        activity.startActivity(Intent(activity, ReportMapActivity::class.java).putExtra("layer", "radar"))
      host.contains("xtyphoonmap") ->
        activity.startActivity(Intent(activity, ReportMapActivity::class.java).putExtra("layer", "typhoon"))
      host.contains("xlighting") ->
        activity.startActivity(Intent(activity, ReportMapActivity::class.java).putExtra("layer", "lightning"))
      host.contains("xlive") ->
        activity.startActivity(Intent(activity, ReportMapActivity::class.java).putExtra("layer", "live"))
      host.contains("xsubscription") ->
        activity.startActivity(Intent(activity, ProPaywallActivity::class.java))
      host.contains("xcompose") ->
        activity.startActivity(Intent(activity, ComposeReportActivity::class.java))
      // 即時站 query 形式：xcam / xcms / xsa?c= / xsa?id= → 地圖 + 彈該站即時天氣
      host.contains("xcam") || host.contains("xcms") || host == "xsa" || host.contains("xsa?") || host.contains("xsa/") -> {
        // `c` takes precedence over `id`. If both are missing or empty, nothing is started and the
        // URL counts as unhandled.
        val code = uri?.getQueryParameter("c") ?: uri?.getQueryParameter("id")
        if (code.isNullOrEmpty()) return false
        val kind = when {
          host.contains("xcam") -> "cam"
          host.contains("xcms") -> "cms"
          else -> "sa"
        }
        activity.startActivity(liveIntent(activity, kind, code))
      }
      host.contains("xpost") -> {
        // This reparses the raw URL rather than reusing `uri`. A parse failure leaves the token
        // null, and the map then opens with no selection.
        val token = try { Uri.parse(url).getQueryParameter("id") } catch (_: Exception) { null }
        // A numeric id is sent as a Long `select_post`, and any other non-empty token as a String
        // `select_code`. For example, `xpost?id=42` gives `select_post` 42, and `xpost?id=ab12`
        // gives `select_code` "ab12".
        val id = token?.toLongOrNull()
        val intent = Intent(activity, ReportMapActivity::class.java)
        when {
          id != null -> intent.putExtra("select_post", id)
          !token.isNullOrEmpty() -> intent.putExtra("select_code", token)
        }
        activity.startActivity(intent)
      }
      else -> return false
    }
    // Reached only by the branches above that started an Activity.
    return true
  }

  /**
   * Shared by the path form and the query form, so both open the live layer with the same kind and
   * id extras.
   */
  private fun liveIntent(activity: Activity, kind: String, id: String): Intent =
    Intent(activity, ReportMapActivity::class.java)
      .putExtra("layer", "live")
      .putExtra("live_kind", kind)
      .putExtra("live_id", id)

  // 解析 /{cam|cms|sa}/{id} → (kind, id)；不符合回 null
  @JvmStatic
  fun parseLivePath(uri: Uri?): Pair<String, String>? {
    if (uri == null || uri.host != "forecast.example") return null
    val segs = uri.pathSegments
    // Segments past the second are ignored, so `/cam/A1/extra` yields ("cam", "A1").
    if (segs.size < 2 || segs[0] !in LIVE_KINDS) return null
    return segs[0] to segs[1]
  }

  // 解析 /map/{layer} → layer（未知圖層回 "report"）；不符合回 null
  @JvmStatic
  fun parseMapLayer(uri: Uri?): String? {
    if (uri == null || uri.host != "forecast.example") return null
    val segs = uri.pathSegments
    if (segs.isEmpty() || segs[0] != "map") return null
    // Any `/map` path on the host returns non-null. A bare `/map` or an unknown layer such as
    // `/map/foo` falls back to "report", so the map still opens.
    return when (segs.getOrNull(1)) { "report", "typhoon", "live", "radar", "lightning" -> segs[1]; else -> "report" }
  }
}
