/*
 * Tracks whether the user holds the RevenueCat "pro" entitlement and lets other code react to
 * changes. init loads the cached flag from SharedPreferences, configures Purchases and registers
 * for customer-info updates. Every result goes through updateProState, which caches the flag and
 * notifies listeners on the main thread only when it changes. isPro gates appendProParam, which
 * tags weather-domain URLs.
 */
package com.norrator.getweatherAPP.report

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesConfiguration
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback
import com.revenuecat.purchases.interfaces.SyncPurchasesCallback
import com.revenuecat.purchases.interfaces.UpdatedCustomerInfoListener

/**
 * RevenueCat 訂閱管理
 *
 * 權益識別碼：pro。
 */
object ProManager {

    // RevenueCat Android 公開 API Key。
    private const val API_KEY = "YOUR_REVENUECAT_API_KEY"

    private const val ENTITLEMENT_NAME = "pro"

    // cache key
    private const val PRO_ACTIVE_KEY = "pro_active"

    /**
     * Volatile so a write made from a callback thread is visible to isPro readers on other
     * threads.
     */
    @Volatile private var active = false

    // 強制視為 PRO 的覆蓋旗標；init 時一律關閉。
    private var forceEnabled: Boolean = false

    private var prefs: SharedPreferences? = null
    /**
     * The copy-on-write set lets the notification loop iterate while listeners are added or
     * removed. Adding the same lambda twice keeps one entry.
     */
    private val listeners = java.util.concurrent.CopyOnWriteArraySet<() -> Unit>()

    // 天氣網域；img./media. 子網域不加 pro 參數。
    private val WEATHER_DOMAIN_PATTERN = Regex("(^|\\.)forecastsite\\.example$|(^|-dot-|\\.)forecastapp\\.example$")
    private val MEDIA_DOMAIN_PATTERN = Regex("^(img|media)\\.forecastsite\\.example$")

    fun isConfigured(): Boolean = try { Purchases.isConfigured } catch (_: Throwable) { false }

    fun addListener(l: () -> Unit) { listeners.add(l) }

    fun removeListener(l: () -> Unit) { listeners.remove(l) }

    val isPro: Boolean get() = active || forceEnabled

    fun init(context: Context) {
        // Only the first call does anything. prefs is set before the key check, so an early return
        // below still blocks later retries.
        if (prefs != null) return
        val pre = context.getSharedPreferences("pro_prefs", Context.MODE_PRIVATE).also { prefs = it }
        // The cached value lets isPro answer before any customer info arrives.
        active = pre.getBoolean(PRO_ACTIVE_KEY, false)
        // 一律停用強制覆蓋。
        forceEnabled = false

        if (API_KEY.contains("REPLACE_ME")) {
            Log.w("ProManager", "RevenueCat API key 未設定，PRO 訂閱停用")
            return
        }
        try {
            Purchases.configure(
                PurchasesConfiguration.Builder(context.applicationContext, API_KEY).build()
            )
            Purchases.sharedInstance.updatedCustomerInfoListener =
                UpdatedCustomerInfoListener { customerInfo -> updateProState(customerInfo) }
            syncPurchases()
            // 尚未是 PRO 時補同步一次購買紀錄。
            if (!active) {
                // This pushes store purchases to RevenueCat, beside the getCustomerInfo fetch
                // above. It runs only when the cached flag is false.
                Purchases.sharedInstance.syncPurchases(object : SyncPurchasesCallback {
                    override fun onSuccess(customerInfo: CustomerInfo) = updateProState(customerInfo)
                    override fun onError(error: PurchasesError) { Log.w("ProManager", "syncPurchases 失敗：${error.message}") }
                })
            }
            // 登入狀態變化時，把 member_uid 設為 RevenueCat 屬性。
            MemberAuthManager.getAuthIfInitialized()?.addAuthStateListener { fa ->
                fa.currentUser?.uid?.let { Purchases.sharedInstance.setAttributes(mapOf("member_uid" to it)) }
            }
        } catch (e: Exception) {
            Log.w("ProManager", "RevenueCat 初始化失敗（不阻斷）", e)
        }
    }

    fun syncPurchases() {
        if (!isConfigured()) return
        Purchases.sharedInstance.getCustomerInfo(object : ReceiveCustomerInfoCallback {
            override fun onReceived(customerInfo: CustomerInfo) = updateProState(customerInfo)
            override fun onError(error: PurchasesError) { Log.w("ProManager", "getCustomerInfo 失敗：${error.message}") }
        })
    }

    fun updateProState(customerInfo: CustomerInfo) {
        val entitlement = customerInfo.entitlements[ENTITLEMENT_NAME]
        // A missing entitlement counts as inactive.
        val nowActive = entitlement?.isActive == true
        if (nowActive != active) {
            active = nowActive
            prefs?.edit()?.putBoolean(PRO_ACTIVE_KEY, nowActive)?.apply()
            // 狀態變化才通知。
            Handler(Looper.getMainLooper()).post {
                for (l in listeners) l()
            }
        }
    }

    /**
     * 把 ?pro=1 加到天氣網域 URL（img./media. 子網域除外）。
     */
    fun appendProParam(url: String): String {
        if (!isPro) return url
        return try {
            val u = Uri.parse(url)
            val host = u.host ?: return url
            if (WEATHER_DOMAIN_PATTERN.containsMatchIn(host) && !MEDIA_DOMAIN_PATTERN.containsMatchIn(host)) {
                if (u.getQueryParameter("pro") == null) {
                    u.buildUpon().appendQueryParameter("pro", "1").build().toString()
                } else url
            } else url
        } catch (_: Exception) { url }
    }
}
