/*
 * Rate-limits interstitial ads. The time of the last shown ad is kept in private preferences.
 * loadInterstitial loads only once enough time has passed, and it shows the ad and records the
 * time only if the activity is still alive when the ad arrives.
 */
package com.norrator.base;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.norrator.getweatherAPP.GetWeatherApplication;
import com.norrator.getweatherAPP.report.ReportFacade;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public abstract class InterstitialAdHelper {

    /**
     * Returns false while ReportFacade reports ready; otherwise compares elapsed milliseconds with
     * the application's update duration times 1000, so 60 gives 60000. The activity's application
     * must be a GetWeatherApplication or the cast throws.
     */
    public static boolean shouldShowInterstitial(Activity activity) {
        if (ReportFacade.isReady()) {
            return false;
        }

        SharedPreferences pref = activity.getSharedPreferences("pref_get_weather_main_", Context.MODE_PRIVATE);
        // A missing entry reads as 0, so the first check passes.
        long lastRequestTime = pref.getLong("last_request_interstitial_ad", 0L);
        long updateDuration = ((GetWeatherApplication) activity.getApplication()).getUpdateAdDuration() * 1000L;
        long currentTime = System.currentTimeMillis();

        return (currentTime - lastRequestTime) >= updateDuration;
    }

    public static void recordInterstitialShown(Activity activity) {
        SharedPreferences pref = activity.getSharedPreferences("pref_get_weather_main_", Context.MODE_PRIVATE);
        pref.edit().putLong("last_request_interstitial_ad", System.currentTimeMillis()).apply();
    }

    public static void loadInterstitial(Activity activity, String adUnitId) {
        if (!shouldShowInterstitial(activity)) {
            return;
        }

        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(activity, adUnitId, adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        if (!activity.isFinishing() && !activity.isDestroyed()) {
                            interstitialAd.show(activity);
                            // Recorded only on show, so failed loads or closing activities do not
                            // start the wait.
                            recordInterstitialShown(activity);
                        }
                    }
                });
    }
}
