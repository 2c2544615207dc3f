// Stand-in for com.revenuecat.purchases.ui.revenuecatui.fonts.FontProvider: custom fonts for a paywall (the app passes none; no member is called).
package com.revenuecat.purchases.ui.revenuecatui.fonts

interface FontProvider
