/*
 * Static entry points, callable from Java through @JvmStatic, that delegate to ProManager and
 * PremiumManager.
 */
package com.norrator.getweatherAPP.report

import android.content.Context

object ReportFacade {
    @JvmStatic
    fun runWhenReady(l: Runnable) {
        // The runnable runs inside the ProManager listener callback when that fires, not at the
        // time of this call.
        ProManager.addListener {
            runTask(l)
        }
    }

    private fun runTask(runnable: Runnable) {
        runnable.run()
    }

    @JvmStatic
    fun initCaches(context: Context) {
        ProManager.init(context)
        PremiumManager.initialize(context)
    }

    @JvmStatic
    fun isReady(): Boolean {
        return ProManager.isPro
    }

    @JvmStatic
    fun transformUrl(url: String): String {
        return ProManager.appendProParam(url)
    }
}
