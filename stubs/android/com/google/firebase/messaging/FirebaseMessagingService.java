// Stand-in for com.google.firebase.messaging.FirebaseMessagingService: the service base class the app's push service extends.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Nothing delivers pushes here; a test creates the app's service and calls {@link #onMessageReceived(RemoteMessage)}
 * (or {@link #onNewToken(String)}) on it, e.g. {@code Robolectric.setupService(PushMessagingService.class)}.
 */
public class FirebaseMessagingService extends Service {

    /** Called for each message that arrives while the app runs. */
    public void onMessageReceived(RemoteMessage message) {
    }

    /** Called when the install gets a new registration token. */
    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
