// Stand-in for com.revenuecat.purchases.Offering: a set of products a paywall can show (the app passes none).
package com.revenuecat.purchases

class Offering(val identifier: String, val serverDescription: String)
