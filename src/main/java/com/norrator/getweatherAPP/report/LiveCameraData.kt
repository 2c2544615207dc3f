package com.norrator.getweatherAPP.report

/**
 * Camera entries are untyped, so readers must cast each element.
 */
data class LiveCameraData(
  val updated: String,
  val cameras: List<Any?>,
)
