/*
 * Makes every Geocoder the app creates answer with addresses a test supplies, or fail with a
 * message, through state shared across all instances. A test calls answer or fail before the app
 * looks up, and the resetter clears both after each test.
 */
package com.norrator.getweatherAPP;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.List;

/** The device's geocoder for tests: every Geocoder the app makes answers with the addresses a test gave. */
@Implements(Geocoder.class)
public class PlacedGeocoder {
    /**
     * Static, so each Geocoder instance sees the same list.
     */
    private static final List<Address> addresses = new ArrayList<>();
    private static String error;

    /**
     * Replaces rather than appends, so a later answer hides an earlier one.
     */
    public static void answer(List<Address> list) {
        addresses.clear();
        addresses.addAll(list);
    }

    /** The asynchronous lookup fails with this message. */
    public static void fail(String message) {
        error = message;
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        // Returns a copy of at most maxResults entries: with three answered and maxResults 1, only
        // the first comes back.
        return new ArrayList<>(addresses.subList(0, Math.min(maxResults, addresses.size())));
    }

    @Implementation
    protected void getFromLocation(double latitude, double longitude, int maxResults, Geocoder.GeocodeListener listener) {
        // A set error wins over any answered addresses.
        if (error != null) listener.onError(error);
        else listener.onGeocode(getFromLocation(latitude, longitude, maxResults));
    }

    /**
     * Robolectric runs this between tests, so one test's answers never reach the next.
     */
    @Resetter
    public static void reset() {
        addresses.clear();
        error = null;
    }
}
