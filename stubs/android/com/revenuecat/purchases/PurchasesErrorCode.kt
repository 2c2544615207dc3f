// Stand-in for com.revenuecat.purchases.PurchasesErrorCode: the kinds of billing failure the app and the stand-ins use.
package com.revenuecat.purchases

enum class PurchasesErrorCode(val code: Int, val description: String) {
    PurchaseCancelledError(1, "Purchase was cancelled."),
    StoreProblemError(2, "There was a problem with the store."),
    ConfigurationError(23, "There is an issue with your configuration."),
}
