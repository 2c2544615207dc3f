// Stand-in for com.revenuecat.purchases.CustomerInfo: the customer's entitlements.
package com.revenuecat.purchases

class CustomerInfo internal constructor(val entitlements: EntitlementInfos)
