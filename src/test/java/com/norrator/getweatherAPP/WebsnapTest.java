/*
 * Starts the app the way the launcher does: SplashActivity first, then the websnap home screen it
 * forwards to. From there the tests check which place the home page writes in each locating case.
 * Those cases are a failing geocoder, a down server, refused or disabled location, a saved
 * default, a foreign place and the postal-table cache. The page's link routing, JavaScript bridge,
 * compass feed, first-launch terms, menu and refresh after a long absence are checked too. Both
 * controllers from each start are recorded and destroyed after the test. Scripts are read through
 * ScriptRecordingWebView, so a test sees every script evaluated, not just the last.
 */
package com.norrator.getweatherAPP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.LocationManager;
import android.provider.Settings;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.preference.PreferenceManager;

import com.google.android.material.tabs.TabLayout;
import com.norrator.base.StateManager;
import com.norrator.getweatherAPP.report.ReportMapActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.ForecastHost;
import ui.dialog.InfoDialogFragment;

@RunWith(RobolectricTestRunner.class)
public class WebsnapTest {
    private Application app;
    /**
     * Every controller built by start, including the splash; a test that destroys one itself must
     * remove it here.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void returningUser() {
        app = AppRun.returningUser();
    }

    @After
    public void closeScreens() {
        for (ActivityController<?> controller : started) controller.pause().stop().destroy();
    }

    private ActivityController<websnap> start() {
        // The splash must forward straight to websnap, so its first started intent is asserted
        // before the home screen is built from it.
        started.add(Robolectric.buildActivity(SplashActivity.class, AppRun.launcherIntent(app)).setup());
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(websnap.class.getName(), home.getComponent().getClassName());
        ActivityController<websnap> controller = Robolectric.buildActivity(websnap.class, home).setup();
        started.add(controller);
        // Settling lets locating, fetching and page scripts run before the caller inspects the
        // page.
        AppRun.settle();
        return controller;
    }

    private websnap launch() {
        return start().get();
    }

    private static ScriptRecordingWebView web(websnap activity) {
        return AppRun.web((WebView) activity.findViewById(R.id.browser));
    }

    /**
     * Returns the client's decision. True means the app handled the url itself, usually by
     * starting a screen; false lets the WebView load it.
     */
    private static boolean route(websnap activity, String url) {
        WebView webView = activity.findViewById(R.id.browser);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        return client.shouldOverrideUrlLoading(webView, url);
    }

    /**
     * Pops the oldest queued start, so consecutive calls see consecutive screens.
     */
    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Fills only the fields the location code reads: country code, county as admin area, district
     * as locality, postcode and coordinates.
     */
    private static Address address(String country, String county, String district, String postcode, double lat, double lon) {
        Address a = new Address(Locale.TAIWAN);
        a.setCountryCode(country);
        a.setAdminArea(county);
        a.setLocality(district);
        a.setPostalCode(postcode);
        a.setLatitude(lat);
        a.setLongitude(lon);
        return a;
    }

