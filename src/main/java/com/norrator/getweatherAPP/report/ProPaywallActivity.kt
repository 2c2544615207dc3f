/*
 * Shows the PRO subscription screen. onCreate closes at once when ProManager is not configured,
 * shows a code-built subscribed layout when the user is already PRO, and otherwise shows a
 * RevenueCat PaywallView. The paywall listener feeds purchase and restore results into
 * ProManager.updateProState, and switches to the subscribed layout when the user becomes PRO.
 * Errors only raise toasts, and a cancelled purchase stays silent.
 */
package com.norrator.getweatherAPP.report

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.norrator.getweatherAPP.R
import com.google.android.material.button.MaterialButton
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.PurchasesErrorCode
import com.revenuecat.purchases.models.StoreTransaction
import com.revenuecat.purchases.ui.revenuecatui.PaywallListener
import com.revenuecat.purchases.ui.revenuecatui.views.PaywallView

/**
 * PRO 訂閱頁（RevenueCat Paywall UI）。
 *
 * - 訂閱成功/回復後刷新 PRO 狀態並切換為已訂閱畫面。
 * - SDK 未配置時不崩潰，提示稍後再試並關閉。
 */
class ProPaywallActivity : AppCompatActivity() {

    /**
     * Wraps the base context through FontScaleContexts before it is attached, so the activity's
     * resources come from the wrapped context.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(FontScaleContexts.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val pro = ProManager
        // Checked before isPro and before building the paywall. When unconfigured, the activity
        // finishes without ever setting a content view.
        if (!pro.isConfigured()) {
            Toast.makeText(this, "訂閱服務暫時無法使用，請稍後再試", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        if (pro.isPro) {
            // 已是 PRO：顯示管理訂閱頁
            buildSubscribedLayout()
            return
        }
        showPaywall()
    }

    private fun showPaywall() {
        val listener = object : PaywallListener {
            // Updates the PRO state from the returned customer info and then switches layouts
            // without checking isPro, unlike the restore path.
            override fun onPurchaseCompleted(customerInfo: CustomerInfo, storeTransaction: StoreTransaction) {
                // 購買成功 → 立即刷新 PRO 狀態
                ProManager.updateProState(customerInfo)
                Toast.makeText(this@ProPaywallActivity, "已開通觀天氣 PRO，感謝訂閱！", Toast.LENGTH_LONG).show()
                buildSubscribedLayout()
            }

            // A restore may find no subscription, so isPro is read again after the update to
            // choose between the subscribed layout and a no-subscription toast.
            override fun onRestoreCompleted(customerInfo: CustomerInfo) {
                val pro = ProManager
                pro.updateProState(customerInfo)
                if (pro.isPro) {
                    Toast.makeText(this@ProPaywallActivity, "已恢復訂閱", Toast.LENGTH_SHORT).show()
                    buildSubscribedLayout()
                } else {
                    Toast.makeText(this@ProPaywallActivity, "此商店帳號沒有可恢復的訂閱", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onPurchaseError(error: PurchasesError) {
                // A user cancellation returns quietly, so backing out of the purchase flow shows
                // no error toast.
                if (error.code == PurchasesErrorCode.PurchaseCancelledError) return
                Toast.makeText(this@ProPaywallActivity, "發生錯誤：${error.message}", Toast.LENGTH_SHORT).show()
            }

            override fun onRestoreError(error: PurchasesError) {
                Toast.makeText(this@ProPaywallActivity, "恢復失敗：${error.message}", Toast.LENGTH_SHORT).show()
            }
        }

        // Arguments are passed by position: the context, a null attribute set, the listener, a
        // null, true, and a dismiss callback that finishes the activity.
        val paywallView = PaywallView(
            this,
            null,
            listener,
            null,
            true,
            { finish() },
        )
        setContentView(paywallView)
    }

    private fun buildSubscribedLayout() {
        // Pixel sizes are computed by hand from the display density. For example, at density 2.75,
        // 32 dp gives (32 * 2.75).toInt() = 88 px.
        val d = resources.displayMetrics.density
        val layout = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            gravity = android.view.Gravity.CENTER
            setPadding(dpToPx(d, 32), dpToPx(d, 24), dpToPx(d, 32), dpToPx(d, 24))
            setBackgroundColor(ContextCompat.getColor(this@ProPaywallActivity, R.color.report_bg))

            addView(android.widget.TextView(this@ProPaywallActivity).apply {
                text = "✓ 觀天氣 PRO 訂閱中"
                textSize = 22f
                setTypeface(typeface, android.graphics.Typeface.BOLD)
                setTextColor(ContextCompat.getColor(this@ProPaywallActivity, R.color.report_text))
            })
            addView(android.widget.TextView(this@ProPaywallActivity).apply {
                text = "廣告已移除。取消或變更請至 Google Play 訂閱管理。"
                textSize = 14f
                gravity = android.view.Gravity.CENTER
                setPadding(dpToPx(d, 32), dpToPx(d, 12), dpToPx(d, 32), dpToPx(d, 24))
                setTextColor(ContextCompat.getColor(this@ProPaywallActivity, R.color.report_text_sub))
            })
            addView(MaterialButton(this@ProPaywallActivity).apply {
                text = "管理訂閱"
                setOnClickListener {
                    try {
                        // The package query parameter points the Play subscriptions page at this
                        // app. Any failure to start a viewer, such as ActivityNotFoundException,
                        // is swallowed.
                        val url = "https://play.google.com/store/account/subscriptions" +
                                "?package=$packageName"
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    } catch (_: Exception) {
                    }
                }
            })
            addView(MaterialButton(this@ProPaywallActivity).apply {
                text = "完成"
                // Finishing here returns to the caller without setting a result code.
                setOnClickListener { finish() }
            })
        }
        setContentView(layout)
    }

    /**
     * Truncates rather than rounds, so 1 dp at density 1.5 gives 1 px, and 3 dp at density 0.75
     * gives 2 px.
     */
    private fun dpToPx(density: Float, dp: Int): Int = (dp * density).toInt()
}
