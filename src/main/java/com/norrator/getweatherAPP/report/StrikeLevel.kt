package com.norrator.getweatherAPP.report

/**
 * Each polygon is a list of points in JSON order (lon, lat).
 */
data class StrikeLevel(
    val percent: Int,
    val polygons: List<List<Pair<Double, Double>>>
)
