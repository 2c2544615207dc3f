// Stand-in for com.google.android.gms.location.SettingsClient: checks the device's location settings against location requests.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import androidx.core.location.LocationManagerCompat;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SettingsClient {

    private final Context context;

    SettingsClient(Context context) {
        this.context = context;
    }

    /**
     * Succeeds when location is on and, for each request, one platform provider of its priority is enabled. Otherwise
     * fails with a ResolvableApiException (RESOLUTION_REQUIRED) whose resolution opens the system location settings.
     */
    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean fits = manager != null && LocationManagerCompat.isLocationEnabled(manager);
        for (LocationRequest locationRequest : request.getLocationRequests()) {
            if (!fits) {
                break;
            }
            boolean served = false;
            for (String provider : Priority.providersFor(locationRequest.getPriority())) {
                served |= manager.isProviderEnabled(provider);
            }
            fits = served;
        }
        if (fits) {
            return Tasks.forResult(new LocationSettingsResponse());
        }
        PendingIntent resolution = PendingIntent.getActivity(context, 0,
                new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE);
        return Tasks.forException(new ResolvableApiException(
                new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, "RESOLUTION_REQUIRED", resolution)));
    }
}
