package com.norrator.getweatherAPP.report

/**
 * 單一颱風的顯示包裹。
 *
 * @param id 颱風識別碼
 * @param name 中文名稱
 * @param nameEn 英文名稱
 * @param status 狀態字串
 * @param cat 強度分類
 * @param distanceKm 距離（公里）
 * @param current 現在位置與強度資料
 * @param track 歷史軌跡
 * @param forecast 未來路徑預測
 * @param fnv3 FNV3 集合預測
 * @param ecUrl EC 軌跡影像連結，可能為 `null`
 * @param sources 各來源可用性與歸因資訊
 */
data class Cyclone(
    val id: String,
    val name: String,
    val nameEn: String,
    val status: String,
    val cat: String,
    val distanceKm: Int,
    val current: TyPoint?,
    val track: List<TyPoint>,
    val forecast: List<TyPoint>,
    val fnv3: Fnv3?,
    val ecUrl: String?,
    val sources: TySources?
)
