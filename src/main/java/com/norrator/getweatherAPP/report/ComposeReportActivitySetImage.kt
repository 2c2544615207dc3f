/*
 * Drops photo decodes whose generation is stale, then clears loading state and previews and
 * analyses the bitmap, or reports a photo failure.
 */
package com.norrator.getweatherAPP.report

import android.graphics.Bitmap

/** 套用照片解碼結果。過期（generation 不符）就丟掉。 */
internal fun setImageResult(activity: ComposeReportActivity, gen: Int, bmp: Bitmap?) {
    if (gen != activity.generation) return
    activity.resetMediaLoading()
    if (bmp != null) {
        activity.ivPreview.setImageBitmap(bmp)
        activity.runMediaAnalysis(bmp, gen)
    } else {
        activity.notifyMediaLoadFailure("照片")
    }
}
