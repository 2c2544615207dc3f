/*
 * Drives push features end to end: the settings screen reached from the home menu, and push
 * payloads delivered to PushMessagingService. The delivered notification is tapped, and the
 * handler, splash and home screens it leads to are followed. Every screen opened through open is
 * recorded and torn down after each test. Each test starts as a returning user with the device
 * placed by AppRun. The last test signs in, issues a token and waits for ReportsHost to record
 * which member owns that device.
 */
package com.norrator.getweatherAPP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.preference.ListPreference;
import androidx.preference.SwitchPreferenceCompat;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.norrator.base.StateManager;
import com.norrator.getweatherAPP.fragment.NotificationSettingFragment;
import com.norrator.getweatherAPP.report.MyReportsActivity;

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
import java.util.HashSet;
import java.util.List;

import standin.ReportsHost;

/** Settings (push topics) from the home menu, and push messages from the messaging service to their screens. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private Application app;
    /**
     * Every controller opened through open, in order; the store test reaches back to the most
     * recent one to cycle it.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void returningUser() {
        app = AppRun.returningUser();
        // A fixed device position, so screens that locate the user have a place before any test
        // runs.
        AppRun.placeDevice(25.034069, 121.510065);
    }

    @After
    public void closeScreens() {
        // Pausing, stopping and destroying each screen keeps one test's activities and listeners
        // from outliving it.
        for (ActivityController<?> controller : started) controller.pause().stop().destroy();
    }

    /**
     * setup takes the activity through create, start and resume. Settling afterwards lets posted
     * work finish before the caller asserts.
     */
    private <T extends android.app.Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        AppRun.settle();
        return controller.get();
    }

    /** Delivers a push to the app's service, then taps the notification it posted; returns the screen it opened. */
    private Intent pushAndTap(String... keyValues) throws Exception {
        RemoteMessage.Builder message = new RemoteMessage.Builder("app");
        // Arguments are read as key, value pairs: ("con", "viewer", "url", "u") adds con=viewer
        // and url=u. An odd count throws on the missing value.
        for (int i = 0; i < keyValues.length; i += 2) message.addData(keyValues[i], keyValues[i + 1]);
        Robolectric.setupService(PushMessagingService.class).onMessageReceived(message.build());
        List<Notification> shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        // Takes the newest notification, so earlier pushes in the same test don't interfere.
        Notification notification = shown.get(shown.size() - 1);
        assertEquals("getweather_push", notification.getChannelId());
        // Sending the content intent starts whatever screen it wraps, and the shadow queues that
        // start for the next line to pop.
        notification.contentIntent.send();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void settings_switchingWarningsToTheSecondList_leavesOnlyItsTopic() {
        websnap home = open(websnap.class, new Intent(app, websnap.class));
        shadowOf(home).clickMenuItem(R.id.menu_getweather_settings);
        SettingActivity settings = open(SettingActivity.class, shadowOf(app).getNextStartedActivity());
        NotificationSettingFragment fragment = (NotificationSettingFragment) settings.getSupportFragmentManager().getFragments().get(0);
        ((ListPreference) fragment.findPreference("pushcwblist")).setValue("2");
        assertEquals(new HashSet<>(Arrays.asList("WEATHER_PUSH_WARNING2")), FirebaseMessaging.getInstance().getSubscribedTopicsForTest());
        ((SwitchPreferenceCompat) fragment.findPreference("pushsleepno")).setChecked(false);
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopicsForTest().contains("WEATHER_PUSH_SLEEPON"));
        ((SwitchPreferenceCompat) fragment.findPreference("home_radar_card")).setChecked(false);
        assertFalse(StateManager.isRadarCardEnabled(app));
    }

    @Test
    public void viewerMessage_tapOpensTheViewerOnItsUrl() throws Exception {
        // A viewer push is routed through NotificationHandler. That handler starts the viewer with
        // the push's url in _url, then finishes itself.
        Intent tapped = pushAndTap("title", "颱風消息", "message", "海上警報發布", "con", "viewer", "url", "https://forecast-svc.example/news/1");
        assertEquals(NotificationHandler.class.getName(), tapped.getComponent().getClassName());
        NotificationHandler handler = open(NotificationHandler.class, tapped);
        Intent viewer = shadowOf(app).getNextStartedActivity();
        assertEquals(viewer.class.getName(), viewer.getComponent().getClassName());
        assertEquals("https://forecast-svc.example/news/1", viewer.getStringExtra("_url"));
        assertTrue(handler.isFinishing());
    }

    @Test
    public void rainhourMessage_opensTheRainScreenOnceTheHomePageHasLoaded() throws Exception {
        Intent tapped = pushAndTap("title", "待會下雨", "message", "半小時內有雨", "con", "rainhour", "url", "");
        assertEquals(SplashActivity.class.getName(), tapped.getComponent().getClassName());
        open(SplashActivity.class, tapped);
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals("rainhour", home.getStringExtra("con"));
        websnap activity = open(websnap.class, home);
        assertTrue(AppRun.web(activity.findViewById(R.id.browser)).allScripts().contains("writeweather("));
        assertEquals(detailview.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void handlerRoutes_browserYoutubeAndStoreWaitingForItsDialog() throws Exception {
        open(NotificationHandler.class, new Intent(app, NotificationHandler.class).putExtra("con", "browser").putExtra("url", "https://example.org/a"));
        assertEquals("https://example.org/a", shadowOf(app).getNextStartedActivity().getDataString());
        open(NotificationHandler.class, new Intent(app, NotificationHandler.class).putExtra("con", "youtube").putExtra("url", "abc123"));
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString().contains("abc123"));
        NotificationHandler store = open(NotificationHandler.class, pushAndTap("con", "store", "url", "market://details?id=x"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(store.isFinishing());
        // back from elsewhere while the dialog waits: it is not asked again
        int shown = ShadowDialog.getShownDialogs().size();
        // Cycling the newest controller through stop and restart must not show the dialog a second
        // time.
        started.get(started.size() - 1).pause().stop().restart().start().resume();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle();
        assertEquals("market://details?id=x", shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(store.isFinishing());
        store = open(NotificationHandler.class, pushAndTap("con", "store", "url", "market://details?id=x"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppRun.settle();
        assertTrue(store.isFinishing());
    }

    @Test
    public void homeExtras_reportRejectedOpensMyReports_alertShowsTheMessage() {
        open(websnap.class, new Intent(app, websnap.class).putExtra("con", "report_rejected"));
        assertEquals(MyReportsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        open(websnap.class, new Intent(app, websnap.class).putExtra("con", "alert").putExtra("title", "地震").putExtra("url", "規模 5.2"));
        assertTrue(AppRun.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString().contains("規模 5.2"));
    }

    @Test
    public void newToken_registersTheDeviceForTheSignedInMember() throws Exception {
        ReportsHost.reset();
        String uid = FirebaseAuth.getInstance().signInAnonymously().getResult().getUser().getUid();
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        Robolectric.setupService(PushMessagingService.class).onNewToken(token);
        // Registration may land after onNewToken returns. The loop polls every 50 ms for up to ten
        // seconds, then asserts whatever it found.
        long end = System.currentTimeMillis() + 10000;
        while (ReportsHost.deviceOwner(token) == null && System.currentTimeMillis() < end) Thread.sleep(50);
        assertEquals(uid, ReportsHost.deviceOwner(token));
    }
}
