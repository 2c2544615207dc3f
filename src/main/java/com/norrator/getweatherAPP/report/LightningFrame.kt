/*
 * Holds a time label and an integer count, compared by value.
 */
package com.norrator.getweatherAPP.report

data class LightningFrame(val time: String, val cnt: Int)
