package com.norrator.getweatherAPP.report

class OverlayValueComparator : Comparator<ValuedItem> {
    /**
     * Arguments are swapped, so items sort newest createdAt first.
     */
    override fun compare(o: ValuedItem, o1: ValuedItem): Int = compareValues(o1.createdAt, o.createdAt)
}
