/*
 * Carries one post's data: author fields, media URLs, weather descriptors, location, like count
 * and liked state. level, code, precise, lat and lng have defaults, so callers may omit them.
 */
package com.norrator.getweatherAPP.report

data class PostDetail(
    val id: Long,
    val uid: String,
    val nickname: String,
    val avatarUrl: String?,     // 大頭照
    val memberNo: String?,      // 會員編號
    val content: String?,
    val photoUrl: String?,
    val videoUrl: String?,
    val weatherType: String,
    val feeling: String?,
    val visibility: String?,
    val phenomena: List<String>,
    val weatherChange: String?,
    val locationName: String?,
    val district: String?,
    val likeCount: Int,
    val liked: Boolean,
    val createdAt: Long,
    val level: Int = 1,          // 等級徽章
    val code: String? = null,    // weatherType 的狀態代碼
    val precise: Boolean = false,// 是否為精準到 lat/lng 的觀測
    val lat: Double? = null,
    val lng: Double? = null
)
