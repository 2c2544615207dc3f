package com.norrator.getweatherAPP.report

import org.json.JSONObject

/**
 * Binds json so callers read fields by key through optJsonString.
 */
private fun evtCameraPageLookup2(json: JSONObject): (key: String) -> String? = { key ->
    ReportMapActivity.optJsonString(json, key)
}
