/*
 * Sends analytics events to Firebase Analytics. Map-based helpers convert their parameters through
 * bundleOf and then reach logEvent, while screen views go through logScreenView, which builds its
 * own bundle. Exceptions thrown inside those two logging methods are caught and dropped, so the
 * caller carries on whether or not an event was recorded.
 */
package com.norrator.getweatherAPP.report

import android.content.Context
import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics

/**
 * GA 呼叫集中地。
 */
object AnalyticsLogger {

    /** 參數轉 Bundle：空字串與 null 略過，整數與布林一律存成 Long。 */
    fun bundleOf(params: Map<String, Any?>): Bundle = Bundle().apply {
        // Types not matched above fall back to toString, so a Double 2.5 is stored as the string
        // "2.5".
        for ((k, v) in params) when (v) {
            null -> {}
            is String -> if (v.isNotEmpty()) putString(k, v)
            is Int -> putLong(k, v.toLong())
            is Long -> putLong(k, v)
            is Boolean -> putLong(k, if (v) 1L else 0L)
            else -> putString(k, v.toString())
        }
    }

    @JvmStatic
    fun logEvent(context: Context, name: String, params: Map<String, Any?>) {
        try {
            // bundleOf runs inside the try, so a failure while building the bundle is swallowed
            // too.
            FirebaseAnalytics.getInstance(context).logEvent(name, bundleOf(params))
        } catch (e: Exception) { /* GA 不可用不影響功能 */ }
    }

    // ── 頁面瀏覽 ───────────────────────────────────────────────
    @JvmStatic
    @JvmOverloads
    fun logScreenView(context: Context, name: String, extras: Bundle? = null) {
        try {
            val bundle = Bundle().apply {
                putString(FirebaseAnalytics.Param.SCREEN_NAME, name)
                // The screen class comes from the Context passed in, so an Activity reports its
                // own class name.
                putString(FirebaseAnalytics.Param.SCREEN_CLASS, context.javaClass.simpleName)
            }
            // 合併額外參數
            if (extras != null) {
                // putAll runs after the two screen keys, so extras that reuse those keys override
                // the name and class.
                bundle.putAll(extras)
            }
            FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle)
        } catch (e: Exception) { }
    }

    fun logScreenViewWithParams(context: Context, name: String, params: Map<String, Any?> = emptyMap()) {
        // Conversion happens here, before logScreenView's try block, with the same filtering as
        // logEvent.
        logScreenView(context, name, bundleOf(params))
    }

    fun logTypedEvent(context: Context, event: String, type: String) {
        // An empty type is dropped by bundleOf, so the event is then logged with no parameters.
        logEvent(context, event, mapOf("type" to type))
    }

    // ── 回報漏斗 ────────────────────────────────────────────────────
    fun logPostSubmitSuccess(context: Context, postId: Long, media: String, pointsEarned: Int) {
        // An empty media string is omitted, and pointsEarned is widened to a Long in the bundle.
        logEvent(context, "post_submit_success",
            mapOf("post_id" to postId, "media" to media, "points_earned" to pointsEarned))
    }
    fun logPostSubmitRejected(context: Context, postId: Long) {
        logEvent(context, "post_submit_rejected", mapOf("post_id" to postId))
    }
}
