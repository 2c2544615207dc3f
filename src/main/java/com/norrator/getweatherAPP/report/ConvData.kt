package com.norrator.getweatherAPP.report

// ── 對流 ─────────────────────────────────────────────────
data class ConvData(val bounds: RadarBounds, val frames: List<RadarFrame>)
