// Stand-in for com.revenuecat.purchases.PurchasesError: a failed billing call, its code and message.
package com.revenuecat.purchases

class PurchasesError @JvmOverloads constructor(
    val code: PurchasesErrorCode,
    val underlyingErrorMessage: String? = null,
) {
    val message: String = code.description

    override fun toString(): String = "PurchasesError(code=$code, underlyingErrorMessage=$underlyingErrorMessage, message='$message')"
}
