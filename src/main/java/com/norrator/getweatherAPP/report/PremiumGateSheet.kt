/*
 * Builds and shows a bottom sheet for one premium feature from the given content, with two ways
 * forward: a PRO button that closes the sheet and calls onUnlock, and a rewarded-ad button that
 * grants content.trialHours of access. A PremiumManager listener links the ad reward back to the
 * sheet. If this feature becomes Unlocked while the sheet is showing, the sheet closes and the
 * unlock's end time goes to onUnlockTime. Each showing is logged as a gate_show event.
 */
package com.norrator.getweatherAPP.report

import android.app.Activity
import android.graphics.Typeface
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.norrator.getweatherAPP.R

/**
 * 付費功能閘門（底部面板）：顯示 [PremiumGateContent] 的介紹圖、標題、說明與重點，
 * 提供「升級 PRO」（onUnlock，由呼叫端開訂閱頁）與「看廣告解鎖 N 小時」
 * （看完獎勵廣告後 PremiumManager.unlockForHours；面板開著時解鎖，到期毫秒交給 onUnlockTime）。
 */
object PremiumGateSheet {

    fun showPremiumGate(
        activity: Activity,
        feature: PremiumFeature,
        content: PremiumGateContent,
        source: String,
        onUnlock: () -> Unit,
        onUnlockTime: (Long) -> Unit
    ) {
        val dialog = BottomSheetDialog(activity)
        // A timed unlock of this feature granted while the sheet is open (the rewarded ad's reward)
        // closes it and hands its end time to onUnlockTime.
        val unlockListener: (PremiumFeature) -> Unit = { f ->
            val state = PremiumManager.getAccessState(feature)
            if (f == feature && dialog.isShowing && state is PremiumManager.PremiumState.Unlocked) {
                dialog.dismiss()
                onUnlockTime(state.until)
            }
        }
        // Registered before show(), so an unlock reported at any point while the sheet is up is
        // seen.
        PremiumManager.addListener(unlockListener)
        // Every dismissal unregisters the listener, whether it comes from a button, from the
        // listener itself or from the user. A reward earned after the sheet has closed therefore
        // never reaches onUnlockTime.
        dialog.setOnDismissListener { PremiumManager.removeListener(unlockListener) }
        // Density converts dp to pixels. With density 2.75, the 24 dp side padding becomes 66 px.
        val d = activity.resources.displayMetrics.density
        val textColor = ContextCompat.getColor(activity, R.color.report_text)
        val sheet = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding((24 * d).toInt(), (16 * d).toInt(), (24 * d).toInt(), (24 * d).toInt())
            // The image is added only when imageRes is non-null; otherwise the title is the first
            // view.
            content.imageRes?.let { res ->
                addView(ImageView(activity).apply {
                    setImageResource(res)
                    adjustViewBounds = true
                })
            }
            addView(TextView(activity).apply {
                text = content.title
                textSize = 20f
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(textColor)
                setPadding(0, (12 * d).toInt(), 0, (8 * d).toInt())
            })
            addView(TextView(activity).apply {
                text = content.description
                setTextColor(ContextCompat.getColor(activity, R.color.report_text_sub))
            })
            content.bullets.forEach { bullet ->
                addView(TextView(activity).apply {
                    text = "• $bullet"
                    setTextColor(textColor)
                    setPadding(0, (6 * d).toInt(), 0, 0)
                })
            }
            addView(MaterialButton(activity).apply {
                text = "升級 PRO 解鎖"
                // Dismiss runs first, so the listener is already removed when the caller's
                // onUnlock runs.
                setOnClickListener { dialog.dismiss(); onUnlock() }
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = (16 * d).toInt() })
            addView(MaterialButton(activity, null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply {
                text = "看廣告解鎖 ${content.trialHours} 小時"
                setOnClickListener {
                    // The hours are earned only by watching a rewarded ad to the end.
                    RewardedAd.load(activity, activity.getString(R.string.admob_rewarded_unlock_ad_unit_id),
                        AdRequest.Builder().build(), object : RewardedAdLoadCallback() {
                            override fun onAdLoaded(rewardedAd: RewardedAd) {
                                // The sheet is not closed here. That is left to the listener, once
                                // PremiumManager reports this feature as Unlocked.
                                rewardedAd.show(activity) { PremiumManager.unlockForHours(feature, content.trialHours) }
                            }

                            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                                // On a load failure the sheet stays open, so the user can try
                                // again or upgrade instead.
                                Toast.makeText(activity, "目前沒有可觀看的廣告，請稍後再試", Toast.LENGTH_SHORT).show()
                            }
                        })
                }
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        }
        dialog.setContentView(sheet)
        dialog.show()
        // Logged once per call, after show(), with the feature id and the caller's source string.
        AnalyticsLogger.logEvent(activity, "gate_show", mapOf("feature" to feature.id, "source" to source))
    }
}
