// Stand-in for com.revenuecat.purchases.ui.revenuecatui.views.PaywallView: the paywall screen; with no store here a purchase fails and a restore finds nothing new.
package com.revenuecat.purchases.ui.revenuecatui.views

import android.content.Context
import android.view.Gravity
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.Offering
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.PurchasesErrorCode
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback
import com.revenuecat.purchases.ui.revenuecatui.PaywallListener
import com.revenuecat.purchases.ui.revenuecatui.fonts.FontProvider

/**
 * The fontProvider is ignored and the offering gives only its description text, while RevenueCat's
 * paywall shows the offering's packages, drawn in the provided fonts.
 */
class PaywallView @JvmOverloads constructor(
    context: Context,
    offering: Offering? = null,
    private val listener: PaywallListener? = null,
    fontProvider: FontProvider? = null,
    shouldDisplayDismissButton: Boolean? = null,
    private val dismissHandler: (() -> Unit)? = null,
) : FrameLayout(context) {

    init {
        val column = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
        }
        column.addView(TextView(context).apply {
            text = offering?.serverDescription ?: "PRO"
            textSize = 22f
            gravity = Gravity.CENTER
        })
        column.addView(Button(context).apply {
            text = "Subscribe"
            setOnClickListener { purchase() }
        })
        column.addView(Button(context).apply {
            text = "Restore purchases"
            setOnClickListener { restore() }
        })
        if (shouldDisplayDismissButton == true) {
            column.addView(Button(context).apply {
                text = "Close"
                setOnClickListener { dismissHandler?.invoke() }
            })
        }
        addView(column, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /** No store can take the payment here: the purchase fails and grants nothing. */
    private fun purchase() {
        listener?.onPurchaseError(
            PurchasesError(PurchasesErrorCode.StoreProblemError, "Billing is not available on this device.")
        )
    }

    private fun restore() {
        if (!Purchases.isConfigured) {
            listener?.onRestoreError(PurchasesError(PurchasesErrorCode.ConfigurationError, "Purchases is not configured."))
            return
        }
        Purchases.sharedInstance.restorePurchases(object : ReceiveCustomerInfoCallback {
            override fun onReceived(customerInfo: CustomerInfo) {
                listener?.onRestoreCompleted(customerInfo)
            }

            override fun onError(error: PurchasesError) {
                listener?.onRestoreError(error)
            }
        })
    }
}
