package com.norrator.getweatherAPP.report

import androidx.annotation.DrawableRes

/**
 * 升級體驗頁的內容：標題、說明、重點列表、選填的介紹圖 [imageRes]，
 * 以及免費試用時數 [trialHours]（預設 1 小時）。
 */
data class PremiumGateContent(
    val title: String,
    val description: String,
    val bullets: List<String>,
    @DrawableRes val imageRes: Int? = null,
    val trialHours: Int = 1
)
