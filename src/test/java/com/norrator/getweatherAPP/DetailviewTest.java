package com.norrator.getweatherAPP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;


import com.norrator.base.TaiwanRegionData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import kankan.wheel.widget.WheelView;
import ui.dialog.InfoDialogFragment;

/** 待會下雨嗎: reached from the home page's rain link, with the device in Taipei's Zhongzheng district. */
@RunWith(RobolectricTestRunner.class)
public class DetailviewTest {
    private Application app;
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void deviceInZhongzheng() {
        app = AppRun.returningUser();
        AppRun.placeDevice(25.034069, 121.510065);
    }

    @After
    public void closeScreens() {
        for (ActivityController<?> controller : started) controller.pause().stop().destroy();
    }

    /**
     * Calling shouldOverrideUrlLoading directly does what a tap on the page's rain link does. The
     * second settle lets the screen's fetches answer before page() is read.
     */
    private detailview openFromHome() {
        ActivityController<websnap> home = Robolectric.buildActivity(websnap.class).setup();
        started.add(home);
        AppRun.settle();
        WebView page = home.get().findViewById(R.id.browser);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://xrainhour");
        Intent rain = shadowOf(app).getNextStartedActivity();
        ActivityController<detailview> controller = Robolectric.buildActivity(detailview.class, rain).setup();
        started.add(controller);
        AppRun.settle();
        return controller.get();
    }

    /**
     * Reads the data of the last loadDataWithBaseURL, so it throws NullPointerException if the
     * screen never loaded HTML that way.
     */
    private static String page(detailview activity) {
        return AppRun.web((WebView) activity.findViewById(R.id.browser)).getLastLoadDataWithBaseURL().data;
    }

    private static AlertDialog terms(detailview activity) {
        // The terms dialog is found through its fragment tag "dialog_getWeather".
        return (AlertDialog) ((InfoDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog_getWeather")).getDialog();
    }

    @Test
    public void rainForTheLocatedDistrict_showsTheServersTwoHours() {
        detailview activity = openFromHome();
        String page = page(activity);
        // County and district are joined with &nbsp;, so a plain space would not match.
        assertTrue(page, page.contains("臺北市&nbsp;中正區"));
        assertTrue(page.contains("25 分鐘後開始下雨，持續約 60 分鐘"));
        assertTrue(page.contains("const rainData=[0.0,"));
        // the radar slide show holds the newest frame and every other older one
        assertEquals(12, page.split("autoSlideShow1.AddImage\\(").length - 1);
    }

    @Test
    public void inALocaleWithADecimalComma_theRainIsStillForTheDevicesPlace() {
        Locale before = Locale.getDefault();
        // A second fix moves the device to a new point after @Before, and the locale is switched
        // only afterwards. The default locale is shared by the whole JVM, so the finally block
        // restores it for later tests.
        AppRun.placeDevice(25.0262, 121.5436);
        Locale.setDefault(Locale.GERMANY);
        try {
            assertTrue(page(openFromHome()).contains("未來兩小時不會下雨"));
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void districtMenu_refetchesForTheChosenDistrict() {
        detailview activity = openFromHome();
        // The district menu starts CitiesSELActivity; its result is handed back by hand, as the
        // system would do. settle then waits for the new fetch before the page is read.
        shadowOf(activity).clickMenuItem(R.id.menu_district);
        Intent pick = shadowOf(app).getNextStartedActivity();
        ActivityController<CitiesSELActivity> picker = Robolectric.buildActivity(CitiesSELActivity.class, pick).setup();
        started.add(picker);
        int taichung = Arrays.asList(TaiwanRegionData.counties).indexOf("臺中市");
        ((WheelView) picker.get().findViewById(R.id.country)).setCurrentItem(taichung);
        ((WheelView) picker.get().findViewById(R.id.city)).setCurrentItem(Arrays.asList(TaiwanRegionData.districts[taichung]).indexOf("西屯區"));
        picker.get().findViewById(R.id.ok).performClick();
        shadowOf(activity).receiveResult(pick, shadowOf(picker.get()).getResultCode(), shadowOf(picker.get()).getResultIntent());
        AppRun.settle();
        String page = page(activity);
        assertTrue(page, page.contains("臺中市&nbsp;西屯區"));
        assertTrue(page.contains("60 分鐘後開始下雨"));
    }

    @Test
    public void firstRunTerms_agreeIsRemembered_disagreeCloses() {
        detailview first = openFromHome();
        terms(first).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle();
        // Mode 0 is MODE_PRIVATE. Agreeing stores false under rainkey_first.
        assertTrue(!app.getSharedPreferences("rainfirst_prefs", 0).getBoolean("rainkey_first", true));
        // The flag is set back to true so the second opening shows the terms again and the
        // disagree path can be tested.
        app.getSharedPreferences("rainfirst_prefs", 0).edit().putBoolean("rainkey_first", true).apply();
        detailview second = openFromHome();
        terms(second).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppRun.settle();
        assertTrue(second.isFinishing());
    }

    @Test
    public void withoutAPlace_theNoLocationDialogOffersTheSettings() {
        // Launched directly, with no extras and not from home. The screen then shows the
        // no-location dialog, even though @Before placed the device.
        Intent rain = new Intent(app, detailview.class);
        ActivityController<detailview> controller = Robolectric.buildActivity(detailview.class, rain).setup();
        started.add(controller);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
        assertEquals("未取得定位", String.valueOf(shadowOf(dialog).getTitle()));
        // The positive button sends the user to this app's details page in system settings.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
    }
}
