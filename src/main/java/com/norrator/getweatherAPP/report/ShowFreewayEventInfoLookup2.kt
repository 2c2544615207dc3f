package com.norrator.getweatherAPP.report

import com.google.gson.JsonObject

/**
 * Binds the Gson object so fields are read via optStringFromJsonObject.
 */
private fun freewayEventInfoLookup2(json: JsonObject): (key: String) -> String? = {
    ReportMapActivity.optStringFromJsonObject(json, it)
}
