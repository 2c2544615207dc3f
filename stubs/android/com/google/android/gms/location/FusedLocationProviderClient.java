// Stand-in for com.google.android.gms.location.FusedLocationProviderClient: serves locations from the platform LocationManager (no Google Play services here).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A run sets the device's place through the platform provider (under Robolectric: ShadowLocationManager
 * setLastKnownLocation / simulateLocation / setProviderEnabled).
 */
public class FusedLocationProviderClient {

    /** A last known fix younger than this answers getCurrentLocation at once. */
    private static final long CURRENT_MAX_AGE_MILLIS = 30_000;
    /** getCurrentLocation answers null when no fix comes within this time. */
    private static final long CURRENT_TIMEOUT_MILLIS = 30_000;

    /** Registrations by callback, shared by every client of the process as in the real service. */
    private static final Map<LocationCallback, LocationListener> registrations =
            Collections.synchronizedMap(new HashMap<>());

    private final LocationManager manager;

    FusedLocationProviderClient(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The newest fix any enabled provider holds, or null when there is none or location is off. */
    public Task<Location> getLastLocation() {
        try {
            return Tasks.forResult(newestKnown(manager.getProviders(true)));
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
    }

    /**
     * A fresh fix for the priority: a recent known one at once, else the next one a provider reports, or null when
     * location is off or nothing comes in time. Cancelling the token cancels the task.
     */
    public Task<Location> getCurrentLocation(int priority, CancellationToken token) {
        TaskCompletionSource<Location> source =
                token != null ? new TaskCompletionSource<>(token) : new TaskCompletionSource<>();
        List<String> providers = enabled(Priority.providersFor(priority));
        try {
            Location known = newestKnown(providers);
            if (providers.isEmpty() || (known != null && ageMillis(known) <= CURRENT_MAX_AGE_MILLIS)) {
                source.trySetResult(providers.isEmpty() ? null : known);
                return source.getTask();
            }
            Handler handler = new Handler(Looper.getMainLooper());
            LocationListener listener = new PlatformListener() {
                @Override
                public void onLocationChanged(Location location) {
                    finish(this, handler);
                    source.trySetResult(location);
                }
            };
            for (String provider : providers) {
                manager.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper());
            }
            handler.postDelayed(() -> {
                finish(listener, handler);
                source.trySetResult(null);
            }, CURRENT_TIMEOUT_MILLIS);
            if (token != null) {
                token.onCanceledRequested(() -> finish(listener, handler));
            }
        } catch (SecurityException e) {
            source.trySetException(e);
        }
        return source.getTask();
    }

    /**
     * Reports each fix of the request's providers to the callback on the looper (the main one when null), until
     * removeLocationUpdates or until the request's maximum number of updates is reached.
     */
    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        Looper target = looper != null ? looper : Looper.getMainLooper();
        removeLocationUpdates(callback);
        List<String> providers = Priority.providersFor(request.getPriority());
        LocationListener listener = new PlatformListener() {
            private int updates;
            private Boolean available;

            @Override
            public void onLocationChanged(Location location) {
                if (updates >= request.getMaxUpdates()) {
                    return;
                }
                if (++updates >= request.getMaxUpdates()) {
                    removeLocationUpdates(callback);
                }
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            }

            @Override
            public void onProviderEnabled(String provider) {
                reportAvailability();
            }

            @Override
            public void onProviderDisabled(String provider) {
                reportAvailability();
            }

            /** Tells the callback whether a provider of the request is on, when that has changed. */
            private void reportAvailability() {
                boolean now = !enabled(providers).isEmpty();
                if (registrations.get(callback) == this && (available == null || available != now)) {
                    available = now;
                    callback.onLocationAvailability(new LocationAvailability(now));
                }
            }
        };
        try {
            for (String provider : providers) {
                manager.requestLocationUpdates(provider, request.getIntervalMillis(), 0f, listener, target);
            }
        } catch (SecurityException e) {
            manager.removeUpdates(listener);
            return Tasks.forException(e);
        }
        registrations.put(callback, listener);
        new Handler(target).post(() -> listener.onProviderEnabled(null));
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = registrations.remove(callback);
        if (listener != null) {
            manager.removeUpdates(listener);
        }
        return Tasks.forResult(null);
    }

    private void finish(LocationListener listener, Handler handler) {
        manager.removeUpdates(listener);
        handler.removeCallbacksAndMessages(null);
    }

    private List<String> enabled(List<String> providers) {
        List<String> out = new ArrayList<>();
        for (String provider : providers) {
            if (manager.isProviderEnabled(provider)) {
                out.add(provider);
            }
        }
        return out;
    }

    private Location newestKnown(List<String> providers) {
        Location newest = null;
        for (String provider : providers) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || ageMillis(location) < ageMillis(newest))) {
                newest = location;
            }
        }
        return newest;
    }

    private static long ageMillis(Location location) {
        if (location.getElapsedRealtimeNanos() > 0) {
            return (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) / 1_000_000L;
        }
        return System.currentTimeMillis() - location.getTime();
    }

    /** The platform listener's other calls are of no use here. */
    private abstract static class PlatformListener implements LocationListener {
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }
}
