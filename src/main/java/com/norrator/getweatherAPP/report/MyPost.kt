/*
 * Models one of the user's own posts and converts it to and from a JSON string. toJson writes
 * nullable fields with putOpt, which leaves nulls out. fromJson reads them back with optString and
 * turns missing or empty values into null. A post therefore round-trips, except that an empty
 * string comes back as null. Two derived properties feed the display code: the media kind, and
 * whether the status is anything other than 1.
 */
package com.norrator.getweatherAPP.report

import org.json.JSONArray
import org.json.JSONObject

data class MyPost(
    val id: Long,
    val weatherType: String,
    val feeling: String?,
    val content: String?,
    val photoUrl: String?,
    val videoUrl: String?,
    val visibility: String?,
    val phenomena: List<String>,
    val weatherChange: String?,
    val likeCount: Int,
    val createdAt: Long,
    val status: Int,
    val rejectReason: String?
) {
    /** 媒體類型（none / photo / video） */
    val mediaType: String get() = when {
        // Video takes precedence, so a post with both a video URL and a photo URL reports "video".
        !videoUrl.isNullOrEmpty() -> "video"
        !photoUrl.isNullOrEmpty() -> "photo"
        else                      -> "none"
    }
    /** 是否為非正常狀態（status != 1） */
    val isStatusAbnormal: Boolean get() = status != 1

    /** 序列化為 JSON */
    fun toJson(): String = JSONObject().apply {
        put("id", id)
        put("weatherType", weatherType)
        putOpt("feeling", feeling)
        putOpt("content", content)
        putOpt("photoUrl", photoUrl)
        putOpt("videoUrl", videoUrl)
        putOpt("visibility", visibility)
        put("phenomena", JSONArray(phenomena))
        putOpt("weatherChange", weatherChange)
        put("likeCount", likeCount)
        put("createdAt", createdAt)
        put("status", status)
        putOpt("rejectReason", rejectReason)
    }.toString()

    companion object {
        // Returns null instead of throwing. id and weatherType use strict getters, so a JSON
        // string lacking either yields null, as does any other parsing exception; a missing status
        // defaults to 1, which counts as normal.
        fun fromJson(json: String): MyPost? = try {
            val obj = JSONObject(json)
            MyPost(
                id            = obj.getLong("id"),
                weatherType   = obj.getString("weatherType"),
                feeling       = obj.optString("feeling").takeIf { it.isNotEmpty() },
                content       = obj.optString("content").takeIf { it.isNotEmpty() },
                photoUrl      = obj.optString("photoUrl").takeIf { it.isNotEmpty() },
                videoUrl      = obj.optString("videoUrl").takeIf { it.isNotEmpty() },
                visibility    = obj.optString("visibility").takeIf { it.isNotEmpty() },
                phenomena     = obj.optJSONArray("phenomena")?.let { arr -> List(arr.length()) { arr.getString(it) } } ?: emptyList(),
                weatherChange = obj.optString("weatherChange").takeIf { it.isNotEmpty() },
                likeCount     = obj.optInt("likeCount"),
                createdAt     = obj.optLong("createdAt"),
                status        = obj.optInt("status", 1),
                rejectReason  = obj.optString("rejectReason").takeIf { it.isNotEmpty() }
            )
        } catch (e: Exception) {
            null
        }
    }
}
