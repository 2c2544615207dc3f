/*
 * Drives ReportMapActivity through its controls the way a user would, then checks the map camera,
 * the views and the activities started. Setup creates a returning user in Taipei and resets
 * ReportsHost, and each test opens the map from the home page through MapRun. MapRun also reads
 * the camera, the active layer and the pins. Checks that depend on location, loading or posted
 * work call AppRun.settle first. Some tests change a setting on one screen and read it back on a
 * later one, such as the legend checkbox and the dragged legend position.
 */
package com.norrator.getweatherAPP.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.norrator.getweatherAPP.AppRun;
import com.norrator.getweatherAPP.R;
import com.norrator.getweatherAPP.viewer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.maplibre.android.camera.CameraPosition;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import standin.ReportsHost;

/** The map screen's controls, each as a user presses it. */
@RunWith(RobolectricTestRunner.class)
public class ReportMapControlsTest {
    private Application app;

    @Before
    public void returningUser() {
        app = MapRun.returningUserInTaipei();
        ReportsHost.reset();
    }

    /**
     * The current camera zoom, read from the map MapRun exposes.
     */
    private static double zoom(ReportMapActivity map) {
        return MapRun.map(map).getCameraPosition().zoom;
    }

    /**
     * Returns the first direct child of the given type, or null; it does not search deeper than
     * one level.
     */
    private static View child(ViewGroup root, Class<?> type) {
        for (int i = 0; i < root.getChildCount(); i++) {
            if (type.isInstance(root.getChildAt(i))) return root.getChildAt(i);
        }
        return null;
    }

    @Test
    public void toolbarClose_leavesTheMap() {
        ReportMapActivity map = MapRun.openFromHome(app);
        // The toolbar's first ImageButton child is pressed as its close button.
        child(map.<Toolbar>findViewById(R.id.toolbar), ImageButton.class).performClick();
        assertTrue(map.isFinishing());
    }

    @Test
    public void zoomButtons_stepTheZoom() {
        ReportMapActivity map = MapRun.openFromHome(app);
        double start = zoom(map);
        map.findViewById(R.id.btnZoomIn).performClick();
        // One zoom-in adds exactly 1; the two zoom-outs after it leave the zoom at start minus 1.
        assertEquals(start + 1, zoom(map), 0.001);
        map.findViewById(R.id.btnZoomOut).performClick();
        map.findViewById(R.id.btnZoomOut).performClick();
        assertEquals(start - 1, zoom(map), 0.001);
    }

    @Test
    public void locate_goesToTheDeviceAtZoom10_5() {
        ReportMapActivity map = MapRun.openFromHome(app);
        // Zooms out first so the zoom is away from 10.5, which shows that the locate button set
        // it.
        map.findViewById(R.id.btnZoomOut).performClick();
        AppRun.placeDevice(24.1477, 120.6736);   // the user has moved to Taichung
        map.findViewById(R.id.btnLocate).performClick();
        // The location lookup and camera move are finished only after settle.
        AppRun.settle();
        CameraPosition camera = MapRun.map(map).getCameraPosition();
        assertEquals(10.5, camera.zoom, 0.001);
        assertEquals(24.1477, camera.target.getLatitude(), 0.0001);
        assertEquals(120.6736, camera.target.getLongitude(), 0.0001);
    }

