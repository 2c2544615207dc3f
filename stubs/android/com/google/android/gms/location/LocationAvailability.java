// Stand-in for com.google.android.gms.location.LocationAvailability: whether locations can be had now.
package com.google.android.gms.location;

/**
 * Unlike the library's class, this is not Parcelable.
 */
public final class LocationAvailability {

    private final boolean available;

    LocationAvailability(boolean available) {
        this.available = available;
    }

    public boolean isLocationAvailable() {
        return available;
    }

    @Override
    public String toString() {
        return "LocationAvailability[available: " + available + "]";
    }
}
