/*
 * Carries one map post's position, weather type, media value, author fields and visibility flag as
 * an immutable value type.
 */
package com.norrator.getweatherAPP.report

data class MapPost(
    val id: Long,
    val lat: Double,
    val lng: Double,
    val weatherType: String,
    val media: Int,
    val snippet: String?,
    val likeCount: Int,
    val createdAt: Long,
    val photoUrl: String?,
    val videoUrl: String?,
    val locationName: String?,
    val district: String?,
    val nickname: String?,
    val level: Int,
    val hide: Boolean,
    val memberNo: String?,
    val code: String?
) {
    /**
     * True only for a positive media value; zero or negative means no media.
     */
    val hasMedia: Boolean get() = media > 0
}
