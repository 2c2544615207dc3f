package com.norrator.getweatherAPP.report

/** 單一觀測點資料 */
data class JmaPt(
    val time: String,
    val lon: Double,
    val lat: Double,
    val wind: Int,
    val pres: Int,
    val r70: Int?
)
