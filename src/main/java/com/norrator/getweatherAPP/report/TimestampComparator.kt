/*
 * Sorts radar frames by ascending time; any null time sorts first.
 */
package com.norrator.getweatherAPP.report

import java.util.Comparator

class TimestampComparator : Comparator<RadarFrame> {
    override fun compare(a: RadarFrame, b: RadarFrame): Int =
        compareValues(a.time, b.time)
}
