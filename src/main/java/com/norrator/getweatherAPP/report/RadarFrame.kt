/*
 * Pairs one radar frame's time label with its image URL.
 */
package com.norrator.getweatherAPP.report

data class RadarFrame(val time: String, val url: String)
