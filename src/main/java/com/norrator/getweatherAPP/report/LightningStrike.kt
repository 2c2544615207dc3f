/*
 * Holds one lightning strike's time, kind and coordinates.
 */
package com.norrator.getweatherAPP.report

data class LightningStrike(val time: String, val kind: Int, val lat: Double, val lng: Double)
