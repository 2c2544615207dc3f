// Stand-in for com.revenuecat.purchases.PurchasesConfiguration: what Purchases.configure is set up with.
package com.revenuecat.purchases

import android.content.Context

open class PurchasesConfiguration(builder: Builder) {

    val context: Context = builder.context
    val apiKey: String = builder.apiKey

    open class Builder(val context: Context, val apiKey: String) {
        open fun build(): PurchasesConfiguration = PurchasesConfiguration(this)
    }
}
