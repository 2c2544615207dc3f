/*
 * Base activity that gives subclasses a layout, action bar, status bar colour, a rotating progress
 * indicator, web view settings, an adaptive banner ad and Play in-app review prompting. onCreate
 * inflates the layout from getLayoutId and looks up the progress views and preferences that
 * showProgress, markFirstLaunchDone and loadBannerAd rely on later, so subclasses must call
 * super.onCreate before using them. Each onResume removes the banner once ReportFacade reports
 * ready, then runs the review check, which counts visits in one subclass and prompts in another.
 * Two nested helpers send web view errors to a bundled error page and load URLs through the shared
 * RetrofitClient while showing progress.
 */
package com.norrator.base;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.norrator.getweatherAPP.GetWeatherApplication;
import com.norrator.getweatherAPP.R;
import com.norrator.getweatherAPP.report.ReportFacade;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import ui.dialog.InfoDialogFragment;
import retrofit2.Callback;
import web.AssetFileLoader;

public abstract class BaseActivity extends AppCompatActivity {

    private static final String TAG = "BaseActivity";
    /**
     * Static, so it counts onStart calls across every subclass instance in the process; onStart
     * asks for notification permission only when it reaches exactly 3.
     */
    protected static int startCount = 0;
    /**
     * Static flag that keeps the review counter from being raised more than once per process, even
     * across different activity instances.
     */
    private static boolean reviewCounted = false;
    /**
     * Created in requestReviewInfo and reused by startReviewFlow; stays null until a review is
     * requested.
     */
    ReviewManager reviewManager;
    protected RegionAwareBase app;
    protected WeakReference<Context> contextRef = null;
    protected ActionBar actionBar = null;
    /**
     * Mirrors the "firstLunch" preference; read in onCreate and refreshed by markFirstLaunchDone.
     */
    protected boolean isFirstLaunch = true;
    protected View progressPanel = null;
    protected ImageView progressIcon = null;
    protected RotateAnimation progressAnimation = null;
    /**
     * Filled by the review request's completion listener before startReviewFlow runs; while it is
     * null the flow is skipped.
     */
    ReviewInfo reviewInfo = null;
    protected SharedPreferences preferences = null;
    protected AdView adView = null;
    protected ViewGroup adContainer = null;
    protected ActivityResultLauncher<Intent> cityPickerLauncher = null;

    /**
     * Decides by the runtime class's simple name. A class named "viewer" prompts once the stored
     * "last_review_count" reaches "rating_count" (default 3): counts 2 against 3 return false, 3
     * against 3 return true. A class named "websnap" never prompts but raises the counter, at most
     * once per process. Any other class returns false, and so does every class when the
     * application declines rating prompts.
     */
    private boolean shouldRequestReview() {
        Logger.info(TAG, "isValidToGo invoked");

        if (!((GetWeatherApplication) getApplication()).shouldPromptRating()) {
            return false;
        }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        int lastCount = pref.getInt("last_review_count", 0);
        final String simpleName = this.getClass().getSimpleName();
        Logger.info(TAG, "lastCount : " + lastCount);

        switch (simpleName) {
            case "viewer":
                final int configCount = pref.getInt("rating_count", 3);

                Logger.info(TAG, "lastCount >= configCount ? " + (lastCount >= configCount));
                return lastCount >= configCount;
            case "websnap":
                if (!reviewCounted) {
                    // only increase once when invoked repeatedly
                    pref.edit().putInt("last_review_count", lastCount + 1).apply();
                    // Set only after the write, so later resumes in this process leave the count
                    // alone.
                    reviewCounted = true;
                }
                return false;
            default:
                return false;
        }
    }

