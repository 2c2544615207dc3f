/*
 * Holds one section's id plus its integer speed, time and level readings.
 */
package com.norrator.getweatherAPP.report

data class FreewaySection(
    val id: String,
    val speed: Int,
    val time: Int,
    val level: Int
)
