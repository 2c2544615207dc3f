/*
 * Robolectric tests for the map's two premium gates, the radar convection toggle and the typhoon
 * model rows. Setup places the device at a fixed point and sets the "pro" entitlement false.
 * Teardown clears it again, destroys any map still held in the map field and advances the main
 * looper two hours. The tests open the map with a "layer" extra, tap the gated control and read
 * the latest dialog's text. They then grant access through PremiumManager.unlockForHours or the
 * entitlement, and advance the looper past the hour to see the feature switched off again.
 */
package com.norrator.getweatherAPP.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.norrator.getweatherAPP.AppRun;
import com.norrator.getweatherAPP.R;
import com.revenuecat.purchases.Purchases;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.MapView;
import org.maplibre.android.style.layers.Layer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

import standin.TyphoonHost;

/** The map's premium gates: the radar convection toggle and the typhoon model rows, over PremiumGateSheet. */
@RunWith(RobolectricTestRunner.class)
public class PremiumGateTest {
    private Application app;
    /**
     * Held so that teardown can close whatever map a test built. A test that destroys the map
     * itself sets this to null so it is not closed twice.
     */
    private ActivityController<ReportMapActivity> map;

    @Before
    public void unpaid() {
        app = AppRun.app();
        AppRun.placeDevice(25.0262, 121.5436);
        // The entitlement is set false before settling, so every test starts with both features
        // locked.
        Purchases.setActiveEntitlementForTest("pro", false);
        AppRun.settle(200);
    }

    @After
    public void closeMap() {
        Purchases.setActiveEntitlementForTest("pro", false);
        if (map != null) map.pause().stop().destroy();
        // Two hours is longer than any unlock these tests grant, so each expiry timer fires here
        // and the next test starts locked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(2));
    }

    /** The map on the radar layer, as the xradar link opens it, and a tap on its convection toggle. */
    private ReportMapActivity convToggleTapped() {
        // setup() runs create, start and resume. The "radar" extra opens the map on the radar
        // layer.
        map = Robolectric.buildActivity(ReportMapActivity.class,
                new Intent(app, ReportMapActivity.class).putExtra("layer", "radar")).setup();
        AppRun.settle();
        map.get().findViewById(R.id.radarConvToggle).performClick();
        AppRun.settle(300);
        return map.get();
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails unless a dialog exists and is showing. It then joins every text under the dialog's
        // decor view with newlines, so one contains check can span several views.
        assertTrue(dialog != null && dialog.isShowing());
        return String.join("\n", AppRun.texts(dialog.getWindow().getDecorView()));
    }

    private static void click(Dialog dialog, String label) {
        // Finds the view by its label through MapRun.find, clicks it, and settles for 300 ms so
        // the dialog's reaction has run.
        MapRun.find(dialog.getWindow().getDecorView(), label).performClick();
        AppRun.settle(300);
    }

    private static boolean convOn(ReportMapActivity activity) {
        return activity.getRadarLayer$getweatherapp().isConvOn();
    }

    private static boolean jmaTrackShown(MapLibreMap m) {
        Layer layer = m.getStyle().getLayer("ty-model-jma-line");
        // A layer that is missing counts as hidden. A present layer counts as shown unless its
        // visibility is "none".
        return layer != null && !"none".equals(layer.getVisibility().getValue());
    }

    @Test
    public void convToggleWhileLocked_opensGate_timedUnlockTurnsConvOnUntilExpiry() {
        ReportMapActivity activity = convToggleTapped();
        String sheet = dialogText();
        assertTrue(sheet, sheet.contains("對流胞標記") && sheet.contains("看廣告解鎖 1 小時"));

        // until is the expiry time in milliseconds. It is formatted as HH:mm so it matches the
        // time the dialog states.
        long until = PremiumManager.INSTANCE.unlockForHours(PremiumFeature.RADAR_CONV, 1);
        AppRun.settle(300);
        String time = new SimpleDateFormat("HH:mm", Locale.TAIWAN).format(new Date(until));
        String dialog = dialogText();
        assertTrue(dialog, dialog.contains("對流胞標記已解鎖，可以觀看到 " + time));
        assertTrue(convOn(activity));

        // Sixty-one minutes is one minute past the one-hour unlock, so its expiry has fired.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(61));
        assertEquals("解鎖時間已結束，對流胞標記已關閉", ShadowToast.getTextOfLatestToast());
        assertFalse(convOn(activity));
    }

