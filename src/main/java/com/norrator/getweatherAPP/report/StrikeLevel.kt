package com.norrator.getweatherAPP.report

/**
 * Each polygon is a list of points, and each point is a list of numbers.
 */
data class StrikeLevel(
    val percent: Int,
    val polygons: List<List<List<Double>>>
)