    // invoked once the review info has been obtained
    private void startReviewFlow() {
        Logger.info(TAG, "startReviewFlow invoked!!");
        if (this.reviewInfo != null) {
            // The launch time is stored before the flow starts, so it is recorded even if the flow
            // later fails.
            AppUtils.setLastReviewTime(contextRef.get(), System.currentTimeMillis());
            Task<Void> flow = reviewManager.launchReviewFlow(this, this.reviewInfo);
            AppCompatActivity activity = this;
            // The thank-you toast is shown on completion whatever the outcome, because the review
            // API does not report whether the user actually rated; failures are only logged.
            flow.addOnCompleteListener(
                    task -> Toast.makeText(activity.getApplicationContext(), getString(R.string.msg_thanks_for_review), Toast.LENGTH_LONG).show()
            ).addOnFailureListener(
                    e -> {
                        Logger.errorWithThrowable(TAG, e.getMessage(), e);
                    }
            );
        } else {
            Logger.error(TAG, "In App Rating failed");
        }
    }

    /**
     * Called from onResume. It checks shouldRequestReview, then fetches a ReviewInfo
     * asynchronously and, on success, hands it to startReviewFlow. A failed request is logged by
     * both listeners.
     */
    private void requestReviewInfo() {
        Logger.info(TAG, "getReviewInfo invoked!!");
        if (!shouldRequestReview()) {
            return;
        }

        // A new manager is created on each qualifying resume, replacing any earlier one.
        reviewManager = ReviewManagerFactory.create(getApplicationContext());
        Task<ReviewInfo> request = reviewManager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                reviewInfo = task.getResult();
                startReviewFlow();
            } else {
                Logger.error(TAG, "In App ReviewFlow failed to start");
            }
        });
        request.addOnFailureListener(
                e -> Logger.error(TAG, e.getMessage())
        );
    }

    // displays a message in an alert dialog
    protected void showMessageDialog(final String title, final String message) {
        // The bundle carries the id, title and message for InfoDialogFragment, and the button
        // handler only dismisses the dialog.
        final Bundle b = new Bundle();
        b.putInt("_id", 9997);
        b.putString("_message", message);
        b.putString("_title", title);

        InfoDialogFragment dialog = InfoDialogFragment.newInstance(b, (dialogInterface, whichButton) -> dialogInterface.dismiss());
        dialog.show(this.getSupportFragmentManager(), "dialog_getWeather");
    }

    // runs the given task on the UI thread unless the activity is finishing
    protected void runIfAlive(Runnable runnable) {
        if (!this.isFinishing()) {
            runOnUiThread(runnable);
        }
    }

    /**
     * Converts the full screen width from pixels to dp for an anchored adaptive banner. For
     * example, 1080 px at density 2.625 gives 411 dp after int truncation.
     */
    protected AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = outMetrics.widthPixels;

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, (int) (adWidthPixels / density));
    }

    /**
     * Layout resource that onCreate passes to setContentView; each subclass supplies it.
     */
    protected abstract int getLayoutId();

    /**
     * Clears the cache when the application's expiry period has elapsed under the "viewercache"
     * key. It also enables JavaScript, DOM storage and zoom, turns off cross-origin and
     * file-to-file access for pages loaded from file URLs, and scales text with the system font. A
     * null view is ignored.
     */
    protected void initWebView(final WebView webview) {
        if (webview != null) {
            final Context context = webview.getContext();
            final long period = ((GetWeatherApplication) getApplication()).getWebViewCacheExpireTime();
            Logger.info(TAG, "initialWebView.period : " + period);

            if (AppUtils.checkPeriodElapsed(context, period, "viewercache")) {
                webview.clearCache(true);
            }

            WebSettings settings = webview.getSettings();
            settings.setAllowUniversalAccessFromFileURLs(false);
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setSupportZoom(true);
            settings.setBuiltInZoomControls(true);
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setCacheMode(WebSettings.LOAD_DEFAULT);
            webview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

            // text zoom follows the font scale, capped at 130%
            final int textZoom = Math.min((int) (getResources().getConfiguration().fontScale * 100), 130);
            // For example, fontScale 1.0 gives 100, while 1.5 gives 150 and is capped to 130.
            webview.getSettings().setTextZoom(textZoom);
        }
    }

    /**
     * When ReportFacade is ready, hides the container and creates no ad. Otherwise the container
     * stays hidden until onAdLoaded shows it, so a load that never succeeds leaves no empty gap.
     * Subclasses must set adContainer before calling; without one, the ad is still built and
     * loaded but never attached.
     */
    protected void loadBannerAd(final String adUnitId) {
        if (ReportFacade.isReady()) {
            if (this.adContainer != null) {
                this.adContainer.setVisibility(View.GONE);
            }

            return;
        }

        this.adView = new AdView(this);
        this.adView.setAdUnitId(adUnitId);
        this.adView.setAdSize(getAdSize());

        if (this.adContainer != null) {
            this.adContainer.setVisibility(View.GONE);
            this.adContainer.addView(this.adView);
            this.adView.setAdListener(
                    new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            adContainer.setVisibility(View.VISIBLE);
                        }
                    }
            );
        }

        AdRequest adRequest = new AdRequest.Builder().build();
        this.adView.loadAd(adRequest);
    }

    /**
     * Writes the "firstLunch" flag as false and reads it back, so isFirstLaunch becomes false. The
     * preferences field must already be assigned by onCreate.
     */
    protected void markFirstLaunchDone() {
        preferences.edit().putBoolean("firstLunch", false).apply();
        isFirstLaunch = preferences.getBoolean("firstLunch", true);
    }

    //
    // progressbar related
    protected void showProgress(final boolean show) {
        // Does nothing when the layout has no progress panel. Both branches post to the panel, so
        // each change runs on the UI thread in the order the calls were made.
        if (progressPanel != null) {
            if (show) {
                // use handler to execute a Runnable that will safely access the View (in case that the
                // content view is not initialized, and then an exception will be thrown
                progressPanel.post(() -> {
                    // The panel is shown only when both the icon and the animation exist, while
                    // hiding needs neither.
                    if (progressIcon != null && progressAnimation != null) {
                        progressIcon.startAnimation(progressAnimation);
                        progressPanel.setVisibility(View.VISIBLE);
                    }
                });
            } else {
                progressPanel.post(() -> progressPanel.setVisibility(View.GONE));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.debug(TAG, "onCreate invoked!!");
        super.onCreate(savedInstanceState);
        // setContentView must come before every findViewById below. The browser and ad views are
        // pinned to the bottom inset only when the layout has both.
        setContentView(getLayoutId());
        // apply the status bar color
        SystemBarUtils.fillStatusBarWithInsets(this, Color.rgb(33, 98, 159), false);
        View browserView = findViewById(R.id.browser);
        View adViewLayout = findViewById(R.id.adView);
        if (browserView != null && adViewLayout != null) {
            SystemBarUtils.pinToBottomInset(browserView, adViewLayout);
        }

        // indicating a progress in the process
        this.progressPanel = findViewById(R.id.progress_panel);
        this.progressIcon = findViewById(R.id.progress_icon);
        // Rotates the icon from 0 to -140 degrees about its centre at a linear rate, 1.5 s per
        // pass, restarting from 0 forever; showProgress starts it.
        this.progressAnimation = new RotateAnimation(0f, -140f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        this.progressAnimation.setInterpolator(new LinearInterpolator());
        this.progressAnimation.setRepeatCount(Animation.INFINITE);
        this.progressAnimation.setDuration(1500);
        if (this.progressIcon != null) {
            this.progressIcon.setAnimation(this.progressAnimation);
        }

        // make the window translucent
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        // set the actionBar
        actionBar = this.getSupportActionBar();

        if (actionBar != null) {
            // A failure while setting the colour is logged to Crashlytics and does not abort
            // onCreate.
            try {
                actionBar.setBackgroundDrawable(new ColorDrawable(Color.rgb(33, 98, 159)));
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().log("Exception occurred while setting background color to actionBar ");
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            // The up arrow is handled in onOptionsItemSelected as a back press.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        this.preferences = PreferenceManager.getDefaultSharedPreferences(this);
        this.isFirstLaunch = this.preferences.getBoolean("firstLunch", true);
        // The application object must extend RegionAwareBase, or this cast throws
        // ClassCastException.
        this.app = (RegionAwareBase) getApplicationContext();
        // load the default preferences
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            this.onBackPressed();

            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If ReportFacade became ready after a banner was loaded, the next resume hides, detaches
        // and destroys it. adView is then nulled, so this runs only once.
        if (this.adContainer != null && ReportFacade.isReady()) {
            this.adContainer.setVisibility(View.GONE);

            if (this.adView != null) {
                this.adContainer.removeView(this.adView);
                this.adView.destroy();
                this.adView = null;
            }

        }

        // Runs on every resume, so the review check is re-evaluated each time the activity returns
        // to the foreground.
        requestReviewInfo();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The permission request fires only on the third onStart in the process, counted across
        // all subclasses. It also needs Android 13 or later, where POST_NOTIFICATIONS is a runtime
        // permission, and uses request code 0.
        startCount++;
        if (startCount == 3 && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) { // check version to avoid crash
            if (!AppUtils.hasNotificationPermission(getBaseContext())) {
                requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 0);
            }
        }
    }

    public static abstract class ErrorHandlingWebViewClient extends WebViewClient {
        private final AssetFileLoader assetLoader;

        public ErrorHandlingWebViewClient(final Context context) {
            // The asset loader is created once per client and used only to read error.html.
            this.assetLoader = new AssetFileLoader(context);
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {
            // Checks the view's current URL, not the url argument, which may differ after
            // redirects.
            final String current = view.getUrl();

            if ((current != null) && (current.startsWith("http://vja") || current.startsWith("http://xja"))) {
                view.evaluateJavascript("javascript: loadxja()", null);
            }
        }

        /**
         * The handler to deal with the errors, like page not found, connection issues, etc
         *
         * @param view the WebView that receives the error
         * @param status the status code indicating the error
         * @param reason a short description of the error
         * @param url the url for which the error is to be reported
         */
        @Override
        public void onReceivedError(final WebView view, final int status, final String reason, final String url) {
            if (view != null) {
                // do not load the error page when failing to load error page!!
                if ((view.getUrl() != null) && !(view.getUrl().startsWith("http://xja"))) {
                    view.loadDataWithBaseURL("file:///android_asset/", readStream(this.assetLoader.open("error.html").getData()), "text/html", "UTF-8", "http://xja.error");
                }

                // Logged for every error, including when loading the error page is skipped.
                FirebaseCrashlytics.getInstance().log("onReceivedError(" + status + "/" + reason + "/" + url + ")");
                FirebaseCrashlytics.getInstance().recordException(new Exception("Exception in onResponse"));
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            return handleUrl(view, url);
        }

        /**
         * Both overloads pass the same string URL to handleUrl, so subclasses implement only one
         * method.
         */
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest requrest) {
            return handleUrl(view, requrest.getUrl().toString());
        }

        /**
         * Return true to stop the web view from loading the URL itself, as WebViewClient defines.
         */
        protected abstract boolean handleUrl(final WebView view, final String url);

        /**
         * Reads line by line with the default charset and drops line breaks: "a", newline, "b"
         * becomes "ab". On IOException it returns an empty string, and try-with-resources closes
         * the stream in both cases.
         */
        private String readStream(final InputStream in) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
                final StringBuilder buffer = new StringBuilder();
                String line;

                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }

                return buffer.toString();
            } catch (final IOException e) {
                // do nothing and return empty string
            }

            return "";
        }
    }

    /**
     * Inner class bound to an activity instance: it logs the given message when built, and each
     * loadUrl shows progress and hands the URL and stored callback to the shared RetrofitClient.
     */
    public class UrlLoadCallback {
        private final Callback callback;

        public UrlLoadCallback(final String message, final Callback callback) {
            Logger.info(TAG, message);
            this.callback = callback;
        }


        public void loadUrl(final String url) {
            Logger.info(TAG, "url : " + url);
            showProgress(true);

            try {
                // The first call builds the TLS client. If setup throws, the error is reported to
                // Crashlytics and the progress indicator is hidden, since no callback will run.
                final RetrofitClient client = RetrofitClient.getInstance();
                client.fetchAsync(url, this.callback);
            } catch (NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                showProgress(false);
                return;
            }
        }
    }

}
