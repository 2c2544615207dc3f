package com.norrator.getweatherAPP.report

// ── 兌換品項 ────────────────────────────────────────────────
data class RedeemItem(val id: Int, val name: String, val cost: Int, val stock: Int)
