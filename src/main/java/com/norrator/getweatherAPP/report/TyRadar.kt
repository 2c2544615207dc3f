/*
 * Radar image URL with optional observation time, raw flag and bounds.
 */
package com.norrator.getweatherAPP.report

data class TyRadar(
    val url: String,
    val obsTime: String?,
    val raw: Boolean,
    val bounds: RadarBounds
)
