package com.norrator.getweatherAPP.report

import org.json.JSONObject

/**
 * 直播鏡頭資料
 *
 * 代表單一攝影機的影像來源。
 *
 * @property id 攝影機唯一識別碼。
 * @property cat 來源類別代碼。
 * @property catName 類別顯示名稱。
 * @property code 攝影機原始代碼。
 * @property name 攝影機名稱。
 * @property desc 攝影機描述。
 * @property lat 攝影機位置緯度。
 * @property lng 攝影機位置經度。
 * @property type 影像串流類型。
 * @property url 影像串流網址。
 * @property shotAt 拍攝時間。
 * @property credit 影像來源引用資訊。
 * @property player 影像播放器資訊。
 * @property wx 天氣資訊，可能為 null。
 * @property aq 空品資訊，可能為 null。
 */
data class LiveCamera(
    val id: String,
    val cat: String,
    val catName: String,
    val code: String,
    val name: String,
    val desc: String,
    val lat: Double,
    val lng: Double,
    val type: String,
    val url: String,
    val shotAt: String,
    val credit: String,
    val player: String,
    val wx: JSONObject?,
    val aq: JSONObject?
)
