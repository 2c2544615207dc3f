/*
 * Shows or hides the notice bar in an Activity for one slot, remembering per slot which notice
 * text the user closed. Closing stores the current text under closed_<slot>, so that text stays
 * hidden while any changed text shows again. Tapping the bar opens the notice link when one
 * exists.
 */
package com.norrator.getweatherAPP.report

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import com.norrator.base.AppUtils
import com.norrator.getweatherAPP.R
import com.norrator.getweatherAPP.viewer

/** 系統公告通知列 — close dismisses only this notice text (per slot); updates show again. */
object NoticeBanner {

    fun show(activity: Activity, content: MapNotice?, slot: String) {
        val bar = activity.findViewById<View>(R.id.noticeBar) ?: return
        val sp = activity.getSharedPreferences("report_notice", Context.MODE_PRIVATE)
        // Dismissal is compared by text only, so the same text with a new url stays hidden.
        if (content == null || sp.getString("closed_$slot", null) == content.txt) {
            bar.visibility = View.GONE
            return
        }
        bar.visibility = View.VISIBLE
        activity.findViewById<TextView>(R.id.tvNoticeText).text = content.txt
        activity.findViewById<View>(R.id.ivNoticeIcon).visibility =
            if (content.url.isNullOrEmpty()) View.GONE else View.VISIBLE
        activity.findViewById<View>(R.id.btnNoticeClose).setOnClickListener {
            sp.edit().putString("closed_$slot", content.txt).apply()
            bar.visibility = View.GONE
        }
        if (!content.url.isNullOrEmpty()) {
            bar.setOnClickListener {
                openLink(activity, content.url)
            }
        } else {
            // Clears a listener left by an earlier notice that had a link.
            bar.setOnClickListener(null)
            bar.isClickable = false
        }
    }

    private fun openLink(activity: Activity, url: String?) {
        try {
            // A URL prefixed "outapp" opens externally with the prefix removed. Any other URL gets
            // "&xdirect" appended as-is and opens in the in-app viewer. Failures are swallowed.
            if (url != null && url.startsWith("outapphttps://")) {
                activity.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(url.replaceFirst("outapp", "")))
                )
            } else {
                AppUtils.openPage(activity, "$url&xdirect", viewer::class.java)
            }
        } catch (_: Exception) {
        }
    }
}
