/*
 * Fetches one view's frames, either the last 24 hours or a given day. It stores the bounds, the
 * refresh interval, the time-sorted frames and the convection data under key. It notifies
 * listeners before rendering.
 */
package com.norrator.getweatherAPP.report

import android.util.Log

/** 載入一個檢視範圍（day 為 null 時載入最新資料），快取排序後的幀與對流格 */
suspend fun loadScope(day: String?, controller: RadarLayerController, key: String, onReady: () -> Unit) {
    try {
        val data = if (day == null) RadarApiClient.fetchByHours(24)
                   else RadarApiClient.fetchByDate(day)
        controller.bounds = data.bounds
        if (day == null) { controller.latestFrameUrl = data.latestUrl; controller.latestMetaUrl = data.latestMetaUrl }
        // The server interval is floored at 60 seconds, so 30 becomes 60.
        controller.refreshSeconds = data.updateInterval.coerceAtLeast(60)
        controller.frameCache.put(key, data.frames.sortedWith(TimestampComparator()))
        controller.convBuckets.put(key, data.conv)
        controller.lastFetchMillis = System.currentTimeMillis()
        controller.onFramesReady?.invoke()
        // 仍停在同一檢視時立刻呈現
        if (controller.selectedScope == key) onReady()
        // Only the live view feeds the nowcast.
        if (day == null) controller.maybeComputeNowcast()
    } catch (e: Exception) {
        Log.w("RadarLayer", "loadScope $key 失敗", e)
    } finally { controller.pendingKeys.remove(key); controller.adjustInFlightFor(-1) }
}
