/*
 * Sorts strike levels by percent, smallest first.
 */
package com.norrator.getweatherAPP.report

class TyphoonItemComparator : Comparator<StrikeLevel> {
    override fun compare(a: StrikeLevel, b: StrikeLevel): Int = compareValues(a.percent, b.percent)
}
