/*
 * Orders JSON feature objects by the id string inside each one's properties object.
 */
package com.norrator.getweatherAPP.report

import org.json.JSONObject

/** 依 properties.id 升序排列 feature。 */
internal class FeatureIdComparator : Comparator<JSONObject> {
    /**
     * Ids compare as text, so "10" sorts before "9"; a missing id reads as empty and sorts first,
     * while a missing properties object throws.
     */
    override fun compare(a: JSONObject, b: JSONObject): Int = compareValues(
        a.getJSONObject("properties").optString("id"),
        b.getJSONObject("properties").optString("id"))
}
