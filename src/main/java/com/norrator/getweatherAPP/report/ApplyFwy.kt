package com.norrator.getweatherAPP.report

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.maplibre.android.style.sources.GeoJsonSource

/** 依 linkVersion 判斷是否需要重建盾牌資料。 */
internal suspend fun applyFwy(sh: JSONObject, controller: LiveLayerController, live: FreewayLive?) {
    val linkVersion = sh.optString("linkVersion")
    val needShields = linkVersion != controller.selectedId
    // Features are built off the main thread; style work happens afterwards.
    val (fwyJson, shellsCollection, specs) = withContext(Dispatchers.Default) {
        fwyFeatures(live, sh, needShields, controller)
    }
    // Without a style nothing is applied and onLayerLoaded is not called.
    val style = controller.style ?: return
    controller.prepareStyle(style)
    style.n("live-fwy-src")?.let { (it as GeoJsonSource).a(fwyJson) }
    if (shellsCollection != null) {
        // Set only after shields are rebuilt, so the same linkVersion skips the next rebuild.
        controller.selectedId = linkVersion
        controller.setShieldsJson(shellsCollection)
        controller.shieldSpecs = specs
    }
    controller.refreshShields()
    controller.onLayerLoaded?.invoke("fwy")
}
