// Stand-in for com.google.android.gms.location.LocationSettingsResponse: the answer of a settings check that found the settings fit.
package com.google.android.gms.location;

public class LocationSettingsResponse {

    LocationSettingsResponse() {
    }
}
