package com.norrator.getweatherAPP.report

/**
 * Data class, so equality and hashing cover all four fields.
 */
data class LightningStrike(val t: String, val k: Int, val lat: Double, val lng: Double)
