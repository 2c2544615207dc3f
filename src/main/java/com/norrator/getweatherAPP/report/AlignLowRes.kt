package com.norrator.getweatherAPP.report

import android.graphics.Bitmap

/**
 * 將 bitmap 依 [sample] 倍率等比例縮小。
 */
fun Bitmap.lowResFrame(sample: Int): Bitmap =
    Bitmap.createScaledBitmap(this, width / sample, height / sample, true)

/** 依檢視 key 產生要繪製的外插幀。 */
fun alignLowRes(nc: RadarLayerController.NowcastState, key: String): Bitmap =
    MotionEstimator.renderAligned(
        base = nc.base,
        m = nc.motion,
        step = RadarLayerController.leadOf(key),
        viewSize = nc.base.width
    )
