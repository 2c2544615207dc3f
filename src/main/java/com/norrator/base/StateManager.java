package com.norrator.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Location;

import androidx.preference.PreferenceManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Locale;

import location.LocationSnapshot;

/**
 * Typed access to the location-related preferences.
 */
public abstract class StateManager {
    /**
     * This is the default for both the country and city keys. A stored country equal to it means
     * auto-locate.
     */
    private static final String AUTO_LOCATE = "自動定位";

    private static final String PREF_KEY_SET_DEFAULT_CITY = "setdefaultcity";
    private static final String PREF_KEY_SET_DEFAULT_COUNTRY = "setdefaultcountry";
    /**
     * This defaults to false when unset.
     */
    private static final String PREF_KEY_PLACE_CHANGE_NOTICE = "placechangenotice";
    private static final String PREF_KEY_DEFAULT_COUNTRY_ITEM = "setdefaultcountryitem";
    private static final String PREF_KEY_DEFAULT_CITY_ITEM = "setdefaultcityitem";
    private static final String PREF_KEY_SHOW_RADAR_CARD = "home_radar_card";

    /**
     * Loads cached address info from shared preferences.
     *
     * @param ctx current context used for retrieving shared preferences
     * @param location current location
     */
    public static Address getCachedAddress(final Context ctx, final Location location) {
        /*
         * look for cached address info keyed by the location's quad key; return null if none is cached
         */
        final SharedPreferences logs = ctx.getSharedPreferences("locationlog", Context.MODE_PRIVATE);
        // Zoom 15 must match saveCurrentLocation, or cached entries will never be found.
        final String quadKey = AppUtils.toTileQuadKey(location.getLatitude(), location.getLongitude(), 15);
        final String city = logs.getString(quadKey, "");
        // Values are stored as "county:region". An empty value or one without ':' gives null, and
        // for "A:B:C" only A and B are used.
        final String[] locations = city.split(":");

        if (city.isEmpty() || (locations.length < 2)) {
            return null;
        }

        // The locale is always Taiwan, regardless of the device locale.
        final Address address = new Address(Locale.TAIWAN);
        address.setAdminArea(locations[0]);
        address.setLocality(locations[1]);
        address.setLatitude(location.getLatitude());
        address.setLongitude(location.getLongitude());

        return address;
    }

    private static String getDefaultCity(final Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString(PREF_KEY_SET_DEFAULT_CITY, AUTO_LOCATE);
    }

    private static String getDefaultCountry(final Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString(PREF_KEY_SET_DEFAULT_COUNTRY, AUTO_LOCATE);
    }

    public static LocationSnapshot getDefaultLocation(final Context ctx) {
        return new LocationSnapshot(getDefaultCountry(ctx), getDefaultCity(ctx));
    }

    public static boolean isAutoLocate(final Context ctx) {
        // Only the country key decides this; the city value is ignored.
        return AUTO_LOCATE.equals(PreferenceManager.getDefaultSharedPreferences(ctx).getString(PREF_KEY_SET_DEFAULT_COUNTRY, AUTO_LOCATE));
    }

    public static boolean isLocationChangeNoticeEnabled(final Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(PREF_KEY_PLACE_CHANGE_NOTICE, false);
    }

    public static boolean isRadarCardEnabled(final Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(PREF_KEY_SHOW_RADAR_CARD, true);
    }

    /**
     * In auto-locate mode every place matches. Otherwise both names must equal the stored ones
     * exactly, so a null argument gives false.
     */
    public static boolean matchesDefault(final Context ctx, final String country, final String region) {
        if (isAutoLocate(ctx)) {
            return true;
        }

        return getDefaultCountry(ctx).equals(country) && getDefaultCity(ctx).equals(region);
    }

    /**
     * Sets the current location, stored in the preferences keyed by its quad key.
     *
     * @param ctx current context
     * @param county the county to set
     * @param region the region to set
     */
    public static void saveCurrentLocation(final Context ctx, final String county, final String region, double lat, double lng) {
        // use shared-preference to store the most recent location
        final String quadKey = AppUtils.toTileQuadKey(lat, lng, 15);

        // In this case nothing is written, any earlier entry for the tile is kept, and the event
        // is reported.
        if ((county == null) || (region == null) || county.isEmpty() || region.isEmpty()) {
            FirebaseCrashlytics.getInstance().log("setCurrentLocation without county and district information, quadKey:" + quadKey + ", latitude:" + lat + " ,longitude:" + lng);
            FirebaseCrashlytics.getInstance().recordException(new Exception("Exception in setCurrentLocation"));
            return;
        }

        // For example, "A" and "B" become "A:B". A ':' inside county would shift the parts on
        // read.
        final String areaName = county + ":" + region;
        ctx.getSharedPreferences("locationlog", Context.MODE_PRIVATE).edit().putString(quadKey, areaName).apply();
    }

    public static void setRadarCardEnabled(final Context ctx, final boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean(PREF_KEY_SHOW_RADAR_CARD, enabled).apply();
    }

    /**
     * Specifies the default location, its country and its city.
     *
     * @param ctx current context
     * @param defaultCountry the default country
     * @param defaultCity the default city
     * @param changeNotice true if the user wants to be notified of location changes
     * @param countryIndex the index of the default country from a spinner
     * @param cityIndex the index of a default city from a spinner
     */
    public static void saveDefaultSelection(final Context ctx, final String defaultCountry, final String defaultCity,
            final boolean changeNotice, final int countryIndex, final int cityIndex) {
        Logger.info("StateManager", "defaultCountry : " + defaultCountry);
        Logger.info("StateManager", "defaultCity : " + defaultCity);
        Logger.info("StateManager", "locationChangeNotice ? " + changeNotice);
        Logger.info("StateManager", "defaultCountryItem : " + countryIndex);
        Logger.info("StateManager", "defaultCityItem : " + cityIndex);

        // All five values go into one apply, so they are stored together.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putString(PREF_KEY_SET_DEFAULT_CITY, defaultCity)
                .putString(PREF_KEY_SET_DEFAULT_COUNTRY, defaultCountry)
                .putBoolean(PREF_KEY_PLACE_CHANGE_NOTICE, changeNotice)
                .putInt(PREF_KEY_DEFAULT_COUNTRY_ITEM, countryIndex)
                .putInt(PREF_KEY_DEFAULT_CITY_ITEM, cityIndex)
                .apply();
    }

    /**
     * The notice flag and spinner indices are left unchanged and may no longer match the stored
     * names.
     */
    public static void saveDefaultLocation(final Context ctx, final String county, final String district) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putString(PREF_KEY_SET_DEFAULT_COUNTRY, county)
                .putString(PREF_KEY_SET_DEFAULT_CITY, district)
                .apply();
    }
}
