// Stand-in for com.google.firebase.messaging.FirebaseMessaging: a registration token made once per install and the subscribed topics, both kept in the app's preferences.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class FirebaseMessaging {

    private static final String PREFS = "com.google.firebase.messaging";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_TOPICS = "topics";

    private static FirebaseMessaging instance;

    private final Context applicationContext;
    private final SharedPreferences prefs;

    private FirebaseMessaging(Context applicationContext) {
        this.applicationContext = applicationContext;
        this.prefs = applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized FirebaseMessaging getInstance() {
        Context app = FirebaseApp.getInstance().getApplicationContext();
        // One instance per application object, so each new process (each Robolectric test) reads its own preferences.
        if (instance == null || instance.applicationContext != app) {
            instance = new FirebaseMessaging(app);
        }
        return instance;
    }

    /** The install's token: made on first use and kept, so every later call answers the same. */
    public Task<String> getToken() {
        synchronized (this) {
            String token = prefs.getString(KEY_TOKEN, null);
            if (token == null) {
                token = newToken();
                prefs.edit().putString(KEY_TOKEN, token).apply();
            }
            return Tasks.forResult(token);
        }
    }

    public Task<Void> subscribeToTopic(String topic) {
        return updateTopic(topic, true);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        return updateTopic(topic, false);
    }

    private synchronized Task<Void> updateTopic(String topic, boolean subscribe) {
        if (topic != null && topic.startsWith("/topics/")) {
            topic = topic.substring("/topics/".length());
        }
        Set<String> topics = new HashSet<>(prefs.getStringSet(KEY_TOPICS, Collections.<String>emptySet()));
        if (subscribe) {
            topics.add(topic);
        } else {
            topics.remove(topic);
        }
        prefs.edit().putStringSet(KEY_TOPICS, topics).apply();
        return Tasks.forResult(null);
    }

    /** Stand-in only: the topics this install is subscribed to now. */
    public synchronized Set<String> getSubscribedTopicsForTest() {
        return new HashSet<>(prefs.getStringSet(KEY_TOPICS, Collections.<String>emptySet()));
    }

    /** An install id, a colon and a long random part, shaped like the tokens the service hands out. */
    private static String newToken() {
        SecureRandom random = new SecureRandom();
        byte[] id = new byte[16];
        byte[] body = new byte[100];
        random.nextBytes(id);
        random.nextBytes(body);
        int flags = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
        return Base64.encodeToString(id, flags) + ":APA91b" + Base64.encodeToString(body, flags);
    }
}
