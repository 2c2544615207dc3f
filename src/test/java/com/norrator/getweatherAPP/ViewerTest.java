/*
 * Checks the viewer screen: pages the home screen's WebView client routes to it, the built-in
 * pages some link keywords map to, and the review prompt. That prompt shows once when the viewer
 * opens after the stored home-visit count reaches three, then stays quiet.
 */
package com.norrator.getweatherAPP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The in-app page (viewer) as the home page's links open it, and the review prompt keyed to it. */
@RunWith(RobolectricTestRunner.class)
public class ViewerTest {
    private Application app;

    @Before
    public void setUp() {
        app = AppRun.returningUser();
    }

    /**
     * Builds a fresh home screen for each link and passes the url through its WebView client. It
     * returns the started intent, so the viewer is built exactly as that client would launch it.
     */
    private Intent linkFromHome(String url) {
        websnap home = Robolectric.buildActivity(websnap.class).setup().get();
        WebView page = home.findViewById(R.id.browser);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
        return shadowOf(app).getNextStartedActivity();
    }

    private static ScriptRecordingWebView web(viewer activity) {
        return AppRun.web((WebView) activity.findViewById(R.id.browser));
    }

    @Test
    public void pageLink_isLoadedInTheViewer() {
        viewer activity = Robolectric.buildActivity(viewer.class, linkFromHome("http://xja.forecast-app.example/data_show?t=lhelp")).setup().get();
        // An ordinary page link keeps its full url through to the viewer's load.
        assertEquals("http://xja.forecast-app.example/data_show?t=lhelp", web(activity).getLastLoadedUrl());
    }

    @Test
    public void appKeywordLinks_showTheAppsOwnPages() {
        viewer about = Robolectric.buildActivity(viewer.class, linkFromHome("http://xabout")).setup().get();
        // Keyword links load generated HTML rather than a url. The content must equal
        // WeatherPages' page for the same index.
        assertEquals(WeatherPages.getPageHtml(4), web(about).getLastLoadDataWithBaseURL().data);
        viewer satellite = Robolectric.buildActivity(viewer.class, linkFromHome("http://xsat")).setup().get();
        assertEquals(WeatherPages.getPageHtml(6), web(satellite).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void reviewPrompt_comesOnTheViewerAfterThreeHomeVisits_thenRests() {
        // apply updates the in-memory preferences at once, so the viewer built next already reads
        // the count of 3.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("last_review_count", 3).apply();
        Robolectric.buildActivity(viewer.class, new Intent(app, viewer.class).putExtra("_url", "https://forecast.example/x")).setup();
        AppRun.settle();
        // The thanks toast marks that the prompt ran, and the application then reports no further
        // prompt is due.
        assertEquals("感謝您的評分！", ShadowToast.getTextOfLatestToast());
        assertFalse(((GetWeatherApplication) app).shouldPromptRating());
        // Clearing recorded toasts lets the zero count below refer only to the second viewer.
        ShadowToast.reset();
        Robolectric.buildActivity(viewer.class, new Intent(app, viewer.class).putExtra("_url", "https://forecast.example/y")).setup();
        AppRun.settle();
        assertTrue(ShadowToast.shownToastCount() == 0);
    }
}
