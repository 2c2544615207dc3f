/*
 * Signs the member out from the profile screen, running the steps inside the activity's loading
 * dialog, which the finally block always hides.
 */
package com.norrator.getweatherAPP.report

import android.app.Activity
import android.widget.Toast

/**
 * 登出：反註冊推播裝置 → signOut → ensureSignedIn。
 */
internal suspend fun signOut(activity: ProfileEditActivity) {
        activity.loadingDialog.show()
        try {
            // 先反註冊推播裝置，再登出
            PushDeviceManager.unregister()
            MemberAuthManager.signOut()
            // Any exception from unregister, signOut or ensureSignedIn skips setResult and finish,
            // leaving the screen open with a generic failure toast.
            MemberAuthManager.ensureSignedIn()
            Toast.makeText(activity, "已登出", Toast.LENGTH_SHORT).show()
            activity.setResult(Activity.RESULT_OK)
            activity.finish()
        } catch (_: Exception) {
            Toast.makeText(activity, "登出失敗，請稍後再試", Toast.LENGTH_SHORT).show()
        } finally {
            activity.loadingDialog.hide()
        }
    }
