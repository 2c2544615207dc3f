package com.norrator.getweatherAPP.report

/**
 * areas holds untyped elements; colorRgb and expires may be absent.
 */
data class TyWarning(
    val type: String,
    val colorRgb: String?,
    val expires: String?,
    val areas: List<Any>
)
