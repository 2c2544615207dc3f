package com.norrator.getweatherAPP.report

// ECMWF 颱風路徑資料（平均、HRES、AIFS 與各路徑）
data class EcTrack(val init: String?, val mean: List<ModelPt>, val hres: List<ModelPt>,
    val aifs: List<ModelPt>, val aifsMean: List<ModelPt>, val tracks: List<List<ModelPt>>, val aifsTracks: List<List<ModelPt>>)
