/*
 * Sorts posts by createdAt descending, so larger values come first.
 */
package com.norrator.getweatherAPP.report

class OverlayValueComparator : Comparator<MapPost> {
    override fun compare(o: MapPost, o1: MapPost): Int = compareValues(o1.createdAt, o.createdAt)
}
