/*
 * Sorts pairs ascending by their Double first element; the second element never affects the order.
 */
package com.norrator.getweatherAPP.report

/** 依 Pair.first（Double）升序。 */
internal class PairDoubleComparator : Comparator<Pair<Double, *>> {
    /**
     * Double comparison places NaN after every number.
     */
    override fun compare(a: Pair<Double, *>, b: Pair<Double, *>): Int = compareValues(a.first, b.first)
}
