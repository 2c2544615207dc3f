package com.norrator.getweatherAPP.report

/**
 * One named area may span several polygons, each a list of points in JSON order (lon, lat).
 */
data class TyWarnArea(
        val name: String,
        val polygons: List<List<Pair<Double, Double>>>
)
