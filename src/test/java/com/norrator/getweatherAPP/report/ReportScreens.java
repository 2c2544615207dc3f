package com.norrator.getweatherAPP.report;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.norrator.getweatherAPP.AppRun;
import com.norrator.getweatherAPP.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.camera.CameraUpdateFactory;
import org.maplibre.android.maps.MapView;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.Point;

import standin.ReportsHost;

/** The report screens as a user goes through them: the map on a fresh install, the screens it opens, their results. */
final class ReportScreens {
    private ReportScreens() {
    }

    /** A fresh install opening the report map with the device in Taipei (信義區); the stand-in holds its start data. */
    static ReportMapActivity openMap() {
        fresh();
        return launchMap(new Intent(AppRun.app(), ReportMapActivity.class));
    }

    /**
     * The stand-in back at its start data, the device in Taipei (信義區), named so in the app's location cache as the
     * home screen leaves it when it located the device (Robolectric's geocoder finds no address).
     */
    static void fresh() {
        AppRun.app();
        ReportsHost.reset();
        AppRun.placeDevice(25.0330, 121.5654);
        LocationCache.INSTANCE.updateSnapshot("臺北市", "信義區", 25.0330, 121.5654);
    }

    static ReportMapActivity launchMap(Intent intent) {
        ReportMapActivity map = Robolectric.buildActivity(ReportMapActivity.class, intent).setup().get();
        AppRun.settle(3000); // sign-in, posts and the first location fix, which moves the camera
        return map;
    }

    /** The posts the map shows as pins: post id to its feature. */
    static Map<Long, Feature> pins(ReportMapActivity map) {
        Map<Long, Feature> pins = new LinkedHashMap<>();
        ((MapView) map.findViewById(R.id.mapView)).getMapAsync(m -> {
            GeoJsonSource source = m.getStyle().getSourceAs("posts");
            for (Feature f : source.querySourceFeatures(null)) pins.put(f.getNumberProperty("pid").longValue(), f);
        });
        AppRun.settle(300);
        return pins;
    }

    /** Zooms in on the post's pin, taps it, then its preview card, and opens the post's detail. */
    static ReportDetailActivity openPost(ReportMapActivity map, long postId) {
        Point at = (Point) pins(map).get(postId).geometry();
        MapView view = map.findViewById(R.id.mapView);
        // A camera move of the map's own (a late location fix) may still run: tap again until the card is up.
        for (int tries = 0; tries < 3 && map.findViewById(R.id.previewCard).getVisibility() != View.VISIBLE; tries++) {
            view.getMapAsync(m -> m.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(at.latitude(), at.longitude()), 16)));
            AppRun.settle();
            view.getMapAsync(m -> view.simulateClick(m.getProjection().toScreenLocation(new LatLng(at.latitude(), at.longitude()))));
            AppRun.settle();
        }
        click(map, R.id.previewCard);
        return follow(map, ReportDetailActivity.class);
    }

    /** The screen `from` just started, opened. */
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        return MapRun.follow(from.getApplication(), type).get();
    }

    /** The finished child's result handed back to the screen that started it. */
    static void back(Activity parent, Activity child) {
        assertTrue(child.getClass().getSimpleName() + " did not finish", child.isFinishing());
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        AppRun.settle();
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        AppRun.settle();
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static List<String> texts(Activity a) {
        return AppRun.texts(a.getWindow().getDecorView());
    }

    /** Waits (up to 10 s) for work the app runs off the main thread, such as the push registration. */
    static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            AppRun.settle(100);
            Thread.sleep(100);
        }
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Presses a button (DialogInterface.BUTTON_POSITIVE ...) of the dialog shown last. */
    static void press(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("no dialog shown", dialog != null && dialog.isShowing());
        if (dialog instanceof androidx.appcompat.app.AlertDialog) ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        else ((android.app.AlertDialog) dialog).getButton(which).performClick();
        AppRun.settle();
    }

    static void pressOk() {
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /** A picture on the device (a sky-blue JPEG), as the photo picker hands it over. */
    static Uri photo(String name) throws IOException {
        Bitmap bmp = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        new Canvas(bmp).drawColor(Color.rgb(120, 180, 240));
        File file = new File(AppRun.app().getCacheDir(), name + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file);
    }

    /** Answers the picker (or any screen) that `from` started for a result with this Uri. */
    static void pick(Activity from, Uri uri) {
        Intent request = shadowOf(from).getNextStartedActivity();
        assertNotNull("no picker started", request);
        shadowOf(from).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
        AppRun.settle();
    }
}