    @Test
    public void compass_turnsTheMapWithTheDevice_andAsksForCalibration() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Registers rotation-vector and magnetic-field sensors on the shadow manager before the
        // activity opens, so the screen can find them.
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        Sensor magnet = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensors).addSensor(rotation);
        shadowOf(sensors).addSensor(magnet);
        ReportMapActivity map = MapRun.openFromHome(app);
        map.findViewById(R.id.btnCompass).performClick();
        assertEquals(View.VISIBLE, map.findViewById(R.id.compassIndicator).getVisibility());

        // The phone turned 90° about its screen's axis.
        float half = (float) Math.toRadians(45);
        // Quaternion for a 90° turn about z: x and y are 0, and z is sin 45° and w is cos 45°,
        // about 0.707 each.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(rotation).setValues(new float[]{0f, 0f, (float) Math.sin(half), (float) Math.cos(half)})
                .setTimestamp(SystemClock.elapsedRealtimeNanos()).build(), rotation);
        double bearing = MapRun.map(map).getCameraPosition().bearing;
        // The bearing must come out as 270, within 1 degree. The indicator is rotated by minus the
        // bearing, here −270.
        assertEquals(270, bearing, 1);
        assertEquals(-bearing, map.findViewById(R.id.compassIndicator).getRotation(), 0.01);

        // A magnetic reading marked unreliable must bring up a calibration dialog.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(magnet).setValues(new float[]{30f, 0f, 40f}).setAccuracy(SensorManager.SENSOR_STATUS_UNRELIABLE)
                .setTimestamp(SystemClock.elapsedRealtimeNanos()).build(), magnet);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // A second press leaves compass mode: the bearing returns to 0 and the indicator is
        // hidden.
        map.findViewById(R.id.btnCompass).performClick();
        assertEquals(0, MapRun.map(map).getCameraPosition().bearing, 0.001);
        assertEquals(View.GONE, map.findViewById(R.id.compassIndicator).getVisibility());
    }

    @Test
    public void mine_opensMyReports() {
        ReportMapActivity map = MapRun.openFromHome(app);
        map.findViewById(R.id.btnMine).performClick();
        // Reads the next started activity and compares its component's class name.
        assertEquals(MyReportsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void layerBar_showsTheRegistrysLayers() {
        ReportMapActivity map = MapRun.openFromHome(app);
        ViewGroup bar = map.findViewById(R.id.layerBar);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < bar.getChildCount(); i++) {
            // Each pill's title comes from its child tagged title; a space follows every title,
            // hence the trailing space in the expected string.
            titles.append(((TextView) bar.getChildAt(i).findViewWithTag("title")).getText()).append(' ');
        }
        assertEquals("報天氣 雷達回波 颱風資訊 閃電 交通實況 ", titles.toString());
        // The first pill's layer is the one active on open.
        assertEquals("報天氣", MapRun.activeLayer(map));
    }

    @Test
    public void switchingLayers_attachesTheNewLayerAndDetachesTheOld() {
        ReportMapActivity map = MapRun.openFromHome(app);
        MapRun.pickLayer(map, "閃電");
        org.maplibre.android.maps.Style style = MapRun.map(map).getStyle();
        assertEquals("閃電", MapRun.activeLayer(map));
        // Switching changes the visibility of style layers rather than removing them, so the same
        // Style object is checked again after switching back.
        assertEquals("visible", style.getLayer("lightning-cg").getVisibility().getValue());
        assertEquals("none", style.getLayer("post-pin").getVisibility().getValue());
        // The compose button shows only on the report layer.
        assertEquals(View.GONE, map.findViewById(R.id.fabCompose).getVisibility());

        MapRun.pickLayer(map, "報天氣");
        assertEquals("none", style.getLayer("lightning-cg").getVisibility().getValue());
        assertEquals("visible", style.getLayer("post-pin").getVisibility().getValue());
        assertEquals(View.VISIBLE, map.findViewById(R.id.fabCompose).getVisibility());
    }

    @Test
    public void settingsLegendCheckbox_isSavedAndReadBack() {
        ReportMapActivity map = MapRun.openFromHome(app);
        map.findViewById(R.id.btnMapSettings).performClick();
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The radar legend box starts checked.
        CheckBox radar = legendBox(sheet, "雷達回波圖例");
        assertTrue(radar.isChecked());
        radar.performClick();
        ShadowDialog.getLatestDialog().dismiss();
        // The preference is read with a default of true, so only a written false passes.
        assertFalse(map.getSharedPreferences("map_prefs", Context.MODE_PRIVATE).getBoolean("legend_radar", true));

        MapRun.pickLayer(map, "雷達回波");
        // With the legend turned off, the radar layer's legend stays hidden, and reopening
        // settings shows the box unchecked.
        assertEquals(View.GONE, map.findViewById(R.id.radarLegend).getVisibility());
        map.findViewById(R.id.btnMapSettings).performClick();
        assertFalse(legendBox(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "雷達回波圖例").isChecked());
    }

    /**
     * Depth-first search for a group whose direct children include both a non-checkbox TextView
     * with the label and a CheckBox. It returns that group's first CheckBox, or null when no group
     * matches.
     */
    private static CheckBox legendBox(View root, String label) {
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            View box = child(group, CheckBox.class);
            for (int i = 0; i < group.getChildCount(); i++) {
                View c = group.getChildAt(i);
                if (c instanceof TextView && !(c instanceof CheckBox) && label.equals(((TextView) c).getText().toString()) && box != null) {
                    return (CheckBox) box;
                }
                // Descends into each child before trying the next sibling, so the first match in
                // layout order wins.
                CheckBox found = legendBox(c, label);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void shareOnALayer_sharesItsLink() {
        ReportMapActivity map = MapRun.openFromHome(app);
        // The share button is hidden on the report layer and appears once a sharable layer is
        // picked.
        assertEquals(View.GONE, map.findViewById(R.id.btnMapShare).getVisibility());
        MapRun.pickLayer(map, "雷達回波");
        map.findViewById(R.id.btnMapShare).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        // The started intent is a chooser that wraps the send intent in EXTRA_INTENT; its text is
        // the share line and the layer link.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("用雷達回波看降雨\nhttps://maps.example/map/radar", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void layerHelp_opensItsPageInTheViewer() {
        ReportMapActivity map = MapRun.openFromHome(app);
        MapRun.pickLayer(map, "交通實況");
        map.findViewById(R.id.btnLayerHelp).performClick();
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(viewer.class.getName(), page.getComponent().getClassName());
        // Compares against the extras' string form and uses that form as the failure message, so
        // only the presence of the help link is checked.
        assertTrue(String.valueOf(page.getExtras()), String.valueOf(page.getExtras()).contains("https://help.example/traffic_help.html?os=and"));
    }

    @Test
    public void draggedLegend_keepsItsPlace() {
        ReportMapActivity map = MapRun.openFromHome(app);
        MapRun.pickLayer(map, "閃電");
        View legend = map.findViewById(R.id.lightningLegend);
        float startY = legend.getTranslationY();
        long t = SystemClock.uptimeMillis();
        // A single move from y 300 to y 260 drags the legend 40 pixels up; its translation must
        // change by more than half a pixel.
        legend.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
        legend.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 260, 0));
        legend.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 260, 0));
        float dragged = legend.getTranslationY();
        assertNotEquals(startY, dragged, 0.5f);
        // The screen is finished and a new one opened through the home bridge, so the offset must
        // carry over to a new activity instance.
        map.finish();

        MapRun.bridge(MapRun.home(app)).openMapLayer("lightning", null);
        ReportMapActivity again = MapRun.follow(app, ReportMapActivity.class).get();
        assertEquals(dragged, again.findViewById(R.id.lightningLegend).getTranslationY(), 0.5f);
    }

    @Test
    public void offline_saysTheDataMayBeOld() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the screen treat the device as offline when it opens.
        shadowOf(cm).setActiveNetworkInfo(null);
        MapRun.openFromHome(app);
        assertEquals("目前沒有網路連線，顯示的資料可能非最新", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void systemBarInsets_moveTheTopControlsBelowTheStatusBar() {
        ReportMapActivity map = MapRun.openFromHome(app);
        // System-bar insets of 48 at the top and 32 at the bottom.
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), androidx.core.graphics.Insets.of(0, 48, 0, 32)).build();
        ViewCompat.dispatchApplyWindowInsets(map.findViewById(R.id.mapScreenRoot), insets);
        // Only the top inset moves the toolbar and map controls down, by exactly 48.
        assertEquals(48f, map.findViewById(R.id.toolbar).getTranslationY(), 0.01);
        assertEquals(48f, map.findViewById(R.id.mapControls).getTranslationY(), 0.01);
    }

    @Test
    public void back_closesTheCardBeforeLeaving() {
        ReportMapActivity map = MapRun.openFromHome(app);
        // After three zoom-ins, tapping the post's position must open the preview card.
        for (int i = 0; i < 3; i++) map.findViewById(R.id.btnZoomIn).performClick();
        MapRun.tap(map, 25.0478, 121.5318);
        assertEquals(View.VISIBLE, map.findViewById(R.id.previewCard).getVisibility());
        // The first back press only hides the card; the second finishes the screen.
        pressBack(map);
        assertEquals(View.GONE, map.findViewById(R.id.previewCard).getVisibility());
        assertFalse(map.isFinishing());
        pressBack(map);
        assertTrue(map.isFinishing());
    }

    private static void pressBack(ReportMapActivity map) {
        // Sends a full press, down then up, because Activity handles the back key on the up event.
        map.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        map.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void locationAllowedAtTheAsk_loadsAroundTheDevice() {
        // Denying the permission before the screen opens makes it ask, with request code 3001.
        shadowOf(app).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        ReportMapActivity map = MapRun.openFromHome(app);
        org.robolectric.shadows.ShadowActivity.PermissionsRequest ask = shadowOf(map).getLastRequestedPermission();
        assertEquals(3001, ask.requestCode);
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        // Delivers a granted result (0 is PERMISSION_GRANTED) with the same code and permissions,
        // as the system would.
        map.onRequestPermissionsResult(3001, ask.requestedPermissions, new int[]{0});
        AppRun.settle();
        CameraPosition camera = MapRun.map(map).getCameraPosition();
        // Once the granted location has been read, the camera must end at these coordinates.
        assertEquals(25.0262, camera.target.getLatitude(), 0.0001);
        assertEquals(121.5436, camera.target.getLongitude(), 0.0001);
    }

    @Test
    @Config(instrumentedPackages = "com.norrator.getweatherAPP.report")
    public void backAfterFiveMinutesAway_reloadsThePins() {
        org.robolectric.android.controller.ActivityController<ReportMapActivity> screen;
        MapRun.tapLink(MapRun.home(app), "http://xreportmap");
        screen = MapRun.follow(app, ReportMapActivity.class);
        // The post is added after the first load, so its id shows among the pins only if the pins
        // are reloaded.
        long later = ReportsHost.addPost("member-a", "晴", 25.03, 121.55, "放晴了");
        screen.pause();
        // Advances the main looper clock by six minutes while the screen is paused, more than the
        // five minutes the test name gives.
        ShadowLooper.idleMainLooper(6, TimeUnit.MINUTES);
        screen.resume();
        AppRun.settle();
        assertTrue(MapRun.pins(screen.get()).contains(later));
    }
}
