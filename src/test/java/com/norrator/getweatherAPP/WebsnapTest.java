package com.norrator.getweatherAPP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebsnapTest {
    private Application app;

    @Before
    public void returningUser() {
        app = AppRun.app();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("firstLunch", false).apply();
    }

    private websnap launch() {
        Robolectric.buildActivity(SplashActivity.class, AppRun.launcherIntent(app)).setup();
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(websnap.class.getName(), home.getComponent().getClassName());
        websnap activity = Robolectric.buildActivity(websnap.class, home).setup().get();
        AppRun.settle();
        return activity;
    }

    private String scripts(websnap activity) {
        return AppRun.web((WebView) activity.findViewById(R.id.browser)).allScripts();
    }

    @Test
    public void deviceInDaan_showsTheStandInPageForDaan() {
        AppRun.placeDevice(25.0262, 121.5436);
        String scripts = scripts(launch());
        assertTrue(scripts, scripts.contains("writeweather('<div class=\"weather\"><span class=\"place\">臺北市 大安區"));
        assertTrue(scripts, scripts.contains("http://xreportmap"));
    }
}
