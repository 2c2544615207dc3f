package com.norrator.getweatherAPP.report

/**
 * colorRgb ("r,g,b") and expires (yyyyMMddHHmm) may be absent.
 */
data class TyWarning(
    val type: String,
    val colorRgb: String?,
    val expires: String?,
    val areas: List<TyWarnArea>
)
