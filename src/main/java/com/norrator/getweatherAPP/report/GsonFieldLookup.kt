package com.norrator.getweatherAPP.report

import com.google.gson.JsonObject

/**
 * Binds the Gson object so fields are read via readGsonString.
 */
fun gsonFieldLookup(json: JsonObject): (key: String) -> String? = {
    ReportMapActivity.readGsonString(json, it)
}
