package com.norrator.getweatherAPP.report

import org.json.JSONObject

/**
 * Binds json so callers read fields by key through readJsonString.
 */
fun jsonFieldLookup(json: JSONObject): (key: String) -> String? = { key ->
    ReportMapActivity.readJsonString(json, key)
}
