// Stand-in for com.google.android.gms.ads.interstitial.InterstitialAd: full-screen ads; none is served, so each load reports "no fill".
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAd {

    private static final List<String> requestedAdUnits = new ArrayList<>();

    /** Answers later on the main thread with the "no fill" error; onAdLoaded is never called. */
    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        synchronized (requestedAdUnits) {
            requestedAdUnits.add(adUnitId);
        }
        new Handler(Looper.getMainLooper()).post(() -> callback.onAdFailedToLoad(
                new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill.", "com.google.android.gms.ads")));
    }

    public abstract void show(Activity activity);

    /** Stand-in only, for tests: the ad unit of every load asked for in this process, oldest first. */
    public static List<String> getRequestedAdUnitsForTest() {
        synchronized (requestedAdUnits) {
            return new ArrayList<>(requestedAdUnits);
        }
    }
}
