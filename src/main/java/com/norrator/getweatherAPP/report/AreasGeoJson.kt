package com.norrator.getweatherAPP.report

import org.json.JSONArray
import org.json.JSONObject

internal fun areasToGeoJson(areas: List<JSONObject>, controller: LiveLayerController): String {
    val feats = JSONArray()
    // Coordinates are longitude first, as GeoJSON positions require.
    areas.forEach { area ->
        feats.put(JSONObject()
            .put("type", "Feature")
            .put("properties", controller.enrichSaFeature(area))
            .put("geometry", JSONObject()
                .put("type", "Point")
                .put("coordinates", JSONArray().put(area.optDouble("lon")).put(area.optDouble("lat")))))
    }
    // An empty areas list still gives a valid, empty FeatureCollection.
    return JSONObject().put("type", "FeatureCollection").put("features", feats).toString()
}
