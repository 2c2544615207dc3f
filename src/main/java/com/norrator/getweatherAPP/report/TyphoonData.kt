package com.norrator.getweatherAPP.report

// ── 颱風資料 ────────────────────────────────────────────────
data class TyphoonData(
    val updateInterval: Int,
    val cyclones: List<Cyclone>,
    val warning: TyWarning?,
    val countyForecast: CountyForecast?,
    val strikeProb: List<StrikeLevel>?,
    val radar: TyRadar?,
    val jmaUrl: String?
)
