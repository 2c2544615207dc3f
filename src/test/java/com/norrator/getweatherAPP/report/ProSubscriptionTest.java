/*
 * Tests the PRO paywall reached from the home screen's menu and from the xsubscription link, with
 * the "pro" entitlement cleared before and after each test. home() starts the splash screen and
 * then builds the websnap activity it started. follow() asserts that the next started activity is
 * ProPaywallActivity and builds it. click() walks a screen's view tree for a TextView with the
 * given label. The tests check the toasts from a failed purchase and a restore, the subscribed
 * page once the test sets the entitlement, and the paywall's font-scale cap.
 */
package com.norrator.getweatherAPP.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;


import com.norrator.getweatherAPP.AppRun;
import com.norrator.getweatherAPP.R;
import com.norrator.getweatherAPP.SplashActivity;
import com.norrator.getweatherAPP.websnap;
import com.revenuecat.purchases.Purchases;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** PRO subscription: the paywall reached from websnap's menu and the xsubscription link, over the RevenueCat stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ProSubscriptionTest {
    private Application app;

    @Before
    public void unpaidReturningUser() {
        app = MapRun.returningUserInTaipei();
        Purchases.setActiveEntitlementForTest("pro", false);
        AppRun.settle(200);
    }

    @After
    public void unpaidAgain() {
        Purchases.setActiveEntitlementForTest("pro", false);
        AppRun.settle(200);
    }

    private websnap home() {
        // The splash screen is set up only to get the intent it starts, and websnap is built from
        // that intent.
        Robolectric.buildActivity(SplashActivity.class, AppRun.launcherIntent(app)).setup();
        websnap activity = Robolectric.buildActivity(websnap.class, shadowOf(app).getNextStartedActivity()).setup().get();
        AppRun.settle();
        return activity;
    }

    /** The screen that activity started, created and shown. */
    private static Activity follow(Activity from) {
        // Takes the activity start that the screen requested off Robolectric's queue and fails
        // unless it targets the paywall.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(ProPaywallActivity.class.getName(), next.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(ProPaywallActivity.class, next).setup().get();
        AppRun.settle(300);
        return screen;
    }

    private static void click(Activity screen, String label) {
        clickIn(screen.getWindow().getDecorView(), label);
        AppRun.settle(300);
    }

    /**
     * Depth-first search that clicks the first TextView whose text equals label and stops there,
     * ignoring later matches. contentEquals compares the CharSequence, so styled text also
     * matches. click() ignores a false result, so a missing label only fails through later
     * asserts.
     */
    private static boolean clickIn(View v, String label) {
        if (v instanceof android.widget.TextView && label.contentEquals(((android.widget.TextView) v).getText())) {
            return v.performClick();
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                if (clickIn(((android.view.ViewGroup) v).getChildAt(i), label)) return true;
            }
        }
        return false;
    }

    @Test
    public void menuPro_opensPaywall_purchaseAndRestoreLeaveUnpaid() {
        websnap home = home();
        shadowOf(home).clickMenuItem(R.id.menu_pro);
        Activity paywall = follow(home);
        assertTrue(AppRun.texts(paywall.getWindow().getDecorView()).contains("Subscribe"));

        // In this environment the purchase reports a store error and restore finds nothing, so the
        // user stays unpaid and the paywall stays open.
        click(paywall, "Subscribe");
        assertEquals("發生錯誤：There was a problem with the store.", ShadowToast.getTextOfLatestToast());
        click(paywall, "Restore purchases");
        assertEquals("此商店帳號沒有可恢復的訂閱", ShadowToast.getTextOfLatestToast());
        assertFalse(ProManager.INSTANCE.isPro());
        assertFalse(paywall.isFinishing());
    }

    @Test
    public void xsubscriptionLink_withProSetByTheTest_showsSubscribedPage() {
        websnap home = home();
        // The entitlement is set before the link, so the paywall opens showing the subscribed
        // state.
        Purchases.setActiveEntitlementForTest("pro", true);
        AppRun.settle(200);
        WebView web = home.findViewById(R.id.browser);
        // Returning true means the app handled the link itself, here by starting the paywall.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(web, "http://xsubscription"));
        Activity paywall = follow(home);
        assertTrue(AppRun.texts(paywall.getWindow().getDecorView()).contains("✓ 觀天氣 PRO 訂閱中"));
        click(paywall, "完成");
        assertTrue(paywall.isFinishing());
    }

    /**
     * ProManager's guard looks for "REPLACE_ME" while its key is the placeholder "YOUR_REVENUECAT_API_KEY", so the
     * app start configures RevenueCat with it; the billing stand-in answers unpaid whatever the key, and only an
     * entitlement (here the test's own call) makes the user PRO, until it is taken back.
     */
    @Test
    public void placeholderKey_configuresButStaysUnpaid_untilAnEntitlementIsSet() {
        // The app start leaves RevenueCat configured, yet the user is neither PRO nor ready for
        // reports.
        assertTrue(ProManager.INSTANCE.isConfigured());
        assertFalse(ProManager.INSTANCE.isPro());
        assertFalse(ReportFacade.isReady());

        // Setting the entitlement makes ReportFacade ready. Clearing it takes PRO away again.
        Purchases.setActiveEntitlementForTest("pro", true);
        AppRun.settle(200);
        assertTrue(ReportFacade.isReady());
        Purchases.setActiveEntitlementForTest("pro", false);
        AppRun.settle(200);
        assertFalse(ProManager.INSTANCE.isPro());
    }

    /** The paywall caps a large system font scale at 1.15 (FontScaleContexts); a small one stays. */
    @Test
    public void paywall_capsTheFontScale() {
        // A system scale of 1.3 is capped to 1.15, while 0.9 is kept. The scale is reset to 1
        // afterwards so later tests see the default.
        RuntimeEnvironment.setFontScale(1.3f);
        Activity paywall = Robolectric.buildActivity(ProPaywallActivity.class, new Intent(app, ProPaywallActivity.class)).setup().get();
        assertEquals(1.15f, paywall.getResources().getConfiguration().fontScale, 0.001f);
        RuntimeEnvironment.setFontScale(0.9f);
        paywall = Robolectric.buildActivity(ProPaywallActivity.class, new Intent(app, ProPaywallActivity.class)).setup().get();
        assertEquals(0.9f, paywall.getResources().getConfiguration().fontScale, 0.001f);
        RuntimeEnvironment.setFontScale(1f);
    }
}
