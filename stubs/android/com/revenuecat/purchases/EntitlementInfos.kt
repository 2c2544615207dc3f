// Stand-in for com.revenuecat.purchases.EntitlementInfos: the customer's entitlements by identifier.
package com.revenuecat.purchases

class EntitlementInfos internal constructor(val all: Map<String, EntitlementInfo>) {

    val active: Map<String, EntitlementInfo>
        get() = all.filterValues { it.isActive }

    operator fun get(identifier: String): EntitlementInfo? = all[identifier]
}
