package com.norrator.getweatherAPP.report

// FNV3 模式路徑：平均路徑、系集資料網址、初始化時間
data class Fnv3(val mean: List<ModelPt>, val ensUrl: String?, val init: String?)
