/*
 * Both getters log a warning and return null on any failure. The force flag is passed straight to
 * Firebase, where true requests a fresh token instead of a cached one.
 */
package com.norrator.getweatherAPP.report

import android.util.Log
import com.google.firebase.appcheck.FirebaseAppCheck
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.tasks.await

/**
 * API 驗證用 token：Firebase ID token（Authorization: Bearer）與 App Check token（X-Firebase-AppCheck）。
 * 取不到時回傳 null，請求便不帶該標頭。尚未登入時先匿名登入（MemberAuthManager.ensureSignedIn）。
 */
object FirebaseAuthHelper {

    /**
     * Signs in anonymously first, so a token can exist before any Email is bound. It gives null if
     * there is still no current user.
     */
    suspend fun getIdToken(force: Boolean): String? = try {
        MemberAuthManager.ensureSignedIn()
        FirebaseAuth.getInstance().currentUser?.getIdToken(force)?.await()?.token
    } catch (e: Exception) {
        Log.w("FirebaseAuthHelper", "ID token 取得失敗：${e.message}")
        null
    }

    /**
     * Does not depend on the user being signed in.
     */
    suspend fun getAppCheckToken(force: Boolean): String? = try {
        FirebaseAppCheck.getInstance().getAppCheckToken(force).await().token
    } catch (e: Exception) {
        Log.w("FirebaseAuthHelper", "App Check token 取得失敗：${e.message}")
        null
    }
}
