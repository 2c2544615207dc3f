package com.norrator.getweatherAPP.report

import org.json.JSONArray
import org.json.JSONObject

/** 監視攝影機 GeoJSON。 */
internal fun camsToGeoJson(cameraData: LiveCameraData, controller: LiveLayerController): String {
    val feats = JSONArray()
    // GeoJSON positions are longitude first, so lng goes before lat.
    cameraData.cameras.forEach { camera ->
        feats.put(JSONObject()
            .put("type", "Feature")
            .put("properties", controller.buildCamFeature(camera))
            .put("geometry", JSONObject()
                .put("type", "Point")
                .put("coordinates", JSONArray().put(camera.lng).put(camera.lat)))) }
    // An empty camera list still gives a valid, empty FeatureCollection.
    return JSONObject().put("type", "FeatureCollection").put("features", feats).toString()
}
