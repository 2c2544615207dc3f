package com.norrator.getweatherAPP.report

/** 單一圖資設定 */
data class MapLayerConfig(
    val id: String,            // 圖資 key
    val iconRes: Int,
    val title: String,
    val isEnabled: Boolean = true,
    val isHidden: Boolean = false  // true = 地圖圖資開關不顯示該項
)
