/*
 * Builds the location prompt and adds the area in parentheses only when adminArea is set; a null
 * areaName becomes an empty string.
 */
package com.norrator.getweatherAPP.report

import android.widget.TextView
import com.norrator.getweatherAPP.R

/** 重新整理定位文字標籤（例：「告訴我們您當地的天氣（臺北市 信義區 附近）」）。 */
internal fun refreshLocationLabel(activity: ComposeReportActivity) {
    val label = if (activity.adminArea != null) {
        "告訴我們您當地的天氣（${activity.adminArea} ${activity.areaName ?: ""} 附近）"
    } else {
        "告訴我們您當地的天氣"
    }
    activity.findViewById<TextView>(R.id.tvLocation).text = label
}
