package com.norrator.getweatherAPP.report

import android.content.Context
import android.content.SharedPreferences
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.tasks.await

/**
 * 會員登入（Firebase Authentication）：
 * 啟動時匿名登入；之後可綁定 Email／密碼（保留同一 uid）、以 Email 登入取回舊帳號、驗證信、重設密碼、登出與刪除帳號。
 * 另保存後端配發的會員編號（memberNo）。
 */
object MemberAuthManager {

    private const val PREFS = "member_auth"
    private const val KEY_MEMBER_NO = "member_no"

    private var auth: FirebaseAuth? = null
    private var prefs: SharedPreferences? = null

    private fun auth(): FirebaseAuth = FirebaseAuth.getInstance().also { auth = it }

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).also { prefs = it }

    fun init(context: Context) {
        prefs(context)
        auth()
    }

    /** 目前登入的 Firebase uid（與後端貼文的 uid 相同）；未登入為 null */
    val uid: String? get() = auth().currentUser?.uid

    /** Null until something has used Firebase Auth through this object (init or any call). */
    fun getAuthIfInitialized(): FirebaseAuth? = auth

    fun getEmail(): String? = auth().currentUser?.email

    /** 存會員編號；回傳是否與先前不同 */
    fun saveMemberNo(context: Context, memberNo: String?): Boolean {
        val p = prefs(context)
        if (p.getString(KEY_MEMBER_NO, null) == memberNo) return false
        p.edit().putString(KEY_MEMBER_NO, memberNo).apply()
        return true
    }

    /** 目前會員編號（由 saveMemberNo 保存）；尚未取得為 null */
    fun currentMemberId(context: Context): String? = prefs(context).getString(KEY_MEMBER_NO, null)

    /** 尚未登入時匿名登入 */
    suspend fun ensureSignedIn() {
        if (auth().currentUser == null) auth().signInAnonymously().await()
    }

    /** 以既有 Email 帳號登入（切換身分） */
    suspend fun signInWithEmail(email: String, password: String) {
        auth().signInWithEmailAndPassword(email, password).await()
    }

    /** 將目前（匿名）帳號連結 Email／密碼；uid 不變。Email 已被使用時丟出 "already in use" 錯誤。 */
    suspend fun bindEmail(email: String, password: String) {
        ensureSignedIn()
        val user = auth().currentUser ?: throw IllegalStateException("尚未登入")
        user.linkWithCredential(EmailAuthProvider.getCredential(email, password)).await()
    }

    suspend fun sendEmailVerification() {
        val user = auth().currentUser ?: throw IllegalStateException("尚未登入")
        user.sendEmailVerification().await()
    }

    /**
     * 重新讀取帳號，回傳 Email 是否已驗證。
     * Once verified, the ID token is refreshed so the next API call carries the verified state.
     */
    suspend fun refreshEmailVerification(): Boolean {
        val user = auth().currentUser ?: return false
        user.reload().await()
        val verified = auth().currentUser?.isEmailVerified == true
        if (verified) auth().currentUser?.getIdToken(true)?.await()
        return verified
    }

    suspend fun sendPasswordReset(email: String) {
        auth().sendPasswordResetEmail(email).await()
    }

    fun signOut() {
        auth().signOut()
    }

    /** 刪除 Firebase 帳號（成功後即為未登入） */
    suspend fun deleteAccount() {
        val user = auth().currentUser ?: return
        user.delete().await()
    }

    /** 清除本機保存的會員資料 */
    fun clearSession() {
        prefs?.edit()?.remove(KEY_MEMBER_NO)?.apply()
    }
}
