/*
 * Immutable data class holding one member's account profile, points balance, map visibility and
 * verification flags.
 */
package com.norrator.getweatherAPP.report

data class MemberProfile(
    val uid: String,
    val email: String?,
    val nickname: String,
    val memberNo: String?,
    val avatarUrl: String?,
    val bio: String?,
    val pointsBalance: Int,
    val showOnMap: Boolean,
    val bound: Boolean,
    val tosAgreed: Boolean,
    val level: Int,
    val emailVerified: Boolean
)
