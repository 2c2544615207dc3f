/*
 * Builds a dimmed full-screen layer holding a spinner and an optional message bubble. The
 * constructor attaches it to the activity's content root, so it should be created once per
 * activity. show and hide keep a counter: the layer stays visible until every show has been
 * matched by a hide. This lets overlapping loads share one overlay.
 */
package com.norrator.getweatherAPP.report

import android.app.Activity
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/** 載入遮罩：計數式 show/hide。 */
class LoadingOverlay(activity: Activity) {
    private val overlayLayout = FrameLayout(activity).apply {
        setBackgroundColor(0x22000000)                  // rgba(0,0,0,0.13)
        visibility = View.GONE
        isClickable = true                              // 擋住底下的點擊
    }
    private val messageView = TextView(activity).apply {
        setTextColor(0xFFFFFFFF.toInt()); textSize = 14f
        val d = resources.displayMetrics.density
        setPadding((14 * d).toInt(), (6 * d).toInt(), (14 * d).toInt(), (6 * d).toInt())
        val bg = GradientDrawable().apply { cornerRadius = 14 * d; setColor(0x99000000.toInt()) }  // rgba(0,0,0,0.6)
        background = bg; visibility = View.GONE
    }
    /**
     * Counts the show calls that have no matching hide yet; the overlay is visible while this is
     * above zero.
     */
    private var pendingCount = 0

    init {
        val spinnerWrap = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
        }
        spinnerWrap.addView(ProgressBar(activity))
        spinnerWrap.addView(messageView, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            .apply { topMargin = (8 * activity.resources.displayMetrics.density).toInt() })
        overlayLayout.addView(spinnerWrap, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        val root = activity.findViewById<ViewGroup>(android.R.id.content)
        // The overlay is added as the last child and fills the content area, so it draws over the
        // content views already in place.
        root.addView(overlayLayout, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    fun show(message: String? = null) {
        pendingCount++
        if (message != null) { messageView.text = message; messageView.visibility = View.VISIBLE }
        overlayLayout.visibility = View.VISIBLE
    }
    fun hide() {
        // The count is clamped at zero, so extra hide calls are harmless. For example, show, show,
        // hide leaves 1 and the overlay visible; one more hide reaches 0 and hides it.
        pendingCount = (pendingCount - 1).coerceAtLeast(0)
        if (pendingCount == 0) { overlayLayout.visibility = View.GONE; messageView.visibility = View.GONE }
    }
}
