package com.norrator.getweatherAPP.report

/** 單一圖資設定 */
data class MapLayerConfig(
    val id: String,            // 圖資 key
    val iconRes: Int,
    val title: String,
    val enabled: Boolean = true,
    val hidden: Boolean = false  // true = 地圖圖資開關不顯示該項
)
