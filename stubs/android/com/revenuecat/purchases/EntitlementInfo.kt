// Stand-in for com.revenuecat.purchases.EntitlementInfo: one entitlement and whether it is active.
package com.revenuecat.purchases

class EntitlementInfo internal constructor(val identifier: String, val isActive: Boolean)
