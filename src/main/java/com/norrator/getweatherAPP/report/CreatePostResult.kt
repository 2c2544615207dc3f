package com.norrator.getweatherAPP.report

/** 建立貼文後回報的回饋資訊 */
data class CreatePostResult(
    val postId: Long,
    val pointsEarned: Int,
    val pointsCapped: Boolean,
    val pointsBalance: Int,
    val rejected: Boolean,
    val rejectReason: String?
)
