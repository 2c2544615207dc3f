/*
 * Gives the Robolectric tests one way to start from a known state and to inspect what a screen
 * shows. app() is the entry point: it restores the hostname verifier, calls StandInServer.start(),
 * clears the statics that BaseActivity and BaseLocationActivity keep, and resets PlacedGeocoder.
 * returningUser, allowLocation and placeDevice each call app() first, so each of them repeats that
 * reset and leaves preferences as they are. settle drains the main looper while work keeps
 * arriving. texts and show walk view trees and print them. web exposes a WebView's
 * ScriptRecordingWebView shadow so its scripts and loads can be read.
 */
package com.norrator.getweatherAPP;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.norrator.base.BaseActivity;
import com.norrator.base.BaseLocationActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.internal.tls.OkHostnameVerifier;

import standin.StandInServer;

/** What the tests and the start command share: the stand-in server, the device's place, waiting, reading a screen. */
public final class AppRun {
    /**
     * Only static helpers live here, so no instance is ever made.
     */
    private AppRun() {
    }

    /**
     * The order matters: the verifier must be in place before anything connects, and the statics
     * are cleared before a test builds any activity.
     */
    public static Application app() {
        // Android's default hostname verifier checks the certificate's names; the JVM's (which Robolectric leaves
        // in place) refuses every host, so the device's is put back.
        HttpsURLConnection.setDefaultHostnameVerifier(OkHostnameVerifier.INSTANCE);
        StandInServer.start();
        // each test is a new process for the app: what its screens keep in statics starts afresh
        setStatic(BaseLocationActivity.class, "lastLocation", null);
        // The boxed 0 and false are unwrapped by Field.set when the fields are primitives.
        setStatic(BaseActivity.class, "startCount", 0);
        setStatic(BaseActivity.class, "reviewCounted", false);
        PlacedGeocoder.reset();
        return RuntimeEnvironment.getApplication();
    }

    /** The app, for a user who answered the terms on an earlier start. */
    public static Application returningUser() {
        Application app = app();
        // apply() updates the in-memory preferences at once, so an activity built right after this
        // already reads false.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("firstLunch", false).apply();
        return app;
    }

    /**
     * Fields are looked up only on the given class, not its parents. A renamed or missing field
     * fails the test at once with IllegalStateException instead of leaving stale state behind.
     */
    private static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Grants or refuses the location permissions, as the package manager and the app's context report them. */
    public static void allowLocation(boolean allowed) {
        Application app = app();
        // Both fine and coarse are set together, so code that checks either one sees the same
        // answer.
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        if (allowed) shadowOf(app).grantPermissions(location);
        else shadowOf(app).denyPermissions(location);
    }

    /** Location on and allowed, the device standing at lat/lon. */
    public static void placeDevice(double lat, double lon) {
        Application app = app();
        // This calls app() again through allowLocation, on top of the call just above; both calls
        // only reset state and start the server.
        allowLocation(true);
        LocationManager lm = app.getSystemService(LocationManager.class);
        ShadowLocationManager slm = shadowOf(lm);
        slm.setLocationEnabled(true);
        // The same point is fed to both GPS and network providers, so the device reports it
        // whichever provider the app asks.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            slm.setProviderEnabled(provider, true);
            Location location = new Location(provider);
            location.setLatitude(lat);
            location.setLongitude(lon);
            // Stamped with 10 m accuracy and the current wall and elapsed-realtime clocks, so the
            // fix is brand new when placed.
            location.setAccuracy(10);
            location.setTime(System.currentTimeMillis());
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            slm.simulateLocation(location);
        }
    }

    /** Runs the main looper until nothing more arrives for a while (network answers come from other threads). */
    public static void settle() {
        settle(1500);
    }

    /**
     * Polls every 20 ms and each time the looper has work, runs it and restarts the quiet window.
     * Example with quietMs 1500: if a reply is posted at 1.0 s, the loop runs it and returns about
     * 2.5 s. A 20 s deadline bounds it even if work never stops, and an interrupt ends it early
     * with the flag set again.
     */
    public static void settle(long quietMs) {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long deadline = System.currentTimeMillis() + 20_000, quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < deadline && System.currentTimeMillis() - quietSince < quietMs) {
            if (!main.isIdle()) {
                main.idle();
                quietSince = System.currentTimeMillis();
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Every shown text under root, in layout order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    /**
     * A view that is not VISIBLE hides its whole subtree. Empty TextViews are skipped, and Buttons
     * count because they are TextViews. The walk is depth-first, so a parent's text comes before
     * its children's.
     */
    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /**
     * The generic extract is cast on return, so it throws ClassCastException unless
     * ScriptRecordingWebView is the shadow in effect for WebView.
     */
    public static ScriptRecordingWebView web(WebView webView) {
        return Shadow.extract(webView);
    }

    /** Prints what the screen shows and saves a PNG of it under target/screens. */
    public static void show(Activity activity) {
        View root = activity.getWindow().getDecorView();
        System.out.println("=== " + activity.getClass().getSimpleName() + " — " + activity.getTitle());
        for (String text : texts(root)) System.out.println("  text: " + text.replace('\n', ' '));
        showWebViews(root);
        if (ShadowToast.getLatestToast() != null) System.out.println("  latest toast: " + ShadowToast.getTextOfLatestToast());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // getShownDialogs also keeps dialogs that were dismissed, so those are skipped.
            if (!dialog.isShowing()) continue;
            System.out.println("  dialog:");
            if (dialog instanceof android.app.AlertDialog) {
                org.robolectric.shadows.ShadowAlertDialog alert = shadowOf((android.app.AlertDialog) dialog);
                if (alert.getTitle() != null) System.out.println("    title: " + alert.getTitle());
                if (alert.getMessage() != null) System.out.println("    message: " + alert.getMessage());
            }
            for (String text : texts(dialog.getWindow().getDecorView())) System.out.println("    " + text.replace('\n', ' '));
            showWebViews(dialog.getWindow().getDecorView());
        }
        try {
            // The screen is measured and laid out at exactly 1080×1920 before drawing, because a
            // view that was never measured draws nothing. Any failure only prints a note and does
            // not fail the test.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File dir = new File("target/screens");
            dir.mkdirs();
            // The file is named by the activity class, so a second show of the same screen
            // overwrites the first picture.
            File file = new File(dir, activity.getClass().getSimpleName() + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  picture: " + file.getPath());
        } catch (Exception e) {
            System.out.println("  picture: not drawn (" + e + ")");
        }
    }

    private static void showWebViews(View v) {
        if (v instanceof WebView) {
            ScriptRecordingWebView web = web((WebView) v);
            System.out.println("  web page: " + web.getLastLoadedUrl());
            if (web.getLastLoadDataWithBaseURL() != null) {
                System.out.println("  web page loaded from data, history url " + web.getLastLoadDataWithBaseURL().historyUrl);
            }
            for (String script : web.scripts) {
                // Long scripts are cut to their first 300 chars with "…" so the printout stays
                // readable.
                System.out.println("  script: " + (script.length() > 300 ? script.substring(0, 300) + "…" : script));
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) showWebViews(((ViewGroup) v).getChildAt(i));
        }
    }

    public static Intent launcherIntent(Application app) {
        // Same action and category a home-screen launch carries, aimed explicitly at
        // SplashActivity.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, SplashActivity.class);
    }
}
