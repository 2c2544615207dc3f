package com.norrator.getweatherAPP.report;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;


import com.norrator.getweatherAPP.AppRun;
import com.norrator.getweatherAPP.R;

import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.MapView;
import org.maplibre.geojson.Feature;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import standin.LiveHost;

/** The live-traffic tests' shared steps: reaching the map as the app does, the map, taps, streamed frames. */
final class LiveRun {
    /** The stand-in's cameras near 國道1號 and its service area (stubs/server/data/live.json). */
    static final String CAM_S = "國道1號 南向 36.0K 五股", CAM_N = "國道1號 北向 38.5K 泰山";
    static final LatLng CAM_S_AT = new LatLng(25.0620, 121.4450), CAM_N_AT = new LatLng(25.0530, 121.4340);
    static final LatLng SA_AT = new LatLng(25.0580, 121.4150);

    /** The map screen last opened, to take it through the lifecycle (another screen on top, back). */
    static ActivityController<ReportMapActivity> mapScreen;

    private LiveRun() {
    }

    /** Another screen covered the map and is gone again: the map pauses, stops, restarts and resumes. */
    static void backToMap() {
        mapScreen.pause().stop();
        mapScreen.restart().resume();
        AppRun.settle();
    }

    /** A returning user standing by the freeway in Wugu. */
    static Application returningUser() {
        Application app = AppRun.returningUser();
        LiveHost.resetSpeeds();
        LiveHost.setAvailable(true);
        AppRun.placeDevice(25.0620, 121.4450);
        return app;
    }

    /** Splash → the forecast page → its report-map link (http://xreportmap) → the map's layer bar → 交通實況. */
    static ReportMapActivity openLiveLayerFromHome(Application app) {
        // the home page's 報天氣 map link (WebsnapTest reads it on the page)
        assertTrue(MapRun.tapLink(MapRun.home(app), "http://xreportmap"));
        mapScreen = MapRun.follow(app, ReportMapActivity.class);
        ReportMapActivity map = mapScreen.get();
        MapRun.pickLayer(map, "交通實況");
        return map;
    }

    /** The map opened by an app link, as Android opens it (the link is declared for ReportMapActivity). */
    static ReportMapActivity openLink(Application app, String url) {
        return openLink(app, url, false);
    }

    /**
     * camerasAfterStart: the cameras answer is held until the map's start code (style loaded, first camera move) has
     * run, as a device's network always answers after it.
     */
    static ReportMapActivity openLink(Application app, String url, boolean camerasAfterStart) {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(app.getPackageName());
        link.setClass(app, ReportMapActivity.class);
        if (camerasAfterStart) LiveHost.holdCameras();
        try {
            mapScreen = Robolectric.buildActivity(ReportMapActivity.class, link).setup();
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            LiveHost.releaseCameras();
        }
        ReportMapActivity map = mapScreen.get();
        AppRun.settle();
        return map;
    }

    static MapLibreMap map(Activity activity) {
        MapLibreMap[] out = new MapLibreMap[1];
        ((MapView) activity.findViewById(R.id.mapView)).getMapAsync(m -> out[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(out[0]);
        return out[0];
    }

    /** A finger tap on the map at a place. */
    static void tap(Activity activity, LatLng at) {
        PointF p = map(activity).getProjection().toScreenLocation(at);
        ((MapView) activity.findViewById(R.id.mapView)).simulateClick(p);
        AppRun.settle();
    }

    /** What a layer draws on the whole screen. */
    static List<Feature> rendered(Activity activity, String layerId) {
        return map(activity).queryRenderedFeatures(new RectF(-5000, -5000, 5000, 5000), layerId);
    }

    static List<String> names(List<Feature> features) {
        List<String> out = new ArrayList<>();
        for (Feature f : features) out.add(f.getStringProperty("name"));
        Collections.sort(out);
        return out;
    }

    /** Runs the app's clock and the real one for ms, counting the distinct pictures the image view shows. */
    static int framesShown(ImageView view, long ms) {
        Set<Bitmap> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (view.getDrawable() instanceof BitmapDrawable) seen.add(((BitmapDrawable) view.getDrawable()).getBitmap());
        }
        return seen.size();
    }

    /** ms of app time go by (delayed posts run), then the network answers what they asked. */
    static void pass(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        AppRun.settle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Clicks the clickable view under root that shows this text (itself or a parent). */
    static void clickText(View root, String text) {
        View hit = find(root, text);
        assertNotNull("no view shows " + text + " in " + AppRun.texts(root), hit);
        while (!hit.isClickable() && hit.getParent() instanceof View) hit = (View) hit.getParent();
        hit.performClick();
    }

    static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View hit = find(((ViewGroup) v).getChildAt(i), text);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    /** The first view of a type under root. */
    static <T extends View> T firstOf(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T hit = firstOf(((ViewGroup) root).getChildAt(i), type);
                if (hit != null) return hit;
            }
        }
        return null;
    }
}
