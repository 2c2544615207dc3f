/*
 * Gives the rest of the app one entry point into reporting: it forwards member-auth init and push
 * registration to their managers and builds the my-reports Intent.
 */
package com.norrator.getweatherAPP.report

import android.content.Context
import android.content.Intent

/**
 * 回報子系統對外橋接：外部只透過這裡開啟回報的入口，
 * 不直接依賴 MyReportsActivity 等。
 */
object ReportNavigator {

  /** 初始化會員登入狀態（MemberAuthManager.init）。 */
  fun openMemberAuth(context: Context) {
    MemberAuthManager.init(context)
  }

  /**
   * 建立「我的回報」Activity 的 Intent。
   */
  fun createReportsIntent(context: Context): Intent =
    Intent(context, MyReportsActivity::class.java)

  /** 註冊裝置推播。 */
  fun registerPushDevice(context: Context) {
    PushDeviceManager.registerAsync(context)
  }
}
