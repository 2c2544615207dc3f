/*
 * Pairs a day-of-month number with the posts made on that day.
 */
package com.norrator.getweatherAPP.report

data class CalendarCell(val day: Int, val posts: List<MyPost>)
