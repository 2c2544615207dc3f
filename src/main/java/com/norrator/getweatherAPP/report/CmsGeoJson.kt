package com.norrator.getweatherAPP.report

import org.json.JSONArray
import org.json.JSONObject

/** 可變資訊標誌 GeoJSON。 */
internal fun cmsToGeoJson(cmsData: FreewayCms, controller: LiveLayerController): String {
    val feats = JSONArray()
    // Coordinates are longitude first, as GeoJSON positions require.
    cmsData.cms.forEach { item ->
        feats.put(JSONObject()
            .put("type", "Feature")
            .put("properties", controller.enrichCms(item))
            .put("geometry", JSONObject()
                .put("type", "Point")
                .put("coordinates", JSONArray().put(item.optDouble("lon")).put(item.optDouble("lat")))))
    }
    // An empty cms list still gives a valid, empty FeatureCollection.
    return JSONObject().put("type", "FeatureCollection").put("features", feats).toString()
}
