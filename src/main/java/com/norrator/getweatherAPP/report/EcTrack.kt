package com.norrator.getweatherAPP.report

// ECMWF 颱風路徑資料（平均、HRES、AIFS 與各路徑）
data class EcTrack(val init: String?, val mean: List<*>, val hres: List<*>,
    val aifs: List<*>, val aifsMean: List<*>, val tracks: List<*>, val aifsTracks: List<*>)
