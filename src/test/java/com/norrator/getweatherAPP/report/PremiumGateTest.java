package com.norrator.getweatherAPP.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.norrator.getweatherAPP.AppRun;
import com.norrator.getweatherAPP.R;
import com.revenuecat.purchases.Purchases;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

/** The map's premium gates: the radar convection toggle and the typhoon model rows, over PremiumGateSheet. */
@RunWith(RobolectricTestRunner.class)
public class PremiumGateTest {
    private Application app;
    private ActivityController<ReportMapActivity> map;

    @Before
    public void unpaid() {
        app = AppRun.app();
        AppRun.placeDevice(25.0262, 121.5436);
        Purchases.setActiveEntitlementForTest("pro", false);
        AppRun.settle(200);
    }

    @After
    public void closeMap() {
        Purchases.setActiveEntitlementForTest("pro", false);
        if (map != null) map.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(2));
    }

    /** The map on the radar layer, as the xradar link opens it. */
    private ReportMapActivity radarMap() {
        map = Robolectric.buildActivity(ReportMapActivity.class,
                new Intent(app, ReportMapActivity.class).putExtra("layer", "radar")).setup();
        AppRun.settle();
        return map.get();
    }

    private static String dialogText() {
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet != null && sheet.isShowing());
        return String.join("\n", AppRun.texts(sheet.getWindow().getDecorView()));
    }

    @Test
    public void convToggleWhileLocked_opensGate_timedUnlockTurnsConvOnUntilExpiry() {
        ReportMapActivity activity = radarMap();
        activity.findViewById(R.id.radarConvToggle).performClick();
        AppRun.settle(300);
        String sheet = dialogText();
        assertTrue(sheet, sheet.contains("對流胞標記") && sheet.contains("看廣告解鎖 1 小時"));

        long until = PremiumManager.INSTANCE.unlockForHours(PremiumFeature.RADAR_CONV, 1);
        AppRun.settle(300);
        String time = new SimpleDateFormat("HH:mm", Locale.TAIWAN).format(new Date(until));
        String dialog = dialogText();
        assertTrue(dialog, dialog.contains("對流胞標記已解鎖，可以觀看到 " + time));
        assertTrue(activity.getRadarLayer$getweatherapp().isConvOn());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(61));
        assertEquals("解鎖時間已結束，對流胞標記已關閉", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.getRadarLayer$getweatherapp().isConvOn());
    }

    private static void click(Dialog sheet, String label) {
        clickIn(sheet.getWindow().getDecorView(), label);
        AppRun.settle(300);
    }

    private static boolean clickIn(android.view.View v, String label) {
        if (v instanceof android.widget.TextView && label.contentEquals(((android.widget.TextView) v).getText())) return v.performClick();
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                if (clickIn(((android.view.ViewGroup) v).getChildAt(i), label)) return true;
            }
        }
        return false;
    }

    @Test
    public void gateProButton_opensPaywall_andPro_setByTheTest_turnsConvOn() {
        ReportMapActivity activity = radarMap();
        activity.findViewById(R.id.radarConvToggle).performClick();
        AppRun.settle(300);
        click(ShadowDialog.getLatestDialog(), "升級 PRO 解鎖");
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProPaywallActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(activity.getRadarLayer$getweatherapp().isConvOn());

        Purchases.setActiveEntitlementForTest("pro", true);
        AppRun.settle(300);
        assertTrue(activity.getRadarLayer$getweatherapp().isConvOn());
    }

    @Test
    public void gateAdButton_noAdServed_grantsNothing() {
        ReportMapActivity activity = radarMap();
        activity.findViewById(R.id.radarConvToggle).performClick();
        AppRun.settle(300);
        Dialog sheet = ShadowDialog.getLatestDialog();
        click(sheet, "看廣告解鎖 1 小時");
        assertEquals("目前沒有可觀看的廣告，請稍後再試", ShadowToast.getTextOfLatestToast());
        assertFalse(PremiumManager.INSTANCE.isUnlocked(PremiumFeature.RADAR_CONV));
        assertFalse(activity.getRadarLayer$getweatherapp().isConvOn());
        sheet.dismiss();
    }

    /** onDestroy unregisters the very callbacks onCreate registered, so an unlock ending later no longer reaches the closed map. */
    @Test
    public void closedMap_isNoLongerCalledAtExpiry() {
        ReportMapActivity activity = radarMap();
        PremiumManager.INSTANCE.unlockForHours(PremiumFeature.RADAR_CONV, 1);
        activity.findViewById(R.id.radarConvToggle).performClick();
        AppRun.settle(300);
        assertTrue(activity.getRadarLayer$getweatherapp().isConvOn());

        map.pause().stop().destroy();
        map = null;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(61));
        assertFalse(PremiumManager.INSTANCE.isUnlocked(PremiumFeature.RADAR_CONV));
        assertFalse("解鎖時間已結束，對流胞標記已關閉".equals(ShadowToast.getTextOfLatestToast()));
    }
}
