// Stand-in for Firebase's FirebaseApp (firebase-common): the default app and the application Context it holds.
package com.google.firebase;

import android.content.Context;

/**
 * Only the default app. As the real library is started by its own init provider before any app
 * code runs, {@link #getInstance()} finds the application Context itself when nobody called
 * {@link #initializeApp(Context)}. A new Application in the same process (a new test) gets a new
 * default app, so state kept per app (per install) starts afresh.
 */
public class FirebaseApp {
    private static FirebaseApp defaultApp;
    private final Context applicationContext;

    private FirebaseApp(Context context) {
        Context app = context.getApplicationContext();
        this.applicationContext = app != null ? app : context;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (defaultApp == null) defaultApp = new FirebaseApp(context);
        return defaultApp;
    }

    public static synchronized FirebaseApp getInstance() {
        Context app = currentApplication();
        if (defaultApp == null || (app != null && app != defaultApp.applicationContext)) {
            if (app == null) {
                throw new IllegalStateException("Default FirebaseApp is not initialized in this process.");
            }
            defaultApp = new FirebaseApp(app);
        }
        return defaultApp;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    private static Context currentApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}
