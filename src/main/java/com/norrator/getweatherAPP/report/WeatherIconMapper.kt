/*
 * Holds a fixed lookup from the Chinese report option labels to drawable resource IDs. Callers
 * pass the exact label and get back its icon ID, or null when there is none.
 */
package com.norrator.getweatherAPP.report

import com.norrator.getweatherAPP.R

/**
 * 回報選項（Report Option）字串與對應圖示資源 ID 的對照表。
 *
 * 將使用者回報選項中文字串映射至對應的回報表單圖示。
 *
 * @property iconResources 各回報選項字串到 Drawable 資源 ID 的映射
 * @see getIconResource 取得指定回報選項對應的圖示資源
 */
object WeatherIconMapper {

    /**
     * The 34 labels in four groups share one key space, so a label reused in another group would
     * collide and mapOf would keep only the last drawable. Keys must match the option text
     * exactly, including the slash in 山崩/土石流.
     */
    private val iconResources: Map<String, Int> = mapOf(
        // 體感分類
        "很熱" to R.drawable.opt_feel_very_hot,
        "熱" to R.drawable.opt_feel_hot,
        "舒服" to R.drawable.opt_feel_comfy,
        "涼" to R.drawable.opt_feel_cool,
        "冷" to R.drawable.opt_feel_cold,
        "濕冷" to R.drawable.opt_feel_damp_cold,
        "很冷" to R.drawable.opt_feel_very_cold,
        "悶熱" to R.drawable.opt_feel_muggy,

        // 能見度
        "良好" to R.drawable.opt_vis_good,
        "普通" to R.drawable.opt_vis_fair,
        "差" to R.drawable.opt_vis_poor,
        "很差" to R.drawable.opt_vis_very_poor,
        "不確定" to R.drawable.opt_vis_unknown,

        // 現象
        "強風" to R.drawable.opt_ph_wind,
        "打雷" to R.drawable.opt_ph_thunder,
        "彩虹" to R.drawable.opt_ph_rainbow,
        "颱風" to R.drawable.opt_ph_typhoon,
        "淹水" to R.drawable.opt_ph_flood,
        "地震" to R.drawable.opt_ph_quake,
        "龍捲風" to R.drawable.opt_ph_tornado,
        "火災" to R.drawable.opt_ph_fire,
        "日暈" to R.drawable.opt_ph_halo,
        "火燒雲" to R.drawable.opt_ph_burning_cloud,
        "山崩/土石流" to R.drawable.opt_ph_landslide,
        "空污" to R.drawable.opt_ph_airpollution,
        "沙塵" to R.drawable.opt_ph_dust,

        // 變化
        "無明顯變化" to R.drawable.opt_ch_none,
        "剛開始下雨" to R.drawable.opt_ch_rain_start,
        "雨剛停" to R.drawable.opt_ch_rain_stop,
        "剛放晴" to R.drawable.opt_ch_clearing,
        "雨勢變大" to R.drawable.opt_ch_rain_up,
        "雨勢變小" to R.drawable.opt_ch_rain_down,
        "風變大" to R.drawable.opt_ch_wind_up,
        "霧變濃" to R.drawable.opt_ch_fog_up
    )

    /**
     * Any label not in the table, such as text with extra spaces, yields null, so callers must
     * handle a missing icon.
     */
    fun getIconResource(option: String): Int? = iconResources[option]
}
