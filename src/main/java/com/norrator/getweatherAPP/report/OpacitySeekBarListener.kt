/*
 * Maps seek-bar progress to one opacity value shared by the activity's radar and typhoon layers
 * and shows it as a percentage. Touching the bar cancels its pending auto-hide, and releasing it
 * saves the percentage and reschedules the hide.
 */
package com.norrator.getweatherAPP.report

import android.widget.SeekBar
import android.widget.TextView

class OpacitySeekBarListener(
    private val view: TextView,
    private val activity: ReportMapActivity
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(sb: SeekBar, progress: Int, fromUser: Boolean) {
        // Seek bar progress is offset by 20 so opacity never drops below 20%
        val percent = progress + 20
        view.text = "$percent%"
        with(activity) {
            // Example: progress 60 gives 80%, so both layers get 0.8; a null layer is skipped.
            radarLayer?.opacity = percent / 100f
            typhoonLayer?.opacity = percent / 100f
        }
        if (fromUser) {
            ReportMapActivity.scheduleOpacityBarHide(activity)
        }
    }

    override fun onStartTrackingTouch(sb: SeekBar) {
        with(activity) { uiHandler.removeCallbacks(dismissRunnable) }
    }

    override fun onStopTrackingTouch(sb: SeekBar) {
        // The saved value includes the +20 offset, matching the displayed percent.
        with(activity) { mapPrefs.edit().putInt("radar_opacity_pct", sb.progress + 20).apply() }
        ReportMapActivity.scheduleOpacityBarHide(activity)
    }
}
