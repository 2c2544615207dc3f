package com.norrator.getweatherAPP.report

import android.content.Context
import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * 推播裝置註冊／取消註冊管理。
 *
 * 到後端註冊 FCM token（registerAsync），或到後端取消註冊（unregister）。
 * 失敗只打 log，不影響主流程。
 *
 * token 一律由 [FirebaseMessaging.getToken] 即時取得；若取得失敗，`await` 拋出的例外
 * 由本類別的 try/catch 吃掉，本次不呼叫後端端點。
 */
object PushDeviceManager {

    /**
     * 在背景初始化 auth、取得目前 FCM token 後到後端 register。失敗只打 log。
     * 傳入的 [Context] 供 auth 初始化使用。
     */
    fun registerAsync(context: Context) {
        // Starts on its own IO scope and returns at once; no handle is kept, so the caller cannot
        // wait on or cancel the registration.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val appCtx = context.applicationContext
                MemberAuthManager.init(appCtx)
                val token = FirebaseMessaging.getInstance().token.await()
                val ok = ReportApiClient.deviceRegister(token)
                // Only the first 12 characters of the token are logged.
                Log.d("PushDevice", "register token=${token.take(12)}… registered=$ok")
            } catch (e: Exception) {
                Log.w("PushDevice", "register 失敗（不影響主流程）：${e.message}")
            }
        }
    }

    /**
     * 即時取得 FCM token 後到後端 unregister，待後端呼叫結束才 return。失敗只打 log。
     */
    suspend fun unregister() {
        // Every failure is swallowed here, including token retrieval, so callers cannot tell
        // whether the backend was reached.
        try {
            val token = FirebaseMessaging.getInstance().token.await()
            ReportApiClient.unregisterDevice(token)
            Log.d("PushDevice", "unregister token=${token.take(12)}…")
        } catch (e: Exception) {
            Log.w("PushDevice", "unregister 失敗（不影響主流程）：${e.message}")
        }
    }
}
