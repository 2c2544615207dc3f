package com.norrator.getweatherAPP.report

// ── 颱風資料 ────────────────────────────────────────────────
data class TyphoonData(
    val updateInterval: Int,
    val cyclones: List<Any>,
    val warning: TyWarning?,
    val countyForecast: CountyForecast?,
    val strikeProb: List<Any>?,
    val radar: TyphoonRadar?,
    val jmaUrl: String?
)
