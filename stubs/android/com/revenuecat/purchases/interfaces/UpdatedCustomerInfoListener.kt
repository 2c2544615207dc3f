// Stand-in for com.revenuecat.purchases.interfaces.UpdatedCustomerInfoListener: told when the customer's entitlements change.
package com.revenuecat.purchases.interfaces

import com.revenuecat.purchases.CustomerInfo

fun interface UpdatedCustomerInfoListener {
    fun onReceived(customerInfo: CustomerInfo)
}
