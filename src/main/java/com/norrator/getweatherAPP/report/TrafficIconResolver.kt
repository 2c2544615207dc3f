/*
 * Maps a traffic point's JSON to one of three icon names, using LiveLayerController's road
 * classification.
 */
package com.norrator.getweatherAPP.report

import org.json.JSONObject

object TrafficIconResolver {

    /**
     * 依道路類型挑對應的交通 ICON。
     *
     * 道路類型由 rt、id、road 三個欄位判定；
     * 不是 `thb` 或 `tpe` 者一律使用國道圖示。
     */
    fun getTrafficIcon(point: JSONObject): String {
        val kind = LiveLayerController.classifyRoadKind(
            point.optString("rt", null),
            point.optString("id"),
            point.optString("road")
        )
        // Any kind other than tpe or thb, known or not, gets the freeway icon.
        return when (kind) {
            "tpe" -> "traffic_tpe"
            "thb" -> "traffic_thb"
            else -> "traffic_fwy"
        }
    }
}
