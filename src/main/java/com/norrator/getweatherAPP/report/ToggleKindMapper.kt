/*
 * Turns map item JSON and short kind codes into the category, type and toggle identifiers used for
 * details, sharing, reports and layer toggles. buildReportParams works out a category, an id and a
 * display name for each kind, using the helpers here, TrafficIconResolver and WeatherLabels.
 */
package com.norrator.getweatherAPP.report

import org.json.JSONObject

object ToggleKindMapper {

    /**
     * Toggle ids that are not listed here pass through mapToggleId unchanged.
     */
    private val toggleTargets = mapOf(
        "traffic" to "traffic_fwy",
        "traffic_thb" to "traffic_thb",
        "traffic_tpe" to "traffic_tpe",
        "evt" to "events",
        "sa" to "areas",
        "freeway" to "cam_fwy",
        "thb" to "cam_thb",
        "tpe_city" to "cam_tpe",
        "epa_aq" to "cam_epa",
        "yt_attractions" to "cam_yt",
        "cms_warn" to "cms_warn",
        "cms_tt" to "cms_time",
        "cms_routine" to "cms_routine",
        "cms_fee" to "cms_fee",
    )

    /**
     * The flags are checked in order tt, routine, fee, and the first true one wins; with none set,
     * the result is cms_warn.
     */
    fun cmsSubKind(json: JSONObject): String = when {
        json.optBoolean("tt") -> "cms_time"
        json.optBoolean("routine") -> "cms_routine"
        json.optBoolean("fee") -> "cms_fee"
        else -> "cms_warn"
    }

    /**
     * The category is the first keyword found, in the order listed; a null or unmatched title
     * gives 其他.
     */
    fun eventCategory(title: String?): String {
        val s = title ?: ""
        return when {
            s.contains("事故") -> "事故"
            s.contains("施工") -> "施工"
            s.contains("壅塞") -> "壅塞"
            s.contains("天候") -> "天候"
            else -> "其他"
        }
    }

    /**
     * The _cms flag takes precedence over _evt, and _evt over _sa.
     */
    fun cameraKind(json: JSONObject): String = when {
        json.optBoolean("_cms") -> "cms"
        json.optBoolean("_evt") -> "event"
        json.optBoolean("_sa") -> "area"
        else -> "camera"
    }

    fun toDetailType(detailKind: String): String = when (detailKind) {
        "evt" -> "event"
        "sa" -> "area"
        "cms" -> "cms"
        else -> "camera"
    }

    /**
     * Unlike toDetailType, there is no "evt" case here, so "evt" yields "camera".
     */
    fun toShareType(shareKind: String): String = when (shareKind) {
        "sa" -> "area"
        "cms" -> "cms"
        else -> "camera"
    }

    fun buildReportParams(kind: String, json: JSONObject): Map<String, String> {
        // Kinds other than the four listed get an empty category.
        val cat = when (kind) {
            "section" -> TrafficIconResolver.getTrafficIcon(json)
            "cms" -> cmsSubKind(json)
            "event" -> eventCategory(json.optString("title"))
            "camera" -> json.optString("cat")
            else -> ""
        }
        // Cameras and CMS use "code" and fall back to "id" when it is empty.
        val id = when (kind) {
            "camera", "cms" -> json.optString("code").ifEmpty { json.optString("id") }
            else -> json.optString("id")
        }
        val fullName = when (kind) {
            "camera" -> {
                // desc is dropped when it equals name; for example, name "A" with desc "A" gives
                // "A", and with desc "B" gives "A B".
                val parts = listOf(
                    json.optString("name"),
                    if (json.optString("desc") == json.optString("name")) "" else json.optString("desc"),
                ).filter { it.isNotEmpty() }
                parts.joinToString(" ")
            }
            "cms" -> listOf(
                json.optString("road"),
                WeatherLabels.directionLabel(json.optString("dir")),
                json.optString("km"),
            ).filter { it.isNotEmpty() }.joinToString(" ")
            "event" -> json.optString("title")
            "section" -> {
                val road = json.optString("road")
                val dir = WeatherLabels.directionLabel(json.optString("dir"))
                // Start and end are joined with an arrow, and if one is missing only the other
                // remains.
                val c = listOf(json.optString("start"), json.optString("end")).filter { it.isNotEmpty() }.joinToString("→")
                listOf(road, dir, c).filter { it.isNotEmpty() }.joinToString(" ")
            }
            else -> json.optString("name")
        }
        return mapOf(
            "kind" to kind,
            "cat" to cat,
            "id" to id,
            "name" to fullName.take(100),
        )
    }

    fun mapToggleId(toggleId: String): String = toggleTargets[toggleId] ?: toggleId
}
