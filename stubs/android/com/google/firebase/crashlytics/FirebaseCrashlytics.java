// Stand-in for com.google.firebase.crashlytics.FirebaseCrashlytics: keeps log lines and recorded exceptions in memory instead of reporting them.
package com.google.firebase.crashlytics;

import android.content.Context;
import android.util.Log;

import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.List;

public class FirebaseCrashlytics {

    private static FirebaseCrashlytics instance;

    private final Context applicationContext;
    private final List<String> logs = new ArrayList<>();
    private final List<Throwable> exceptions = new ArrayList<>();

    private FirebaseCrashlytics(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    public static synchronized FirebaseCrashlytics getInstance() {
        Context app = FirebaseApp.getInstance().getApplicationContext();
        // One instance per application object, so each new process (each Robolectric test) starts empty.
        if (instance == null || instance.applicationContext != app) {
            instance = new FirebaseCrashlytics(app);
        }
        return instance;
    }

    public void log(String message) {
        synchronized (this) {
            logs.add(message);
        }
    }

    public void recordException(Throwable throwable) {
        if (throwable == null) {
            Log.w("FirebaseCrashlytics", "A null value was passed to recordException. Ignoring.");
            return;
        }
        synchronized (this) {
            exceptions.add(throwable);
        }
    }

    /** Stand-in only: the lines passed to {@link #log(String)} so far, oldest first. */
    public synchronized List<String> getLogsForTest() {
        return new ArrayList<>(logs);
    }

    /** Stand-in only: the exceptions passed to {@link #recordException(Throwable)} so far, oldest first. */
    public synchronized List<Throwable> getRecordedExceptionsForTest() {
        return new ArrayList<>(exceptions);
    }
}
