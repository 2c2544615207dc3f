/*
 * Reports the enabled visible map layers, plus which new layers the user has already opened, as a
 * JSON string. openLayerMap logs the entry, stores a per-layer seen flag in private preferences
 * and launches ReportMapActivity. buildStatusJson reads those same flags back.
 */
package com.norrator.getweatherAPP.report

import android.app.Activity
import android.content.Context
import android.content.Intent
import org.json.JSONArray
import org.json.JSONObject

object HomeMapEntryStore {
    private const val PREF = "HomeMapEntry"
    // 標示為新的地圖圖層 id
    private val newLayerIds: List<String> = listOf("live")

    private fun currentStatus(): JSONObject? = null

    fun buildStatusJson(ctx: Context): String {
        val sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        val layersArr = JSONArray()
        LayerRegistry.instance.visibleLayers.filter { it.isEnabled }.forEach {
            layersArr.put(JSONObject().put("id", it.id).put("title", it.title))
        }
        val seenArr = JSONArray()
        // The key is PREF + "Seen_" + id, e.g. "HomeMapEntrySeen_live", and must match the key
        // openLayerMap writes.
        newLayerIds.filter { sp.getBoolean(PREF + "Seen_" + it, false) }.forEach { seenArr.put(it) }
        return JSONObject()
            .put("layers", layersArr)
            .put("newIds", JSONArray(newLayerIds))
            .put("seen", seenArr)
            .put("status", currentStatus() ?: JSONObject.NULL)
            .toString()
    }

    /** 進入指定圖層地圖，並將新圖層標記為已查看 */
    fun openLayerMap(activity: Activity, layerId: String, badge: String) {
        AnalyticsLogger.logEvent(activity, "home_map_entry",
            mapOf("layer" to layerId, "badge" to badge))
        // Only ids in newLayerIds get a seen flag; other layers are logged and opened without
        // writing preferences.
        if (layerId in newLayerIds) {
            activity.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .edit().putBoolean(PREF + "Seen_" + layerId, true).apply()
        }
        activity.startActivity(Intent(activity, ReportMapActivity::class.java).putExtra("layer", layerId))
    }
}
