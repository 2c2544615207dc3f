/*
 * Holds one area's forecast wind and gust ranges as integer bounds.
 */
package com.norrator.getweatherAPP.report

data class TyWindArea(
    val area: String,
    val windMin: Int,
    val windMax: Int,
    val gustMin: Int,
    val gustMax: Int
)
