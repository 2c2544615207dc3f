package com.norrator.getweatherAPP.report

import org.json.JSONObject

/**
 * Binds json so callers read fields by key through optJsonString.
 */
fun evtCameraPageLookup1(json: JSONObject): (key: String) -> String? = { key ->
    ReportMapActivity.optJsonString(json, key)
}
