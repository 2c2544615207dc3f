package com.norrator.getweatherAPP.report

import android.content.Context
import android.content.res.Configuration
import android.util.DisplayMetrics

object FontScaleContexts {
    /** Returns a context whose font scale is capped at [fontScale], optionally using the stable device density. */
    fun wrap(base: Context, fontScale: Float = 1.15f, stableDensity: Boolean = false): Context {
        // This is a copy, so the base context's configuration is left unchanged.
        val config = Configuration(base.resources.configuration)
        // Font scale is only ever lowered: a system 1.3 becomes 1.15, while 0.9 stays 0.9.
        if (config.fontScale > fontScale) config.fontScale = fontScale
        if (stableDensity) config.densityDpi = DisplayMetrics.DENSITY_DEVICE_STABLE
        return base.createConfigurationContext(config)
    }
}
