/*
 * Lightning feed: update interval, optional windows and frame list.
 */
package com.norrator.getweatherAPP.report

data class LightningData(
    val updateInterval: Int,
    val latest: LightningWindow?,
    val window: LightningWindow?,
    val frames: List<LightningFrame>
)
