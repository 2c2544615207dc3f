/*
 * Checks the default-place picker the way a user reaches it: open websnap, tap its menu item, run
 * CitiesActivity with the intent the home screen started, then hand the picker's result back to
 * that same home screen. Each test asserts on saved state through StateManager and on the scripts
 * the home WebView received. picker() and returnHome must be used together, because returnHome
 * relies on the home and pickerIntent fields that picker() set. Every controller built is tracked
 * in started so @After can take it through pause, stop and destroy.
 */
package com.norrator.getweatherAPP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.CheckBox;


import com.norrator.base.StateManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.WheelView;
import location.LocationSnapshot;

/** The default-place picker as websnap's menu opens it, and websnap's answer to its result. */
@RunWith(RobolectricTestRunner.class)
public class CitiesActivityTest {
    private Application app;
    private final List<ActivityController<?>> started = new ArrayList<>();
    private ActivityController<websnap> home;
    private Intent pickerIntent;

    @Before
    public void openPickerFromTheHomeMenu() {
        // Only prepares a returning user; each test opens its own picker through picker().
        app = AppRun.returningUser();
    }

    @After
    public void closeScreens() {
        for (ActivityController<?> controller : started) controller.pause().stop().destroy();
    }

    private CitiesActivity picker() {
        // A new home screen is built on each call, and home is overwritten, so a second call
        // returns results to the newer home.
        home = Robolectric.buildActivity(websnap.class).setup();
        started.add(home);
        AppRun.settle();
        shadowOf(home.get()).clickMenuItem(R.id.menu_default_location_settings);
        pickerIntent = shadowOf(app).getNextStartedActivity();
        ActivityController<CitiesActivity> picker = Robolectric.buildActivity(CitiesActivity.class, pickerIntent).setup();
        started.add(picker);
        return picker.get();
    }

    /** Hands the picker's result back to the home screen, as the system does when it closes. */
    private void returnHome(CitiesActivity picker) {
        shadowOf(home.get()).receiveResult(pickerIntent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        AppRun.settle();
    }

    /**
     * Each item view is built from the adapter and its visible texts are searched. This matches
     * labels as shown, and a missing name fails with the name in the message.
     */
    private static int indexOf(WheelView wheel, String name) {
        for (int i = 0; i < wheel.getViewAdapter().getItemsCount(); i++) {
            if (AppRun.texts(wheel.getViewAdapter().getItem(i, null, wheel)).contains(name)) return i;
        }
        throw new AssertionError(name + " not on the wheel");
    }

    /**
     * The county is set first, because changing the county wheel refills the district wheel; only
     * then can the district be looked up.
     */
    private static void choose(CitiesActivity picker, String county, String district) {
        WheelView country = picker.findViewById(R.id.country), city = picker.findViewById(R.id.city);
        country.setCurrentItem(indexOf(country, county));
        city.setCurrentItem(indexOf(city, district));
    }

    @Test
    public void ok_savesTheChoice_andTheHomePageReloadsForIt() {
        CitiesActivity picker = picker();
        choose(picker, "高雄市", "苓雅區");
        picker.findViewById(R.id.ok).performClick();
        LocationSnapshot saved = StateManager.getDefaultLocation(app);
        assertEquals("高雄市", saved.getCounty());
        assertEquals("苓雅區", saved.getDistrict());
        returnHome(picker);
        // The message is the last script run, so a failure shows what the page actually received.
        assertTrue(AppRun.web(home.get().findViewById(R.id.browser)).getLastEvaluatedJavascript(), AppRun.web(home.get()
                .findViewById(R.id.browser)).allScripts().contains("<span class=\"place\">高雄市 苓雅區"));
    }

    @Test
    public void preview_returnsTheChoiceWithoutSavingIt() {
        CitiesActivity picker = picker();
        choose(picker, "臺中市", "西屯區");
        picker.findViewById(R.id.preview).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("西屯區", shadowOf(picker).getResultIntent().getStringExtra("setdefaultcity"));
        // Still auto-locating means preview stored nothing, even though it returned RESULT_OK with
        // the district.
        assertTrue(StateManager.isAutoLocate(app));
        returnHome(picker);
        assertTrue(AppRun.web(home.get().findViewById(R.id.browser)).allScripts().contains("<span class=\"place\">臺中市 西屯區"));
    }

    @Test
    public void cancel_changesNothing() {
        CitiesActivity picker = picker();
        // never chosen before: both wheels start on 自動定位
        assertEquals(0, indexOf((WheelView) picker.findViewById(R.id.city), "自動定位"));
        choose(picker, "高雄市", "苓雅區");
        picker.findViewById(R.id.cancel).performClick();
        assertTrue(picker.isFinishing());
        // Cancel finishes with no result intent and leaves auto-locate on.
        assertNull(shadowOf(picker).getResultIntent());
        assertTrue(StateManager.isAutoLocate(app));
    }

    @Test
    public void savedChoiceAndNotice_areRestoredWhenThePickerOpensAgain() {
        CitiesActivity first = picker();
        choose(first, "花蓮縣", "花蓮市");
        ((CheckBox) first.findViewById(R.id.changeNotice)).setChecked(true);
        first.findViewById(R.id.ok).performClick();
        // A fresh home and picker are built, so the restored wheels and checkbox can only come
        // from saved state.
        CitiesActivity again = picker();
        WheelView country = again.findViewById(R.id.country), city = again.findViewById(R.id.city);
        assertEquals(indexOf(country, "花蓮縣"), country.getCurrentItem());
        assertEquals(indexOf(city, "花蓮市"), city.getCurrentItem());
        assertTrue(((CheckBox) again.findViewById(R.id.changeNotice)).isChecked());
    }

    @Test
    public void choosingAutoLocate_locatesTheDeviceAgain() {
        // The preferences written here survive placeDevice, because app() resets only statics and
        // the geocoder.
        StateManager.saveDefaultSelection(app, "高雄市", "苓雅區", false, 16, 4);
        AppRun.placeDevice(25.0262, 121.5436);
        CitiesActivity picker = picker();
        choose(picker, "自動定位", "自動定位");
        picker.findViewById(R.id.ok).performClick();
        assertTrue(StateManager.isAutoLocate(app));
        returnHome(picker);
        String scripts = AppRun.web(home.get().findViewById(R.id.browser)).allScripts();
        // The home page names the district the device's coordinates resolve to, not the "自動定位"
        // label shown on the wheel.
        assertTrue(scripts.contains("<span class=\"place\">臺北市 大安區"));
        assertFalse(scripts.contains("自動定位</span>"));
    }
}
