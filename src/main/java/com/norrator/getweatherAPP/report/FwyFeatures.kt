package com.norrator.getweatherAPP.report

import org.json.JSONArray
import org.json.JSONObject

/** 公路 FeatureCollection，需要時附帶盾牌資料。 */
internal fun fwyFeatures(
    live: FreewayLive?,
    sh: JSONObject,
    needShields: Boolean,
    controller: LiveLayerController
): Triple<String, String?, List<Any?>> {
    val detail = HashMap<String, FreewaySection>()
    live?.sections?.forEach { detail[it.id] = it }
    // Without a features array, an empty collection is returned and no shield data is built.
    val raw = sh.optJSONArray("features") ?: return Triple("""{"type":"FeatureCollection","features":[]}""", null, emptyList())
    val out = JSONArray()
    for (i in 0 until raw.length()) {
        val feature = raw.getJSONObject(i)
        // A copy is made so the added keys never alter sh.
        val props = JSONObject(feature.getJSONObject("properties").toString())
        val cls = LiveLayerController.ClassifyRoadKind(
            props.optString("rt", null),
            props.optString("id"),
            props.optString("road", null))
        props.put("cls", cls)
        val sec = detail[props.optString("id")]
        // Only sections with live data get level, speed and time; "tpe" features without it are
        // dropped.
        if (sec != null) props.put("level", sec.level).put("lv", sec.level.toString()).put("speed", sec.speed).put("time", sec.time)
        else if (cls == "tpe") continue
        out.put(JSONObject().put("type", "Feature").put("properties", props).put("geometry", feature.opt("geometry")))
    }
    val fwyJson = JSONObject().put("type", "FeatureCollection").put("features", out).toString()
    if (!needShields) return Triple(fwyJson, null, emptyList())
    // Shields are built from the unfiltered raw features.
    val built = controller.buildShapeStatic(raw)
    return Triple(fwyJson, built.first, built.second)
}
