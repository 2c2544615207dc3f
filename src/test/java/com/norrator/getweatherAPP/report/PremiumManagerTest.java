/*
 * Tests PremiumManager's per-feature access state against the "pro" entitlement set through
 * Purchases.setActiveEntitlementForTest, together with its timed unlocks. A callback registered
 * for TYPHOON_MODELS in setup appends each reason it receives to reasons, so tests can assert
 * which relocks happened and with what reason. Teardown clears the entitlement, advances the
 * looper three hours so any timed unlock expires, and then unregisters the callback.
 */
package com.norrator.getweatherAPP.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.norrator.getweatherAPP.AppRun;
import com.revenuecat.purchases.Purchases;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** PremiumManager's access states (PRO, timed unlock, locked), its expiry timers and the reasons its callbacks carry. */
@RunWith(RobolectricTestRunner.class)
public class PremiumManagerTest {
    /**
     * A singleton shared by all tests, which is why teardown has to undo both unlocks and callback
     * registrations.
     */
    private final PremiumManager premium = PremiumManager.INSTANCE;
    private final List<String> reasons = new ArrayList<>();
    /**
     * A Kotlin function type called from Java must return Unit.INSTANCE.
     */
    private final Function1<String, Unit> callback = reason -> {
        reasons.add(reason);
        return Unit.INSTANCE;
    };

    @Before
    public void unpaid() {
        AppRun.app();
        Purchases.setActiveEntitlementForTest("pro", false);
        AppRun.settle(200);
        premium.registerCallback(PremiumFeature.TYPHOON_MODELS, callback);
    }

    @After
    public void unregister() {
        Purchases.setActiveEntitlementForTest("pro", false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(3));
        premium.unregisterCallback(PremiumFeature.TYPHOON_MODELS, callback);
    }

    /**
     * Settles after the entitlement change so PremiumManager has seen it before the next
     * assertion.
     */
    private static void pro(boolean active) {
        Purchases.setActiveEntitlementForTest("pro", active);
        AppRun.settle(200);
    }

    @Test
    public void timedUnlock_isOverriddenByPro_andExpiresWithReasonAd() {
        // Only the feature that was unlocked changes. Unlocked carries its until time and is
        // compared by value.
        assertEquals(PremiumManager.PremiumState.Locked.INSTANCE, premium.getAccessState(PremiumFeature.TYPHOON_MODELS));
        long until = premium.unlockForHours(PremiumFeature.TYPHOON_MODELS, 2);
        assertEquals(new PremiumManager.PremiumState.Unlocked(until), premium.getAccessState(PremiumFeature.TYPHOON_MODELS));
        assertEquals(PremiumManager.PremiumState.Locked.INSTANCE, premium.getAccessState(PremiumFeature.RADAR_CONV));

        // While PRO is active, every feature reports Pro. After losing PRO, the feature falls back
        // to Unlocked(until), and no reason is reported because it is still unlocked.
        pro(true);
        assertEquals(PremiumManager.PremiumState.Pro.INSTANCE, premium.getAccessState(PremiumFeature.RADAR_CONV));
        pro(false);
        assertEquals(new PremiumManager.PremiumState.Unlocked(until), premium.getAccessState(PremiumFeature.TYPHOON_MODELS));
        assertTrue(reasons.isEmpty());

        // After 119 minutes nothing has expired. The 120th minute reaches the two-hour expiry,
        // which relocks the feature with reason "ad".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(119));
        assertTrue(reasons.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals(PremiumManager.PremiumState.Locked.INSTANCE, premium.getAccessState(PremiumFeature.TYPHOON_MODELS));
        assertEquals(List.of("ad"), reasons);
    }

    @Test
    public void losingPro_relocksWithReasonPro_andGainingItRunsThePendingActionOnce() {
        List<String> ran = new ArrayList<>();
        // Registers the action under this test object. It runs on the first gain of PRO only, not
        // again on the second gain.
        premium.setPendingAction(this, () -> {
            ran.add("pending");
            return Unit.INSTANCE;
        });
        pro(true);
        pro(false);
        pro(true);
        assertEquals(List.of("pending"), ran);
        // Losing PRO while no timed unlock existed reports a single "pro" reason.
        assertEquals(List.of("pro"), reasons);
    }
}
