package com.norrator.getweatherAPP.report

class TyphoonItemComparator : Comparator<StrikeLevel> {
    /**
     * Ascending by percent, so the lowest percent comes first.
     */
    override fun compare(o: StrikeLevel, o1: StrikeLevel): Int = compareValues(o.percent, o1.percent)
}
