/*
 * One typhoon track point: position, time, intensity and motion, plus optional circle15, hour,
 * label, prob70 and state.
 */
package com.norrator.getweatherAPP.report

data class TyPoint(
    val lat: Double,
    val lon: Double,
    val time: String,
    val wind: Int,
    val gust: Int,
    val pressure: Int,
    val moveDir: String?,
    val moveSpeed: Int,
    val circle15: Int?,
    val hour: Int?,
    val label: String?,
    val prob70: Int?,
    val state: String?
)
