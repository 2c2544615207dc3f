/*
 * Holds one storm's name, optional cwaName and its track points.
 */
package com.norrator.getweatherAPP.report

data class JmaStorm(val cwaName: String?, val name: String, val pts: List<JmaPt>)
