/*
 * Base activity that inflates the view layout and keeps its browser WebView and the "_url" intent
 * extra in fields for subclasses. It also forwards pause, resume and destroy to the superclass's
 * adView when one is present.
 */
package com.norrator.base;

import android.os.Bundle;
import android.webkit.WebView;

import com.norrator.getweatherAPP.R;

public abstract class WebViewActivity extends BaseActivity {

    protected WebView webView = null;
    protected String url = null;

    @Override
    protected int getLayoutId() {
        return R.layout.view;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        webView = findViewById(R.id.browser);

        // url stays null without extras; onCreate only stores it and loads nothing.
        if (getIntent() != null && getIntent().getExtras() != null) {
            url = getIntent().getExtras().getString("_url");
            Logger.info("AbsWebViewActivity", "url : " + url);
        }
    }

    @Override
    protected void onDestroy() {
        // The ad view is paused and destroyed before the superclass call, and resumed after it.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }
}
