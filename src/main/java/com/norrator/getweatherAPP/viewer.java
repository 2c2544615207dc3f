/*
 * Hosts a single web page with an action bar and a banner ad, and logs a screen view on every
 * resume. onCreate first lets WebViewActivity set up its own state, then installs the web and
 * chrome clients, and then chooses what to load. Three keyword prefixes are answered with HTML
 * built in the app, loaded against the assets folder. Any other non-null url is fetched as is, and
 * a null url leaves the view empty.
 */
package com.norrator.getweatherAPP;

import android.os.Bundle;
import android.webkit.WebView;

import com.norrator.base.WebChromeClientBase;
import com.norrator.base.WebViewActivity;
import com.norrator.getweatherAPP.report.AnalyticsLogger;

import java.lang.ref.WeakReference;

/**
 * The in-app web page: shows the "_url" extra (or, for the app's own keyword links, its local page)
 * and logs the "_screen" extra as the screen name.
 */
public class viewer extends WebViewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A weak reference lets the base context be collected once the activity goes away.
        contextRef = new WeakReference<>(getBaseContext());
        adContainer = findViewById(R.id.adView);

        initWebView(webView);
        if (webView != null) {
            webView.setWebViewClient(new ErrorHandlingWebViewClient(this) {
                @Override
                protected boolean handleUrl(WebView view, String url) {
                    return false;
                }
            });
            WebChromeClientBase webChromeClient = new WebChromeClientBase();
            webChromeClient.setActionBar(actionBar);
            webChromeClient.setActivity(this);
            webView.setWebChromeClient(webChromeClient);

            if (url != null && url.startsWith("http://xabout")) {
                webView.loadDataWithBaseURL("file:///android_asset/", WeatherPages.getPageHtml(4), "text/html", "UTF-8", url);
            } else if (url != null && url.startsWith("http://xsat")) {
                webView.loadDataWithBaseURL("file:///android_asset/", WeatherPages.getPageHtml(6), "text/html", "UTF-8", url);
            } else if (url != null && url.startsWith("http://xforcastpic")) {
                webView.loadDataWithBaseURL("file:///android_asset/", WeatherPages.getPageHtml(7), "text/html", "UTF-8", url);
            } else if (url != null) {
                webView.loadUrl(url);
            }
        }

        // This runs even when webView is null, so the ad still loads without a page.
        loadBannerAd(getString(R.string.admob_banner_1_ad_unit_id));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read on each resume, so coming back to this screen logs it again.
        String screen = getIntent().getStringExtra("_screen");
        if (screen != null) {
            AnalyticsLogger.logScreenView(this, screen);
        }
    }
}
