package com.norrator.getweatherAPP.report

import org.json.JSONArray
import org.json.JSONObject

internal fun eventsToGeoJson(events: List<JSONObject>): String {
    val feats = JSONArray()
    events.forEach { event ->
        val props = JSONObject(event.toString()).put("c", WeatherLabels.incidentColor(event.optString("title")))
        feats.put(JSONObject()
            .put("type", "Feature")
            .put("properties", props)
            .put("geometry", JSONObject()
                .put("type", "Point")
                .put("coordinates", JSONArray().put(event.optDouble("lon")).put(event.optDouble("lat")))))
    }
    return JSONObject().put("type", "FeatureCollection").put("features", feats).toString()
}
