/*
 * Holds a list of live cameras with an updated string.
 */
package com.norrator.getweatherAPP.report

data class LiveCameraData(
  val updated: String,
  val cams: List<LiveCamera>,
)
