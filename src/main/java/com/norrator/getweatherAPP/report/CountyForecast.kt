/*
 * Holds one county's wind area list with nullable rain24 and rainTotal groups.
 */
package com.norrator.getweatherAPP.report

data class CountyForecast(
    val wind: List<TyWindArea>,
    val rain24: RainGroup?,
    val rainTotal: RainGroup?
)
