package com.norrator.getweatherAPP;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.norrator.base.NotificationHelper;
import com.norrator.getweatherAPP.report.PushDeviceManager;

import java.util.Map;

/**
 * Receives the app's push messages (data title / message / con / url) and shows each as a notification. A tap hands
 * the same extras on: to the app's start (SplashActivity → websnap.handleIntentExtras) for what needs the home
 * screen, else to NotificationHandler. A new token is registered with the report server.
 */
public class PushMessagingService extends FirebaseMessagingService {
    /** The notification channels registered at the app's start: id, name, importance. */
    static final String CHANNELS = "[{\"id\":\"getweather_push\",\"name\":\"天氣推播\",\"importance\":4}]";
    private static final String CHANNEL_ID = "getweather_push";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        String con = data.get("con");
        boolean needsHome = con == null || con.startsWith("home") || con.startsWith("alert") || con.startsWith("airinfo")
                || con.startsWith("rainhour") || con.startsWith("report_rejected");
        Intent intent = new Intent(this, needsHome ? SplashActivity.class : NotificationHandler.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        for (Map.Entry<String, String> entry : data.entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }
        int id = (int) (System.currentTimeMillis() % Integer.MAX_VALUE);
        PendingIntent tap = PendingIntent.getActivity(this, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = NotificationHelper.INSTANCE.buildNotification(this, CHANNEL_ID,
                data.get("title"), data.get("message"), tap, "icon1");
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(id, notification);
    }

    @Override
    public void onNewToken(String token) {
        PushDeviceManager.INSTANCE.registerAsync(this);
    }
}
