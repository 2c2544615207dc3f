/*
 * Caches one window frame unless playback moved on, and always releases its in-flight key.
 */
package com.norrator.getweatherAPP.report

/** 預先快取指定 key 的窗口幀；播放世代已變則略過 */
suspend fun prefetchWindow(gen: Int, controller: RadarLayerController, key: String) {
    try {
        if (gen != controller.playGeneration) return
        controller.cacheFrame(key)
    } finally { controller.inFlight.remove(key) }
}
