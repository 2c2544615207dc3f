/*
 * Immutable radar payload: bounds, update interval, latest image links, frames and optional
 * ConvData.
 */
package com.norrator.getweatherAPP.report

data class RadarData(
    val type: String,
    val updateInterval: Int,
    val bounds: RadarBounds,
    val latestUrl: String?,
    val latestMetaUrl: String?,
    val latestRaw: Boolean,
    val frames: List<RadarFrame>,
    val conv: ConvData?
)