    @Test
    public void appStart_opensWebsnapWithTabsPageAndWarningButton() {
        websnap activity = launch();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals("天氣", tabs.getTabAt(0).getText().toString());
        // The home page is loaded as data with this history url, not fetched from it.
        assertEquals("http://xja.home.com", web(activity).getLastLoadDataWithBaseURL().historyUrl);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab).getVisibility());
    }

    @Test
    public void deviceInDaan_showsTheStandInPageForDaan_evenWhenTheDevicesGeocoderFails() {
        AppRun.placeDevice(25.0262, 121.5436);
        PlacedGeocoder.fail("service not available");
        String scripts = web(launch()).allScripts();
        assertTrue(scripts, scripts.contains("writeweather('<div class=\"weather\"><span class=\"place\">臺北市 大安區"));
        assertTrue(scripts, scripts.contains("http://xreportmap"));
    }

    @Test
    public void serverError_showsTheNetworkErrorPage() {
        AppRun.placeDevice(25.0262, 121.5436);
        ForecastHost.setAvailable(false);
        try {
            assertTrue(web(launch()).getLastLoadedUrl().contains("無網路服務!請檢查連線,設定."));
        } finally {
            ForecastHost.setAvailable(true);
        }
    }

    @Test
    public void locationRefused_showsTheServersDefaultPlaceWithTheLocationToast() {
        AppRun.allowLocation(false);
        websnap activity = launch();
        InfoDialogFragment rationale = (InfoDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog_getWeather");
        assertNotNull(rationale);
        ((AlertDialog) rationale.getDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AppRun.settle();
        activity.onRequestPermissionsResult(777, new String[]{"c", "f"},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        AppRun.settle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("定位服務未開啟"));
        assertTrue(web(activity).allScripts().contains("<span class=\"place\">臺北市 中正區"));
    }

    @Test
    public void locationOff_promptsForTheSettings_thenFallsBackAfterTheWatchdog() {
        AppRun.allowLocation(true);
        // Permission is granted but the system location switch is off, so the home screen sends
        // the user to the location settings.
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(false);
        ActivityController<websnap> controller = start();
        Intent settings = nextStarted();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        // the user comes back without turning location on
        shadowOf(controller.get()).receiveResult(settings, Activity.RESULT_CANCELED, null);
        controller.pause().resume();
        // Six seconds of clock time lets the watchdog give up on a fix and fall back to the
        // default place.
        AppRun.settle(6000);
        assertEquals("定位服務未開啟\n請至系統設定\n->位置服務\n->開啟位置服務", ShadowToast.getTextOfLatestToast());
        assertTrue(web(controller.get()).allScripts().contains("<span class=\"place\">臺北市 中正區"));
    }

    @Test
    public void savedDefaultPlace_isShownWithoutAskingForLocation() {
        // With a default place saved, the page shows it directly and no dialog appears at all.
        StateManager.saveDefaultSelection(app, "高雄市", "苓雅區", false, 16, 4);
        websnap activity = launch();
        assertTrue(web(activity).allScripts().contains("<span class=\"place\">高雄市 苓雅區"));
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void placeOutsideTaiwan_showsTheOutOfAreaAnswer() {
        // Tokyo coordinates with a JP address must produce the out-of-area message after the
        // place's own names.
        AppRun.placeDevice(35.6895, 139.6917);
        PlacedGeocoder.answer(Collections.singletonList(address("JP", "東京都", "新宿区", "160-0022", 35.6895, 139.6917)));
        String scripts = web(launch()).allScripts();
        assertTrue(scripts, scripts.contains("東京都 新宿区</span> 目前位置不在服務範圍內"));
    }

    @Test
    public void locationBranches_geocoderAddressAndQuadkeyCacheUseThePostalTable() {
        AppRun.placeDevice(25.0262, 121.5436);
        // a Taiwan address from the device's geocoder is replaced by the postal table's names
        PlacedGeocoder.answer(Collections.singletonList(address("TW", "台北市", "Da'an", "10617", 25.0262, 121.5436)));
        ActivityController<websnap> first = start();
        assertTrue(web(first.get()).allScripts().contains("<span class=\"place\">臺北市 大安區"));
        first.pause().stop().destroy();
        // Destroyed here, so it must leave started or the teardown would destroy it twice.
        started.remove(first);
        // the fix is cached under its quadkey: the next start needs neither geocoder nor geocoding server
        PlacedGeocoder.answer(Collections.emptyList());
        // The first start left exactly one entry worth checking in locationlog: county and
        // district joined by a colon.
        assertEquals("臺北市:大安區", app.getSharedPreferences("locationlog", 0).getAll().values().iterator().next());
        StateManager.saveCurrentLocation(app, "臺北市", "信義區", 25.0262, 121.5436);
        // With the geocoder now empty, the second start still names a place: the one just saved
        // through StateManager.
        assertTrue(web(launch()).allScripts().contains("<span class=\"place\">臺北市 信義區"));
    }

    @Test
    public void isInTaiwan_coversTheMainIslandAndOutlyingIslandsOnly() {
        assertTrue(websnap.isInTaiwan(25.03, 121.56));
        // Three points off the main island are accepted: 23.57/119.58, 24.45/118.35 and
        // 26.15/119.95. Tokyo is rejected, and so is a null latitude, which does not throw.
        assertTrue(websnap.isInTaiwan(23.57, 119.58));
        assertTrue(websnap.isInTaiwan(24.45, 118.35));
        assertTrue(websnap.isInTaiwan(26.15, 119.95));
        assertFalse(websnap.isInTaiwan(35.68, 139.69));
        assertFalse(websnap.isInTaiwan(null, 121.5));
    }

    @Test
    public void tabs_switchTheHomePageSection() {
        websnap activity = launch();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        tabs.selectTab(tabs.getTabAt(1));
        // Tab 1 sends 'e' and tab 2 sends 'o' to the page's show_swich; only the last evaluated
        // script is checked.
        assertTrue(web(activity).getLastEvaluatedJavascript().contains("show_swich('e')"));
        tabs.selectTab(tabs.getTabAt(2));
        assertTrue(web(activity).getLastEvaluatedJavascript().contains("show_swich('o')"));
    }

    @Test
    public void warningButton_opensTheViewerOnTheLocatedCountysWarnings() {
        AppRun.placeDevice(25.0262, 121.5436);
        websnap activity = launch();
        activity.findViewById(R.id.fab).performClick();
        Intent viewer = nextStarted();
        assertEquals(viewer.class.getName(), viewer.getComponent().getClassName());
        // The warning url carries the located county and district as the ct and lc parameters.
        assertEquals("http://bxja.forecast-svc.example/warning?os=and&ct=臺北市&lc=大安區", viewer.getStringExtra("_url"));
    }

    @Test
    public void pageLinks_routeToTheirScreens() {
        websnap activity = launch();
        assertTrue(route(activity, "http://xrainhour"));
        assertEquals(detailview.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(route(activity, "tel:0800000123"));
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:0800000123", dial.getDataString());
        assertTrue(route(activity, "http://xja.forecast-app.example/data_show?t=itenki&os=and"));
        assertEquals("http://xja.forecast-app.example/data_show?t=itenki&os=and", nextStarted().getStringExtra("_url"));
        assertTrue(route(activity, "http://xreportmap"));
        assertEquals(ReportMapActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(route(activity, "http://xcompasscal"));
        // The compass-calibration link shows a dialog instead of starting a screen.
        assertTrue(AppRun.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("校準數位羅盤"));
        assertTrue(route(activity, "http://xfeedback"));
        // Feedback is offered through a chooser.
        assertEquals(Intent.ACTION_CHOOSER, nextStarted().getAction());
        assertTrue(route(activity, "https://example.org/news?id=1&brw=brw"));
        assertEquals("https://example.org/news?id=1", nextStarted().getDataString());
        assertTrue(route(activity, "https://www.facebook.com/forecast.fanpage"));
        assertEquals("https://www.facebook.com/forecast.fanpage", nextStarted().getDataString());
        assertFalse(route(activity, "https://example.org/plain"));
    }

    @Test
    public void bridge_opensTheRadarMapAndHidesTheRadarCard() {
        websnap activity = launch();
        // The page reaches the activity through the object registered under the name Bridge.
        websnap.RadarBridge bridge = (websnap.RadarBridge) shadowOf((WebView) activity.findViewById(R.id.browser)).getJavascriptInterface("Bridge");
        bridge.openRadarMap();
        AppRun.settle();
        Intent map = nextStarted();
        assertEquals(ReportMapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("radar", map.getStringExtra("layer"));
        // Passing null as the second argument must still start the map on the named layer.
        bridge.openMapLayer("lightning", null);
        AppRun.settle();
        assertEquals("lightning", nextStarted().getStringExtra("layer"));
        // Hiding the card asks first. Only the positive button turns the setting off and tells the
        // page through onRadarCardEnabled(false).
        bridge.hideRadarCard();
        AppRun.settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle();
        assertFalse(StateManager.isRadarCardEnabled(app));
        assertTrue(web(activity).allScripts().contains("onRadarCardEnabled(false)"));
    }

    @Test
    public void compass_sendsHeadingAndCalibrationLevelToThePage() throws Exception {
        SensorManager sensors = app.getSystemService(SensorManager.class);
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensors).addSensor(rotation);
        shadowOf(sensors).addSensor(magnetic);
        websnap activity = launch();
        // a phone lying flat, turned 90° from north
        float s = (float) Math.sin(Math.toRadians(-45)), c = (float) Math.cos(Math.toRadians(-45));
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(rotation).setValues(new float[]{0, 0, s, c}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
        Matcher heading = Pattern.compile("onHeading\\(([0-9.]+)\\)").matcher(web(activity).allScripts());
        assertTrue(heading.find());
        assertEquals(90.0, Double.parseDouble(heading.group(1)), 0.5);
        // the calibrator takes at most four samples a second
        Thread.sleep(300);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetic)
                .setValues(new float[]{20, 10, -40}).setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH)
                .setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
        // A high-accuracy sample must reach the page as level 3, the value of
        // SENSOR_STATUS_ACCURACY_HIGH.
        assertTrue(web(activity).allScripts().contains("onHeadingAccuracy(3)"));
    }

    @Test
    public void firstLaunch_termsAgreeOpensThePicker_disagreeFinishes_alsoAfterARecreate() {
        // firstLunch set to true makes the home screen show the terms dialog.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("firstLunch", true).apply();
        ActivityController<websnap> controller = start();
        // recreated with the terms open (a turn of the screen): one terms dialog, and it still answers
        controller.recreate();
        AppRun.settle();
        websnap activity = controller.get();
        // After the recreate, the fragment manager must hold exactly one InfoDialogFragment, so
        // the dialog was neither lost nor duplicated.
        assertEquals(1, activity.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof InfoDialogFragment).count());
        AlertDialog terms = (AlertDialog) ((InfoDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("dialog_getWeather")).getDialog();
        assertEquals("使用條款", String.valueOf(shadowOf(terms).getTitle()));
        terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle();
        assertEquals(CitiesActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Agreeing clears the flag and opens the place picker; disagreeing, in the second run,
        // finishes the home screen.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("firstLunch", true));

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("firstLunch", true).apply();
        websnap second = launch();
        ((AlertDialog) ((InfoDialogFragment) second.getSupportFragmentManager().findFragmentByTag("dialog_getWeather"))
                .getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppRun.settle();
        assertTrue(second.isFinishing());
    }

    @Test
    public void optionsMenu_opensPickerSettingsAndShare() {
        websnap activity = launch();
        shadowOf(activity).clickMenuItem(R.id.menu_default_location_settings);
        assertEquals(CitiesActivity.class.getName(), nextStarted().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.menu_getweather_settings);
        assertEquals(SettingActivity.class.getName(), nextStarted().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.menu_share_to_friends);
        // The share menu starts a chooser; the real share intent rides inside it as EXTRA_INTENT.
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://forecast-svc.example/fw2/apps.html#weatherapp", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void backAfterFiveMinutes_refreshesThePage() throws Exception {
        AppRun.placeDevice(25.0262, 121.5436);
        ActivityController<websnap> controller = start();
        // Counting scripts before the pause separates those from the first load from those after
        // resuming.
        int before = web(controller.get()).scripts.size();
        controller.pause();
        // six minutes away
        Field pausedAt = websnap.class.getDeclaredField("lastPauseTime");
        pausedAt.setAccessible(true);
        pausedAt.setLong(controller.get(), System.currentTimeMillis() - Duration.ofMinutes(6).toMillis());
        controller.resume();
        AppRun.settle();
        assertTrue(ShadowToast.showedToast("自動更新定位資料..."));
        // Only scripts added after resuming are searched, so the first load's writeweather can't
        // satisfy the check.
        assertTrue(web(controller.get()).scripts.subList(before, web(controller.get()).scripts.size()).stream()
                .anyMatch(script -> script.contains("writeweather(")));
    }
}
