// Stand-in for com.google.firebase.messaging.RemoteMessage: a received push message, its data map and its notification part.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the message's fields in a Bundle the way they arrive: data keys as they are, the message's own fields under
 * "google."/"gcm." names. Tests build one with {@link Builder} and hand it to the app's service:
 * {@code Robolectric.setupService(PushMessagingService.class).onMessageReceived(message)}.
 */
public final class RemoteMessage {

    private final Bundle bundle;
    private Map<String, String> data;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    /** The data payload: every entry but the message's own fields. */
    public synchronized Map<String, String> getData() {
        if (data == null) {
            Map<String, String> map = new HashMap<>();
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (value instanceof String && !isReserved(key)) {
                    map.put(key, (String) value);
                }
            }
            data = map;
        }
        return data;
    }

    /** The notification part, or null when the message carries data only. */
    public Notification getNotification() {
        String title = notificationField("title");
        String body = notificationField("body");
        if (title == null && body == null) {
            return null;
        }
        return new Notification(title, body);
    }

    private String notificationField(String name) {
        String value = bundle.getString("gcm.n." + name);
        return value != null ? value : bundle.getString("gcm.notification." + name);
    }

    private static boolean isReserved(String key) {
        return key.startsWith("google.") || key.startsWith("gcm.") || key.equals("from")
                || key.equals("message_type") || key.equals("collapse_key");
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }

    public static class Builder {
        private final Bundle bundle = new Bundle();
        private final Map<String, String> data = new HashMap<>();

        public Builder(String to) {
            bundle.putString("google.to", to);
        }

        public Builder addData(String key, String value) {
            data.put(key, value);
            return this;
        }

        public Builder setData(Map<String, String> data) {
            this.data.clear();
            this.data.putAll(data);
            return this;
        }

        public RemoteMessage build() {
            Bundle out = new Bundle(bundle);
            for (Map.Entry<String, String> e : data.entrySet()) {
                out.putString(e.getKey(), e.getValue());
            }
            return new RemoteMessage(out);
        }
    }
}
