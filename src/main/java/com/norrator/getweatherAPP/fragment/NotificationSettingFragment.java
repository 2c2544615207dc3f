/*
 * Turns the notification choices on a preference screen into Firebase Cloud Messaging topic
 * subscriptions. onCreatePreferences inflates the preference XML and then registers a listener on
 * the screen's SharedPreferences, so every later change runs onPreferenceChanged with the changed
 * key. Each of four list keys drives a pair of topics: "0" leaves both, "1" joins topic 1 and
 * leaves topic 2, and "2" does the reverse. One boolean key drives a single sleep topic. Values
 * already stored when the screen opens are not re-applied; only changes made afterwards reach the
 * topics.
 */
package com.norrator.getweatherAPP.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import com.norrator.base.Logger;
import com.google.firebase.messaging.FirebaseMessaging;

public final class NotificationSettingFragment extends PreferenceFragmentCompat {
    /**
     * Kept in a field so it stays reachable as long as the fragment does, since SharedPreferences
     * does not hold a strong reference to its listeners; a lambda created inline at registration
     * could be collected and stop firing.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener listener = (p, k) -> onPreferenceChanged(p, k);
    /**
     * Static because it needs nothing from the fragment. Every changed key is logged, but only the
     * five keys below lead to subscription calls, and any other key ends without one.
     */
    private static final void onPreferenceChanged(SharedPreferences prefs, String key) {
        String list;
        Logger.info("NotificationSettingFragment", key + " changed");
        // A switch on a null String throws NullPointerException, so a null key is skipped here.
        if (key != null) {
            switch (key) {
                case "pushgetweatherlist":
                    // If the key has no stored value, "1" is assumed, which leads to joining topic
                    // 1.
                    String getweather = prefs.getString(key, "1");
                    if (getweather == null)
                        break;
                    // Any value other than "0", "1" or "2" reaches the break below without
                    // changing a subscription.
                    switch (getweather) {
                        case "0":
                            FirebaseMessaging.getInstance().unsubscribeFromTopic("WEATHER_PUSH_GETWEATHER1");
                            FirebaseMessaging.getInstance().unsubscribeFromTopic("WEATHER_PUSH_GETWEATHER2");
                            return;
                        // Example: switching from "2" to "1" subscribes to
                        // WEATHER_PUSH_GETWEATHER1 and unsubscribes from WEATHER_PUSH_GETWEATHER2,
                        // so the topic joined for the old choice is left.
                        case "1":
                            FirebaseMessaging.getInstance().subscribeToTopic("WEATHER_PUSH_GETWEATHER1");
                            FirebaseMessaging.getInstance().unsubscribeFromTopic("WEATHER_PUSH_GETWEATHER2");
                            return;
                        case "2":
                            FirebaseMessaging.getInstance().subscribeToTopic("WEATHER_PUSH_GETWEATHER2");
                            FirebaseMessaging.getInstance().unsubscribeFromTopic("WEATHER_PUSH_GETWEATHER1");
                            return;
                    }
                    break;
                // Same three-way pattern as above, applied to the WARNING topic pair; the two list
                // keys after it repeat the pattern with their own pairs.
                case "pushcwblist":
                    list = prefs.getString(key, "1");
                    if (list == null)
                        break;
                    switch (list) {
                        case "0":
                            FirebaseMessaging.getInstance().unsubscribeFromTopic("WEATHER_PUSH_WARNING1");
                            FirebaseMessaging.getInstance().unsubscribeFromTopic("WEATHER_PUSH_WARNING2");
                            return;
                        case "1":
                            FirebaseMessaging.getInstance().subscribeToTopic("WEATHER_PUSH_WARNING1");
                            FirebaseMessaging.getInstance().unsubscribeFromTopic("WEATHER_PUSH_WARNING2");
                            return;
                        case "2":
                            FirebaseMessaging.getInstance().subscribeToTopic("WEATHER_PUSH_WARNING2");
                            FirebaseMessaging.getInstance().unsubscribeFromTopic("WEATHER_PUSH_WARNING1");
                            return;
                    }
                    break;
                case "pushdrlist":
                    list = prefs.getString(key, "1");
                    if (list == null)
                        break;
                    switch (list) {
                        case "0":
                            FirebaseMessaging.getInstance().unsubscribeFromTopic("WEATHER_PUSH_REPOTER1");
                            FirebaseMessaging.getInstance().unsubscribeFromTopic("WEATHER_PUSH_REPOTER2");
                            return;
                        case "1":
                            FirebaseMessaging.getInstance().subscribeToTopic("WEATHER_PUSH_REPOTER1");
                            FirebaseMessaging.getInstance().unsubscribeFromTopic("WEATHER_PUSH_REPOTER2");
                            return;
                        case "2":
                            FirebaseMessaging.getInstance().subscribeToTopic("WEATHER_PUSH_REPOTER2");
                            FirebaseMessaging.getInstance().unsubscribeFromTopic("WEATHER_PUSH_REPOTER1");
                            return;
                    }
                    break;
                case "pushweatherrisklist":
                    list = prefs.getString(key, "1");
                    if (list == null)
                        break;
                    switch (list) {
                        case "0":
                            FirebaseMessaging.getInstance().unsubscribeFromTopic("WEATHERRISK_PUSH_REPOTER1");
                            FirebaseMessaging.getInstance().unsubscribeFromTopic("WEATHERRISK_PUSH_REPOTER2");
                            return;
                        case "1":
                            FirebaseMessaging.getInstance().subscribeToTopic("WEATHERRISK_PUSH_REPOTER1");
                            FirebaseMessaging.getInstance().unsubscribeFromTopic("WEATHERRISK_PUSH_REPOTER2");
                            return;
                        case "2":
                            FirebaseMessaging.getInstance().subscribeToTopic("WEATHERRISK_PUSH_REPOTER2");
                            FirebaseMessaging.getInstance().unsubscribeFromTopic("WEATHERRISK_PUSH_REPOTER1");
                            return;
                    }
                    break;
                case "pushsleepno":
                    // The sense is inverted: with the switch on, or unset and so defaulting to
                    // true, the device leaves WEATHER_PUSH_SLEEPON, and turning the switch off
                    // joins that topic.
                    if (prefs.getBoolean(key, true))
                        FirebaseMessaging.getInstance().unsubscribeFromTopic("WEATHER_PUSH_SLEEPON");
                    else
                        FirebaseMessaging.getInstance().subscribeToTopic("WEATHER_PUSH_SLEEPON");
                    break;
            }
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(com.norrator.getweatherAPP.R.xml.preferences, rootKey);

        SharedPreferences p = getPreferenceManager().getSharedPreferences();
        // If no SharedPreferences is available, no listener is registered and changes made on this
        // screen never reach the topics.
        if (p != null)
            p.registerOnSharedPreferenceChangeListener(listener);
    }
}
