/*
 * Bundles map posts, two optional notices and an optional JSON object.
 */
package com.norrator.getweatherAPP.report

import org.json.JSONObject

data class MapData(
    val posts: List<MapPost>,
    val noticeMap: MapNotice?,
    val noticeCompose: MapNotice?,
    val modWords: JSONObject?
)
