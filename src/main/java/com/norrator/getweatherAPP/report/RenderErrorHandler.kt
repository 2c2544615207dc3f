/*
 * Logs render failures that escape a coroutine as warnings tagged LiveLayer, instead of rethrowing
 * them.
 */
package com.norrator.getweatherAPP.report

import android.util.Log
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/** 图层重绘异常只记录日志。 */
internal class RenderErrorHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    /**
     * Coroutines find this handler through its CoroutineExceptionHandler key, and it receives only
     * uncaught exceptions.
     */
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // Passing the throwable keeps its stack trace in the log.
        Log.w("LiveLayer", "render 失敗", exception)
    }
}
