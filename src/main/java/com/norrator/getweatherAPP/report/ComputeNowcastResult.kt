/*
 * Builds the nowcast state from three radar images. These are the first three listed frames, or
 * the first two plus the live bitmap when useLatest is set. Each image is decoded and turned into
 * density grids, and the motion is averaged from their coarse grids. The base is a quarter-scale
 * copy of the third image.
 */
package com.norrator.getweatherAPP.report

import android.graphics.Bitmap
import android.graphics.BitmapFactory

/** 計算運動向量與外插底圖；解碼或估計失敗回 null。 */
fun computeNowcastResult(useLatest: Boolean, frames: List<RadarFrame>, latest: Bitmap?, baseKey: String, controller: RadarLayerController): RadarLayerController.NowcastState? {
    // Two fetched frames plus the live bitmap still yield three grids, so grids[0..2] line up in
    // both modes.
    val picked = if (useLatest) frames.take(2) else frames.take(3)
    val grids = mutableListOf<MotionEstimator.DensityGrids>()
    var baseLow: Bitmap? = null
    picked.forEachIndexed { i, f ->
        val b = controller.fetchBytesOf(f.url)
        val p = BitmapFactory.decodeByteArray(b, 0, b.size) ?: return null
        grids.add(MotionEstimator.buildGrids(p))
        // Takes the quarter-scale copy before the recycle below frees the decoded pixels.
        if (!useLatest && i == picked.lastIndex) baseLow = p.lowResFrame(4)
        p.recycle()
    }
    if (useLatest) {
        val p = latest!!
        grids.add(MotionEstimator.buildGrids(p))
        baseLow = p.lowResFrame(4)
    }
    // A null result from averageMotion also makes the whole call return null.
    val motion = MotionEstimator.averageMotion(grids[0].coarse, grids[1].coarse, grids[2].coarse) ?: return null
    // 底圖密度取第三幀的細格密度
    return RadarLayerController.NowcastState(motion, baseLow!!, grids[2].fine, baseKey)
}
