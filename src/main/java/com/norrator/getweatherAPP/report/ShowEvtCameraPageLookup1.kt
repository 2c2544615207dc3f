package com.norrator.getweatherAPP.report

import org.json.JSONObject

/**
 * Binds json so callers read fields by key through readJsonString.
 */
fun evtCameraPageLookup1(json: JSONObject): (key: String) -> String? = { key ->
    ReportMapActivity.readJsonString(json, key)
}
