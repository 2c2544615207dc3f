/*
 * Shows an anchored adaptive AdMob banner in the container only while the page is active, the user
 * is not Pro, and an ad has loaded. Every public entry point and the ad listener go through
 * updateVisibility, which requests one ad at a time, shows or hides the container, notifies the
 * listener on change, and pauses or resumes the AdView to match.
 */
package com.norrator.getweatherAPP.report

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import com.norrator.getweatherAPP.R
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError

/**
 * 頁面底部橫幅廣告控制器。
 *
 * - AdView 依螢幕寬度使用當前方向的 adaptive anchored 尺寸。
 * - [updateVisibility]：頁面 [active] 且非 Pro 時才請求廣告；廣告載入成功後才顯示容器，否則 GONE。
 */
class AdBannerController(
    activity: Activity,
    private val container: ViewGroup
) {
    private val adView: AdView = AdView(activity)
    private var active = true
    private var adLoaded = false
    /**
     * adRequested blocks repeat loadAd calls while a request is in flight; the listener clears it
     * on success or failure, so after a failed load the next updateVisibility call requests again.
     */
    private var adRequested = false
    private var visibilityListener: ((Boolean) -> Unit)? = null

    fun setVisibilityListener(listener: ((Boolean) -> Unit)?) {
        visibilityListener = listener
    }

    fun destroyAd() = adView.destroy()
    fun pauseAd() = adView.pause()
    fun resumeAd() { updateVisibility() }
    fun refresh() { updateVisibility() }
    fun setActive(value: Boolean) { active = value; updateVisibility() }

    private fun updateVisibility() {
        val allowed = active && !ProManager.isPro
        if (allowed && !adLoaded && !adRequested) {
            adRequested = true
            adView.loadAd(AdRequest.Builder().build())
        }
        val visible = allowed && adLoaded
        val newVisibility = if (visible) View.VISIBLE else View.GONE
        if (container.visibility != newVisibility) {
            container.visibility = newVisibility
            // The listener fires only when the container's visibility actually changes, not on
            // every call.
            visibilityListener?.invoke(visible)
        }
        if (visible) adView.resume() else adView.pause()
    }

    init {
        // 先隱藏，之後由 updateVisibility（active && !Pro && 已載入）決定是否顯示
        container.visibility = View.GONE
        adView.adUnitId = activity.getString(R.string.admob_banner_report_ad_unit_id)
        val outMetrics = activity.resources.displayMetrics
        // Width is converted to whole dp; for example, 1080 px at density 2.75 gives 392.7,
        // truncated to 392.
        val widthDp = (outMetrics.widthPixels / outMetrics.density).toInt()
        adView.adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, widthDp)
        container.addView(adView)
        adView.adListener = object : AdListener() {
            override fun onAdLoaded() {
                adLoaded = true
                adRequested = false
                updateVisibility()
            }
            override fun onAdFailedToLoad(error: LoadAdError) {
                adRequested = false
            }
        }
        updateVisibility()
    }
}
