// Stand-in for com.google.android.gms.location.Priority: the accuracy levels a location request can ask for.
package com.google.android.gms.location;

import android.location.LocationManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class Priority {

    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;
    public static final int PRIORITY_LOW_POWER = 104;
    public static final int PRIORITY_PASSIVE = 105;

    private Priority() {
    }

    /** Stand-in: the platform providers that serve a priority, best first. */
    static List<String> providersFor(int priority) {
        switch (priority) {
            case PRIORITY_HIGH_ACCURACY:
                return Arrays.asList(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER);
            case PRIORITY_LOW_POWER:
                return Collections.singletonList(LocationManager.NETWORK_PROVIDER);
            case PRIORITY_PASSIVE:
                return Collections.singletonList(LocationManager.PASSIVE_PROVIDER);
            // In this stub, PRIORITY_BALANCED_POWER_ACCURACY and any unlisted value map to the
            // network provider, then GPS; the real class maps no priority to platform providers.
            default:
                return Arrays.asList(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER);
        }
    }
}
