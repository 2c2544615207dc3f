package com.norrator.getweatherAPP;

import com.norrator.base.AppUtils;
import com.norrator.base.NotificationHelper;
import com.norrator.base.RegionAwareBase;
import com.norrator.getweatherAPP.report.ActivityTracker;
import com.norrator.getweatherAPP.report.ReportFacade;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/**
 * The application: the region and loading state of RegionAwareBase, the app's settings that the
 * screens ask for, and what has to start with the process.
 */
public class GetWeatherApplication extends RegionAwareBase {

    /** The review prompt is offered again only this long after the last one (90 days). */
    private static final long RATING_INTERVAL_MS = 90L * 24 * 60 * 60 * 1000;

    private JSONArray cityEntries;

    @Override
    public void onCreate() {
        super.onCreate();
        ReportFacade.initCaches(this);
        registerActivityLifecycleCallbacks(ActivityTracker.INSTANCE);
        try {
            NotificationHelper.INSTANCE.registerNotificationChannels(this, new JSONArray(PushMessagingService.CHANNELS));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean shouldPromptRating() {
        return System.currentTimeMillis() - AppUtils.getLastReviewTime(this) > RATING_INTERVAL_MS;
    }

    /** Seconds a WebView's cache is kept before it is cleared (one day). */
    public long getWebViewCacheExpireTime() {
        return 24 * 60 * 60;
    }

    /** Seconds between two interstitial ads. */
    public long getUpdateAdDuration() {
        return 300;
    }

    /**
     * The postal-code table that ships in assets/postcodes.json: {"postcode": "100", "city":
     * "臺北市,中正區"} per entry; null when it cannot be read.
     */
    public JSONArray getCityEntries() {
        if (cityEntries == null) {
            try (InputStream in = getAssets().open("postcodes.json")) {
                cityEntries = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            } catch (IOException | JSONException e) {
                return null;
            }
        }
        return cityEntries;
    }
}
