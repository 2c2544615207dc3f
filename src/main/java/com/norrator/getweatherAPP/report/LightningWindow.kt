package com.norrator.getweatherAPP.report

// ── 閃電 ──────────
data class LightningWindow(val time: String?, val strikes: List<LightningStrike>)
