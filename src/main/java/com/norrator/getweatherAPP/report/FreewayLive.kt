package com.norrator.getweatherAPP.report

/**
 * Bundles section readings, strike-level areas and untyped event items.
 */
data class FreewayLive(
    val updated: String,
    val linkVersion: String,
    val sections: List<FreewaySection>,
    val areas: List<StrikeLevel>,
    val events: List<Any>
)
