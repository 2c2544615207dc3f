// Stand-in for com.revenuecat.purchases.Purchases: the billing client; with no store here it always answers unpaid unless a test sets an entitlement.
package com.revenuecat.purchases

import android.os.Handler
import android.os.Looper
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback
import com.revenuecat.purchases.interfaces.SyncPurchasesCallback
import com.revenuecat.purchases.interfaces.UpdatedCustomerInfoListener

class Purchases private constructor(private val configuration: PurchasesConfiguration) {

    private val mainHandler = Handler(Looper.getMainLooper())
    private val attributes = mutableMapOf<String, String?>()

    var updatedCustomerInfoListener: UpdatedCustomerInfoListener? = null

    /** The customer as the (absent) store knows it: entitled only to what a test has set. */
    fun getCustomerInfo(callback: ReceiveCustomerInfoCallback) {
        val info = currentCustomerInfo()
        mainHandler.post { callback.onReceived(info) }
    }

    /** There are no store purchases to send, so the answer is the customer as it stands. */
    @JvmOverloads
    fun syncPurchases(listener: SyncPurchasesCallback? = null) {
        val info = currentCustomerInfo()
        mainHandler.post { listener?.onSuccess(info) }
    }

    /** No store account holds purchases here: restoring finds nothing new. */
    fun restorePurchases(callback: ReceiveCustomerInfoCallback) {
        val info = currentCustomerInfo()
        mainHandler.post { callback.onReceived(info) }
    }

    fun setAttributes(attributes: Map<String, String?>) {
        synchronized(this.attributes) { this.attributes.putAll(attributes) }
    }

    companion object {
        private var instance: Purchases? = null
        private val activeEntitlements = linkedSetOf<String>()

        @JvmStatic
        val sharedInstance: Purchases
            get() = instance ?: throw UninitializedPropertyAccessException(
                "There is no singleton instance. Make sure you configure Purchases before trying to get the default instance."
            )

        @JvmStatic
        val isConfigured: Boolean
            get() = instance != null

        @JvmStatic
        fun configure(configuration: PurchasesConfiguration): Purchases =
            Purchases(configuration).also { instance = it }

        /**
         * Stand-in only, for tests: grants (or takes back) an entitlement, e.g. ("pro", true), as a purchase made
         * elsewhere would, and tells the configured instance's UpdatedCustomerInfoListener at once on this thread.
         * The grant lasts until the test takes it back.
         */
        @JvmStatic
        fun setActiveEntitlementForTest(identifier: String, active: Boolean) {
            val changed = synchronized(activeEntitlements) {
                if (active) activeEntitlements.add(identifier) else activeEntitlements.remove(identifier)
            }
            if (changed) {
                val info = currentCustomerInfo()
                instance?.updatedCustomerInfoListener?.onReceived(info)
            }
        }

        internal fun currentCustomerInfo(): CustomerInfo {
            val active = synchronized(activeEntitlements) { activeEntitlements.toList() }
            return CustomerInfo(EntitlementInfos(active.associateWith { EntitlementInfo(it, true) }))
        }
    }
}
