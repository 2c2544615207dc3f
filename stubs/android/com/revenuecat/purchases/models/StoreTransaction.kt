// Stand-in for com.revenuecat.purchases.models.StoreTransaction: a completed store purchase (never made here).
package com.revenuecat.purchases.models

class StoreTransaction internal constructor(val productIds: List<String>, val purchaseToken: String)
