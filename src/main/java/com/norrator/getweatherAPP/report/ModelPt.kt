/*
 * Holds an integer h, a lon/lat pair, optional wind and t.
 */
package com.norrator.getweatherAPP.report

data class ModelPt(
    val h: Int,
    val lon: Double,
    val lat: Double,
    val wind: Double?,
    val t: String?
)
