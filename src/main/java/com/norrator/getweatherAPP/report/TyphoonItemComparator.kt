package com.norrator.getweatherAPP.report

class TyphoonItemComparator : Comparator<TyphoonItem> {
    /**
     * Ascending by percent, so the lowest percent comes first.
     */
    override fun compare(o: TyphoonItem, o1: TyphoonItem): Int = compareValues(o.percent, o1.percent)
}
