/*
 * Builds a NotificationChannel without registering it; it takes effect only after
 * NotificationManager.createNotificationChannel.
 */
package com.norrator.base;

import android.app.NotificationChannel;

public abstract class NotificationChannels {

    public static NotificationChannel createChannel(String channelId, CharSequence name, int importance) {
        return new NotificationChannel(channelId, name, importance);
    }

}
