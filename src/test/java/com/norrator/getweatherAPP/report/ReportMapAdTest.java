/*
 * Checks when the report map's banner AdView is asked to load. A locked layer should trigger a
 * request, the report layer should not, and nothing should load once the pro entitlement is
 * active. Setup opens the app as a returning user and resets ReportsHost. Teardown clears the pro
 * entitlement so it does not leak into other tests. Each check compares the banner's load-request
 * count before and after a layer pill is tapped.
 */
package com.norrator.getweatherAPP.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.norrator.getweatherAPP.AppRun;
import com.norrator.getweatherAPP.R;
import com.revenuecat.purchases.Purchases;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ReportsHost;

/** The report banner: asked for on the layers the map locks, never on the report layer, never for PRO. */
@RunWith(RobolectricTestRunner.class)
public class ReportMapAdTest {
    private Application app;

    @Before
    public void returningUser() {
        app = MapRun.returningUserInTaipei();
        ReportsHost.reset();
    }

    @After
    public void noPro() {
        Purchases.setActiveEntitlementForTest("pro", false);
    }

    /**
     * Takes the banner as the first child of the ad container; the cast fails if something else
     * comes first.
     */
    private static AdView banner(ReportMapActivity map) {
        return (AdView) ((ViewGroup) map.findViewById(R.id.mapAdContainer)).getChildAt(0);
    }

    /** Taps a layer pill and reads whether a banner was asked for. */
    private static boolean asksForABanner(ReportMapActivity map, String layer) {
        // Counts load requests rather than visibility, because a request is made even when no ad
        // comes back.
        int before = banner(map).getLoadRequestsForTest();
        ViewGroup bar = map.findViewById(R.id.layerBar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            TextView title = bar.getChildAt(i).findViewWithTag("title");
            // Matches pills by their title text; if no title matches, nothing is clicked and the
            // count cannot rise.
            if (layer.equals(title.getText().toString())) bar.getChildAt(i).performClick();
        }
        // Lets the click's posted work run before the count is read again.
        AppRun.settle();
        return banner(map).getLoadRequestsForTest() > before;
    }

    @Test
    public void lockedLayer_asksForTheReportBanner_theReportLayerDoesNot() {
        ReportMapActivity map = MapRun.openFromHome(app);
        // The banner must be set up with the report ad unit from resources.
        assertEquals(app.getString(R.string.admob_banner_report_ad_unit_id), banner(map).getAdUnitId());
        assertTrue(asksForABanner(map, "閃電"));
        assertEquals(View.GONE, map.findViewById(R.id.mapAdContainer).getVisibility());   // the stand-in serves no ad
        assertFalse(asksForABanner(map, "報天氣"));
    }

    @Test
    public void pro_getsNoBanner() {
        AppRun.settle();   // the billing client's first answers (unpaid) arrive before the purchase
        // The entitlement turns on before the map opens, so the screen sees a pro user from the
        // start.
        Purchases.setActiveEntitlementForTest("pro", true);
        ReportMapActivity map = MapRun.openFromHome(app);
        assertFalse(asksForABanner(map, "閃電"));
    }
}
