/*
 * Keeps per-feature, time-limited unlocks as expiry timestamps in SharedPreferences and lets Pro
 * status from ProManager override them. initialize must run first; until then prefs is null, so
 * unlocks are not stored and every feature reads as Locked unless Pro. unlockForHours stores a
 * timestamp and posts a main-thread runnable that later removes it; if the feature is then locked,
 * its single registered callback gets "ad" and all listeners are told. Pro changes come through a
 * ProManager listener: gaining Pro runs the one pending action, and losing Pro sends "pro" to the
 * callbacks of features that became locked.
 */
package com.norrator.getweatherAPP.report

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArraySet

object PremiumManager {
    sealed class PremiumState {
        object Pro : PremiumState()
        object Locked : PremiumState()
        data class Unlocked(val until: Long) : PremiumState()
    }

    private var prefs: SharedPreferences? = null
    private val handler = Handler(Looper.getMainLooper())
    private val featureCallbacks = HashMap<PremiumFeature, (String) -> Unit>()
    private var pendingAction: (() -> Unit)? = null
    private var owner: Any? = null
    private var wasPro = false
    private val listeners = CopyOnWriteArraySet<(PremiumFeature) -> Unit>()
    private val expiryRunnables = HashMap<PremiumFeature, Runnable>()
    
    fun initialize(context: Context) {
        // The null check makes repeated calls harmless, so the ProManager listener is added only
        // once.
        if (prefs == null) {
            prefs = context.getSharedPreferences("premium_prefs", Context.MODE_PRIVATE)
            // This snapshot gives checkProStatus a baseline, so the first change counts as a real
            // transition.
            wasPro = ProManager.isPro
            ProManager.addListener { handleProStatusChange() }
        }
    }

    private fun handleProStatusChange() {
        checkProStatus()
    }

    fun isUnlocked(feature: PremiumFeature): Boolean = getAccessState(feature) != PremiumState.Locked

    fun getAccessState(feature: PremiumFeature): PremiumState {
        val isPro = ProManager.isPro || isTrialActive()
        if (isPro) return PremiumState.Pro
        
        val until = getUnlockUntil(feature)
        val now = System.currentTimeMillis()
        // A stored value of 0 means there is no unlock, so it falls through to Locked.
        return if (until > now) PremiumState.Unlocked(until) else PremiumState.Locked
    }

    fun isTrialActive(): Boolean {
        return false
    }

    fun unlockForHours(feature: PremiumFeature, hours: Int): Long {
        // Multiplying by a Long keeps the arithmetic in Long; for example, 2 hours adds 7,200,000
        // ms to now.
        val until = System.currentTimeMillis() + hours * 3600_000L
        prefs?.edit()?.putLong("unlock_until_${feature.id}", until)?.apply()
        scheduleExpiry(feature, until)
        notifyListeners(feature)
        return until
    }

    fun registerCallback(feature: PremiumFeature, callback: (String) -> Unit) {
        // Only one callback is kept per feature, so registering again replaces the previous one.
        featureCallbacks[feature] = callback
        val until = getUnlockUntil(feature)
        if (until > 0) {
            if (until > System.currentTimeMillis()) {
                scheduleExpiry(feature, until)
            } else {
                // An unlock that ran out while nothing was scheduled is expired now, which can
                // call the callback just registered with "ad".
                expireUnlock(feature)
            }
        }
    }

    fun unregisterCallback(feature: PremiumFeature, callback: (String) -> Unit) {
        // The identity check stops an older registrant from removing a newer callback for the same
        // feature.
        if (featureCallbacks[feature] === callback) {
            featureCallbacks.remove(feature)
        }
    }

    fun setPendingAction(owner: Any, action: () -> Unit) {
        // Only one pending action exists, so a new owner replaces the previous owner's action.
        this.owner = owner
        pendingAction = action
    }

    fun clearPending(owner: Any) {
        if (this.owner === owner) {
            this.owner = null
            pendingAction = null
        }
    }

    fun addListener(listener: (PremiumFeature) -> Unit) {
        listeners.add(listener)
    }

    fun removeListener(listener: (PremiumFeature) -> Unit) {
        listeners.remove(listener)
    }

    fun expireIfElapsed(feature: PremiumFeature) {
        val until = getUnlockUntil(feature)
        if (until > 0 && until <= System.currentTimeMillis()) {
            expireUnlock(feature)
        }
    }

    private fun checkProStatus() {
        val isPro = ProManager.isPro
        // On a switch to Pro, the pending action runs once and is then cleared.
        if (isPro && !wasPro) {
            pendingAction?.invoke()
            pendingAction = null
        } else if (!isPro && wasPro) {
            for (feature in PremiumFeature.values()) {
                if (getAccessState(feature) == PremiumState.Locked) {
                    featureCallbacks[feature]?.invoke("pro")
                    notifyListeners(feature)
                }
            }
        }
        wasPro = isPro
    }

    private fun getUnlockUntil(feature: PremiumFeature): Long = prefs?.getLong("unlock_until_${feature.id}", 0L) ?: 0L

    private fun scheduleExpiry(feature: PremiumFeature, until: Long) {
        // Any earlier timer for this feature is cancelled, so each feature has at most one pending
        // expiry.
        expiryRunnables.remove(feature)?.let { handler.removeCallbacks(it) }
        val runnable = Runnable { expireFeature(feature) }
        expiryRunnables[feature] = runnable
        // A time already in the past gives a delay of 0, so the expiry runs right away.
        handler.postDelayed(runnable, (until - System.currentTimeMillis()).coerceAtLeast(0L))
    }

    private fun expireUnlock(feature: PremiumFeature) {
        expiryRunnables.remove(feature)?.let { handler.removeCallbacks(it) }
        // Once the key has been removed, later calls do nothing, so callbacks and listeners are
        // not notified twice.
        if (getUnlockUntil(feature) != 0L) {
            prefs?.edit()?.remove("unlock_until_${feature.id}")?.apply()
            // Pro users stay unlocked after the timestamp is removed, so they get no "ad"
            // callback.
            if (getAccessState(feature) == PremiumState.Locked) {
                featureCallbacks[feature]?.invoke("ad")
                notifyListeners(feature)
            }
        }
    }

    private fun expireFeature(feature: PremiumFeature) {
        expireUnlock(feature)
    }

    private fun notifyListeners(feature: PremiumFeature) {
        // Iterating the CopyOnWriteArraySet lets a listener remove itself during notification.
        listeners.forEach { it(feature) }
    }
}
