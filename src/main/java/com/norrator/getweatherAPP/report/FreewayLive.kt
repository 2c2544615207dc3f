package com.norrator.getweatherAPP.report

import org.json.JSONObject

/**
 * Bundles section readings, service areas and event items.
 */
data class FreewayLive(
    val updated: String,
    val linkVersion: String,
    val sections: List<FreewaySection>,
    val areas: List<JSONObject>,
    val events: List<JSONObject>
)
