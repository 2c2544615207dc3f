/*
 * Names an area with integer min and max bounds, compared by value.
 */
package com.norrator.getweatherAPP.report

data class TyRainArea(val area: String, val min: Int, val max: Int)
