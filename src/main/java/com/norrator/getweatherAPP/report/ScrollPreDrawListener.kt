/*
 * Scrolls a horizontal chip strip once, right before the next draw when widths are known, and then
 * removes itself.
 */
package com.norrator.getweatherAPP.report

import android.view.ViewTreeObserver
import android.widget.HorizontalScrollView
import android.widget.LinearLayout

class ScrollPreDrawListener(
    private val view: HorizontalScrollView,
    private val observation: ObservationSource,
    private val activity: ReportMapActivity,
    private val layout: LinearLayout
) : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        view.viewTreeObserver.removeOnPreDrawListener(this)
        // All instant observations share one chip key.
        val key = if (observation.isInstant) "instant" else observation.name
        val target = activity.forecastChips[key]
        // Example: a chip with left 500 and width 100 in a 300-wide view scrolls to 400.
        if (target != null) {
            // Center the selected chip in the scroll view
            view.scrollTo(target.left - (view.width - target.width) / 2, 0)
        } else {
            // With no matching chip, the view scrolls to the far end.
            view.scrollTo(layout.width, 0)
        }
        return true
    }
}
