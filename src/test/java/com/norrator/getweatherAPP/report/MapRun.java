package com.norrator.getweatherAPP.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;


import com.norrator.getweatherAPP.AppRun;
import com.norrator.getweatherAPP.R;
import com.norrator.getweatherAPP.SplashActivity;
import com.norrator.getweatherAPP.websnap;

import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.MapView;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** What the report map tests share: the app started as a returning user, its home page, the map it opens. */
final class MapRun {
    private MapRun() {
    }

    /** A returning user (terms answered) standing in Da'an, Taipei. */
    static Application returningUserInTaipei() {
        Application app = AppRun.returningUser();
        AppRun.placeDevice(25.0262, 121.5436);
        return app;
    }

    /** The app started from the launcher: splash, then the home page. */
    static websnap home(Application app) {
        Robolectric.buildActivity(SplashActivity.class, AppRun.launcherIntent(app)).setup();
        Intent home = shadowOf(app).getNextStartedActivity();
        websnap activity = Robolectric.buildActivity(websnap.class, home).setup().get();
        AppRun.settle();
        return activity;
    }

    /** A link in the home page tapped, as the WebView hands it to the page's client. */
    static boolean tapLink(websnap home, String url) {
        WebView web = home.findViewById(R.id.browser);
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    /** The activity the app started last, made to run until it settles. */
    static <T extends android.app.Activity> ActivityController<T> follow(Application app, Class<T> type) {
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull("nothing started", next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, next).setup();
        AppRun.settle();
        return controller;
    }

    /** The home page's 報天氣 button. */
    static ReportMapActivity openFromHome(Application app) {
        tapLink(home(app), "http://xreportmap");
        return follow(app, ReportMapActivity.class).get();
    }

    static MapLibreMap map(ReportMapActivity activity) {
        MapLibreMap[] map = new MapLibreMap[1];
        ((MapView) activity.findViewById(R.id.mapView)).getMapAsync(m -> map[0] = m);
        AppRun.settle(200);
        return map[0];
    }

    /** The post ids the posts source holds. */
    static List<Long> pins(ReportMapActivity activity) {
        return new ArrayList<>(ReportScreens.pins(activity).keySet());
    }

    /** A finger on the map at this place. */
    static boolean tap(ReportMapActivity activity, double lat, double lng) {
        PointF point = map(activity).getProjection().toScreenLocation(new LatLng(lat, lng));
        boolean handled = ((MapView) activity.findViewById(R.id.mapView)).simulateClick(point);
        AppRun.settle();
        return handled;
    }

    /** The page's Bridge object, as the home page's scripts call it. */
    static websnap.RadarBridge bridge(websnap home) {
        return (websnap.RadarBridge) shadowOf((WebView) home.findViewById(R.id.browser)).getJavascriptInterface("Bridge");
    }

    /** The title the layer bar shows: only the active layer's pill shows its name. */
    static String activeLayer(ReportMapActivity activity) {
        return String.join(",", AppRun.texts(activity.findViewById(R.id.layerBar)));
    }

    /** The first view under v that shows this text, or null. */
    static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View hit = find(((ViewGroup) v).getChildAt(i), text);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    /** The layer bar's pill with this title, tapped. */
    static void pickLayer(ReportMapActivity activity, String title) {
        android.view.ViewGroup bar = activity.findViewById(R.id.layerBar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            android.view.ViewGroup pill = (android.view.ViewGroup) bar.getChildAt(i);
            android.widget.TextView name = pill.findViewWithTag("title");
            if (title.equals(name.getText().toString())) {
                pill.performClick();
                AppRun.settle();
                return;
            }
        }
        throw new AssertionError("no layer pill " + title);
    }
}
