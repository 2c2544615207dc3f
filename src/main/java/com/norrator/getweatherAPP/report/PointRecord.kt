/*
 * Immutable value pairing a type with delta, balanceAfter and createdAt.
 */
package com.norrator.getweatherAPP.report

data class PointRecord(
    val type: String,
    val delta: Int,
    val balanceAfter: Int,
    val createdAt: Long
)