    @Test
    public void gateProButton_opensPaywall_andPro_setByTheTest_turnsConvOn() {
        ReportMapActivity activity = convToggleTapped();
        click(ShadowDialog.getLatestDialog(), "升級 PRO 解鎖");
        // The PRO button only starts the paywall. Convection stays off until the entitlement
        // flips, and then it turns on without another tap.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProPaywallActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(convOn(activity));

        Purchases.setActiveEntitlementForTest("pro", true);
        AppRun.settle(300);
        assertTrue(convOn(activity));
    }

    @Test
    public void gateAdButton_noAdServed_grantsNothing() {
        ReportMapActivity activity = convToggleTapped();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // No ad is served, so only the toast appears and nothing is unlocked. The sheet is
        // dismissed so it does not stay open.
        click(sheet, "看廣告解鎖 1 小時");
        assertEquals("目前沒有可觀看的廣告，請稍後再試", ShadowToast.getTextOfLatestToast());
        assertFalse(PremiumManager.INSTANCE.isUnlocked(PremiumFeature.RADAR_CONV));
        assertFalse(convOn(activity));
        sheet.dismiss();
    }

    /** onDestroy unregisters the very callbacks onCreate registered, so an unlock ending later no longer reaches the closed map. */
    @Test
    public void closedMap_isNoLongerCalledAtExpiry() {
        // The unlock is granted before the map opens, so the toggle tap turns convection on
        // directly and no gate is shown.
        PremiumManager.INSTANCE.unlockForHours(PremiumFeature.RADAR_CONV, 1);
        ReportMapActivity activity = convToggleTapped();
        assertTrue(convOn(activity));

        // The map is destroyed and the field nulled before the clock runs, so teardown skips it.
        map.pause().stop().destroy();
        map = null;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(61));
        assertFalse(PremiumManager.INSTANCE.isUnlocked(PremiumFeature.RADAR_CONV));
        // The unlock has ended, yet the map's expiry toast never appears, because the destroyed
        // map's callback is no longer registered.
        assertFalse("解鎖時間已結束，對流胞標記已關閉".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void typhoonModelRowWhileLocked_timedUnlockDrawsTheModelUntilExpiry() {
        // Clears TyphoonHost and stores the current time under TyphoonPathHint_last in map_prefs
        // before the typhoon map opens.
        TyphoonHost.reset();
        app.getSharedPreferences("map_prefs", Context.MODE_PRIVATE).edit()
                .putLong("TyphoonPathHint_last", System.currentTimeMillis()).apply();
        map = Robolectric.buildActivity(ReportMapActivity.class,
                new Intent(app, ReportMapActivity.class).putExtra("layer", "typhoon")).setup();
        AppRun.settle();
        // A one-element array receives the map from the async callback, because a lambda can only
        // capture effectively final locals.
        MapLibreMap[] m = new MapLibreMap[1];
        ((MapView) map.get().findViewById(R.id.mapView)).getMapAsync(it -> m[0] = it);
        map.get().findViewById(R.id.tyLegend).performClick();
        AppRun.settle(300);
        ((View) MapRun.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "日本氣象廳").getParent().getParent()).performClick();
        AppRun.settle(300);
        assertTrue(dialogText().contains("多模式颱風路徑"));
        // While locked, the JMA model track is not drawn.
        assertFalse(jmaTrackShown(m[0]));

        long until = PremiumManager.INSTANCE.unlockForHours(PremiumFeature.TYPHOON_MODELS, 1);
        AppRun.settle(300);
        String time = new SimpleDateFormat("HH:mm", Locale.TAIWAN).format(new Date(until));
        assertTrue(dialogText().contains("多模式颱風路徑已解鎖，可以觀看到 " + time));
        assertTrue(jmaTrackShown(m[0]));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(61));
        // On expiry the toast announces the return to the default path, and the JMA track is
        // hidden again.
        assertEquals("解鎖時間已結束，路徑已恢復為氣象署預設", ShadowToast.getTextOfLatestToast());
        assertFalse(jmaTrackShown(m[0]));
    }
}
