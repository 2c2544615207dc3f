/*
 * Signs the member in with email and password from the profile screen and calls memberInit after
 * success. The activity's loading dialog is shown first and is always hidden in the finally block.
 */
package com.norrator.getweatherAPP.report

import android.app.Activity
import android.widget.Toast

/**
 * 登入接管：先 signInWithEmail，成功後再呼叫 memberInit。
 */
internal suspend fun confirmSignInTakeover(activity: ProfileEditActivity, email: String, password: String) {
        activity.loadingDialog.show()
        try {
            MemberAuthManager.signInWithEmail(email, password)
            // 新會員 init（失敗不擋登入成功）
            try {
                ReportApiClient.memberInit()
            } catch (_: Exception) {
            }
            Toast.makeText(activity, "登入成功", Toast.LENGTH_SHORT).show()
            // RESULT_OK is set only after a successful sign-in. On failure the screen stays open
            // with the exception message in a long toast.
            activity.setResult(Activity.RESULT_OK)
            activity.finish()
        } catch (e: Exception) {
            Toast.makeText(activity, "登入失敗：${e.message}", Toast.LENGTH_LONG).show()
        } finally {
            activity.loadingDialog.hide()
        }
    }
