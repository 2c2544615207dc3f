/*
 * Checks that ads are requested only for users without the "pro" entitlement. The setup creates a
 * returning user in Taipei and clears the entitlement. The teardown clears it again, so a test
 * that switched to pro leaves no paid state behind. pro() turns the entitlement on and settles the
 * looper so the running screens can react. banner() asserts that the ad container stays GONE,
 * since no ad ever fills, and returns its first child as the AdView. Each test reads load-request
 * counters and the recorded interstitial unit ids rather than anything visible on screen.
 */
package com.norrator.getweatherAPP.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;


import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.norrator.base.InterstitialAdHelper;
import com.norrator.getweatherAPP.AppRun;
import com.norrator.getweatherAPP.R;
import com.norrator.getweatherAPP.SplashActivity;
import com.norrator.getweatherAPP.viewer;
import com.norrator.getweatherAPP.websnap;
import com.revenuecat.purchases.Purchases;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** Ads over the AdMob stand-in (no fill): BaseActivity's banners, the report map's banner, LiveDetail's interstitial. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * Set by the setup; liveDetailInterstitials needs it to build intents and read the ad unit
     * string.
     */
    private Application app;

    @Before
    public void unpaidReturningUser() {
        app = MapRun.returningUserInTaipei();
        // The entitlement is cleared explicitly, so the test does not depend on whatever earlier
        // state the purchases object holds.
        Purchases.setActiveEntitlementForTest("pro", false);
        AppRun.settle(200);
    }

    @After
    public void unpaidAgain() {
        Purchases.setActiveEntitlementForTest("pro", false);
        AppRun.settle(200);
    }

    private static void pro() {
        Purchases.setActiveEntitlementForTest("pro", true);
        AppRun.settle(200);
    }

    /**
     * Returns null when the container has no child, which is how the pro checks tell that no
     * banner was added.
     */
    private static AdView banner(Activity screen, int containerId) {
        ViewGroup container = screen.findViewById(containerId);
        assertEquals(View.GONE, container.getVisibility());
        return container.getChildCount() == 0 ? null : (AdView) container.getChildAt(0);
    }

    @Test
    public void baseActivityBanner_requestedWhileUnpaid_goneForPro() {
        // The splash screen decides the next screen; that started intent is replayed to build the
        // websnap home.
        Robolectric.buildActivity(SplashActivity.class, AppRun.launcherIntent(app)).setup();
        ActivityController<websnap> home = Robolectric.buildActivity(websnap.class, shadowOf(app).getNextStartedActivity()).setup();
        AppRun.settle();
        // A fresh unpaid home screen asks for exactly one banner load.
        assertEquals(1, banner(home.get(), R.id.adView).getLoadRequestsForTest());

        pro();
        // The pause/resume cycle makes the screen reapply the entitlement that pro() just turned
        // on.
        home.pause().resume();
        assertEquals(null, banner(home.get(), R.id.adView));
        WebView web = home.get().findViewById(R.id.browser);
        // The xabout link is handled in-app (returns true) and starts viewer, which is then
        // checked for a banner as well.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(web, "http://xabout"));
        Intent next = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(viewer.class.getName(), next.getComponent().getClassName());
        assertEquals(null, banner(Robolectric.buildActivity(viewer.class, next).setup().get(), R.id.adView));
    }

    /**
     * Taps the layer-bar chip whose label equals title, then waits 300 ms for the layer switch and
     * any ad request.
     */
    private static void chip(Activity map, String title) {
        clickParentOf(map.findViewById(R.id.layerBar), title);
        AppRun.settle(300);
    }

    /**
     * The click goes to the TextView's parent, so the chip container's listener fires. The search
     * is depth-first; a match whose parent has no click listener yields false and the search goes
     * on.
     */
    private static boolean clickParentOf(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return ((View) v.getParent()).performClick();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (clickParentOf(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }

    @Test
    public void reportMapBanner_onlyOnLockedLayers_noneForPro() {
        ActivityController<ReportMapActivity> map = Robolectric.buildActivity(ReportMapActivity.class,
                new Intent(app, ReportMapActivity.class)).setup();
        AppRun.settle();
        AdView ad = banner(map.get(), R.id.mapAdContainer);
        // This is the baseline count; switching to the 閃電 layer must raise it, because that layer
        // shows the banner.
        int requests = ad.getLoadRequestsForTest();
        chip(map.get(), "閃電");
        assertTrue(ad.getLoadRequestsForTest() > requests);

        // On the 報天氣 layer a pause/resume must not issue new requests; the count is captured after
        // the switch, so only the resume is measured.
        chip(map.get(), "報天氣");
        requests = ad.getLoadRequestsForTest();
        map.pause().resume();
        AppRun.settle(300);
        assertEquals(requests, ad.getLoadRequestsForTest());

        // Once pro, even the 閃電 layer plus a resume adds no requests to the earlier count.
        pro();
        chip(map.get(), "閃電");
        map.pause().resume();
        AppRun.settle(300);
        assertEquals(requests, ad.getLoadRequestsForTest());
        banner(map.get(), R.id.mapAdContainer);
        map.pause().stop().destroy();
    }

    /**
     * Opens LiveDetailActivity for a cms item and returns only the unit ids requested during this
     * open. It does this by slicing the recorded list from its size beforehand.
     */
    private static List<String> liveDetailInterstitials(Application app) {
        int before = InterstitialAd.getRequestedAdUnitsForTest().size();
        Robolectric.buildActivity(LiveDetailActivity.class, new Intent(app, LiveDetailActivity.class)
                .putExtra("kind", "cms").putExtra("props", "{\"id\":\"c1\",\"msg\":\"test\"}")).setup();
        AppRun.settle(300);
        List<String> all = InterstitialAd.getRequestedAdUnitsForTest();
        return all.subList(before, all.size());
    }

    @Test
    public void liveDetailInterstitial_requestedWhileUnpaid_noneForPro() {
        // Unpaid, one open yields exactly one request, for the live interstitial unit.
        assertEquals(List.of(app.getString(R.string.admob_interstitial_live_ad_unit_id)), liveDetailInterstitials(app));
        pro();
        assertEquals(List.of(), liveDetailInterstitials(app));
    }

    /** After an interstitial has shown, the next is asked for only once getUpdateAdDuration() (300 s) has passed. */
    @Test
    public void interstitialInterval_holdsTheNextOneBack() {
        // Recording a shown interstitial right now blocks the next request. Backdating the stored
        // request time by exactly 300 000 ms (300 s) makes the interval count as passed, so one
        // request follows.
        Activity any = Robolectric.buildActivity(Activity.class).setup().get();
        InterstitialAdHelper.recordInterstitialShown(any);
        assertEquals(List.of(), liveDetailInterstitials(app));
        any.getSharedPreferences("pref_get_weather_main_", Context.MODE_PRIVATE).edit()
                .putLong("last_request_interstitial_ad", System.currentTimeMillis() - 300_000L).apply();
        assertEquals(1, liveDetailInterstitials(app).size());
    }
}
