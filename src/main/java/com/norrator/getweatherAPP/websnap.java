/*
 * Runs the main weather screen: a WebView shell page whose content comes from a forecast service,
 * is rewritten and is injected through JavaScript callbacks, while native code reacts to the
 * page's navigation requests and bridge calls. A location reaches onLocationReady from the
 * inherited location flow and is geocoded from the cache, asynchronously or synchronously.
 * onGeocodeResolved grades the result into a flag, and handleLocationResult turns that flag into a
 * region, an analytics event and a page request whose reply lands in apiCallback. Manual-location
 * mode skips geocoding and loads the saved default city from onStart or refreshData. Compass
 * heading, radar card state, dark mode and last location are pushed into the page after each
 * render and on each resume, and notification extras can queue a detail or air-quality view that
 * opens once the next page response arrives.
 */
package com.norrator.getweatherAPP;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.contract.ActivityResultContracts;

import com.norrator.base.AppUtils;
import com.norrator.base.BaseLocationActivity;
import com.norrator.base.Logger;
import com.norrator.base.StateManager;
import com.norrator.base.WebChromeClientBase;
import com.norrator.getweatherAPP.report.AnalyticsLogger;
import com.norrator.getweatherAPP.report.DeepLinkRouter;
import com.norrator.getweatherAPP.report.HomeMapEntryStore;
import com.norrator.getweatherAPP.report.LocationCache;
import com.norrator.getweatherAPP.report.MyReportsActivity;
import com.norrator.getweatherAPP.report.ProManager;
import com.norrator.getweatherAPP.report.ProPaywallActivity;
import com.norrator.getweatherAPP.report.ProfileEditActivity;
import com.norrator.getweatherAPP.report.ReportMapActivity;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ui.dialog.InfoDialogFragment;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import location.LocationSnapshot;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Relies on inherited state (contextRef, app, actionBar, adView, cityPickerLauncher,
 * isFirstLaunch, lastLocation) and on the inherited location and geocoding helpers called below.
 */
public class websnap extends BaseLocationActivity {

    /**
     * The only WebView on the screen; every native-to-page update goes through evaluateJavascript
     * on it, so most push helpers return early while it is null.
     */
    private WebView webView;
    private SensorManager sensorManager;
    private Sensor rotationSensor;

    /**
     * Created on the first startCompass and reused after that; it reports level changes back
     * through updateHeadingAccuracy, and the xcompasscal link shows its dialog only once it
     * exists.
     */
    private CompassCalibrator compassHelper;

    /**
     * Set by notification extras and consumed by runPendingActions after the next page response;
     * rain-hour runs first if both are set. onPause and onDestroy clear them, so a queued action
     * is dropped if the screen leaves the foreground before the response arrives.
     */
    private boolean rainHourPending = false;
    private boolean airInfoPending = false;

    /**
     * Floating warning button; setWarningClickListener checks it for null and is first called
     * right after it is found in onCreate.
     */
    private ImageButton warningButton = null;

    // in-app purchase
    private final Function0<Unit> proStateListener = () -> {
        // Registered with ProManager in onCreate and removed in onDestroy; returns Unit because
        // the listener type is a Kotlin zero-argument function.
        onProStateChanged();
        return Unit.INSTANCE;
    };
    private void onProStateChanged() {
        // Ignores a change that arrives while the activity is closing; refreshData(false) reloads
        // without the auto-refresh toast.
        if (isFinishing() || isDestroyed()) return;
        Logger.info("websnap", "PRO 狀態變更，重拉首頁");
        refreshData(false);

    }
    /**
     * Shared Retrofit callback for every home page request made through UrlLoadCallback, whether
     * the URL came from a city name or from coordinates; it checks the reply, rewrites the markup,
     * injects the sections and then runs any queued notification action.
     */
    private final Callback<ResponseBody> apiCallback = new Callback<ResponseBody>() {

        // Becomes true only after a reply with the full six-part structure; renderPages checks it
        // before injecting anything.
        private Boolean finished = false;
        private String[] pages;

        @Override
        public void onFailure(Call<ResponseBody> call, Throwable t) {
            // Hides the spinner that refreshData shows, then has the page show its network error
            // script and reports the failure to Crashlytics.
            hideLoading();
            Logger.errorWithThrowable("websnap", t.getMessage(), t);
            webView.loadUrl(AppUtils.getNetworkErrorScript());
            FirebaseCrashlytics.getInstance().log("onResponse onFailure : " + call.request().url() + "/" + t.getMessage());
            FirebaseCrashlytics.getInstance().recordException(new Exception("Exception in onResponse"));
        }

        @Override
        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            hideLoading();
            // try-with-resources closes the body whether or not reading succeeds; a null body, as
            // Retrofit gives for a non-2xx reply, is reported with its status code.
            try (ResponseBody body = response.body()) {
                if (body != null) {
                    String html = body.string();
                    if (html.isEmpty()) {
                        handleFailure("onResponse html.isEmpty()");
                    } else {
                        // Placeholders are expanded first, then the reply is split on the section
                        // separator. A complete reply has exactly six parts with xfinish in the
                        // last, e.g. w%%h%%e%%i%%x%%xfinish gives six parts and passes, while a
                        // reply cut off after the fourth part gives four and counts as a failure.
                        pages = rewriteHtml(html).split("%%");
                        if (pages.length == 6 && pages[5].contains("xfinish")) {
                            finished = true;
                            runIfAlive(() -> renderPages(pages));
                        } else {
                            handleFailure("onResponse without xfinish");
                        }
                    }
                } else {
                    handleFailure("onResponse " + response.code());
                }
            } catch (IOException e) {
                // Thrown by body.string() while reading; the page still gets the error script, and
                // the queued actions below still run.
                FirebaseCrashlytics.getInstance().recordException(e);
                webView.loadUrl(AppUtils.getNetworkErrorScript());
            }
            // Runs after success and after every failure handled above, so a queued notification
            // action opens even when the home content failed to load.
            runPendingActions();
        }

        private void hideLoading() {
            showProgress(false);
        }

        private void handleFailure(String msg) {
            webView.loadUrl(AppUtils.getNetworkErrorScript());
            FirebaseCrashlytics.getInstance().log(msg);
            FirebaseCrashlytics.getInstance().recordException(new Exception("Exception in onResponse"));
        }

        private String rewriteHtml(String html) {
            // Inserts a report-map button just before the ranking button; the inserted text keeps
            // the original anchor placeholder, which the map loop below expands like any other.
            // The xreportmap link it adds matches none of the hosts that handleUrl checks first,
            // so it reaches DeepLinkRouter.
            html = html.replace("<ag_bxja>/data_show?t=rank&os=and\"><img src=\"images/bu5.png\"", "<a href=\"http://xreportmap\"><img src=\"images/bu_report.png\" alt=\"報天氣\" width=\"26%\"></a>" + "<ag_bxja>/data_show?t=rank&os=and\"><img src=\"images/bu5.png\"");

            // Each name carries its alt attribute, so the search below matches the whole tag with
            // src, alt and width in that order; e.g. the ranking button at width 20% becomes 18%.
            String[] imgNames = {"bu5.png\" alt=\"排行", "bu4.png\" alt=\"空氣", "bu3.png\" alt=\"地區", "bu2.png\" alt=\"詳細"};

            for (String img_name : imgNames) {
                html = html.replace("<img src=\"images/" + img_name + "\" width=\"20%\">", "<img src=\"images/" + img_name + "\" width=\"18%\">");
            }

            // Expands the service's shorthand tags into full markup. Keys go to replaceAll and so
            // are regular expressions, but none contains a metacharacter and the values contain no
            // $ or backslash, so both match and insert literally. HashMap order is unspecified;
            // the result does not depend on it because no value contains any key.
            final Map<String, String> REX_MAP = new HashMap<>();
            REX_MAP.put("<lim>", "<li class=\"menu\">");
            REX_MAP.put("<arrow>", "<span class=\"arrow\"></span>");
            REX_MAP.put("<ag_bxja>", "<a href=\"http://bxja.forecast-svc.example");
            REX_MAP.put("<ag_xja>", "<a href=\"http://xja.forecast-svc.example");
            REX_MAP.put("<sp_name>", "<span class=\"name\">");
            REX_MAP.put("<sp_com>", "<span class=\"comment\">");
            REX_MAP.put("</sp>", "</span>");
            REX_MAP.put("<images", "<img src=\"images");
            REX_MAP.put("<taqm_url>", "<a href=\"http://bxja.taqm.epa.gov.tw/taqm");
            REX_MAP.put("<scweb_url>", "<a href=\"http://bxja.scweb.cwb.gov.tw");
            REX_MAP.put("<cwb_url>", "<a href=\"http://bxja.www.cwb.gov.tw");
            // Turns a comment of the form <!--@interstitialAd:label@--> into a visible gift menu
            // item whose link target is interstitialAd and whose name is the label.
            REX_MAP.put("<!--@interstitialAd:", "<li class=\"menu gpink\"><a href=\"interstitialAd\"><img src=\"images/gift.png\"/><span class=\"name\">");
            REX_MAP.put("@-->", "</span><span class=\"arrow\"></span></a></li>");

            for (Map.Entry<String, String> entry : REX_MAP.entrySet()) {
                html = html.replaceAll(entry.getKey(), entry.getValue());
            }
            return html;
        }

        private void renderPages(String[] pages) {
            // Both global flags are set before any section callback runs, and the map entry is
            // mounted between the weather and home sections; indexes 0 to 3 go to the four section
            // callbacks.
            if (finished) {
                updateDarkMode();
                updateRadarCardState();
                evaluateCallback("writeweather", pages[0]);
                mountMapEntry();
                evaluateCallback("writehome", pages[1]);
                evaluateCallback("writeenv", pages[2]);
                evaluateCallback("writeinfo", pages[3]);
                // 網頁產生後補送定位與方位資訊
                updateLocation();
                // Each of these pushes is guarded with window.name &&, so it does nothing if the
                // page does not define that handler.
                webView.evaluateJavascript("window.onRadarRefresh && onRadarRefresh()", null);
                updateHeadingAccuracy();
            } else {
                webView.loadUrl(AppUtils.getNetworkErrorScript());
                FirebaseCrashlytics.getInstance().log("onResponse without xfinish ");
                FirebaseCrashlytics.getInstance().recordException(new Exception("Exception in onResponse"));
            }
        }

        private void evaluateCallback(String callback, String html) {
            // Escapes the section for a single-quoted JavaScript string: backslashes first so the
            // later escapes are not doubled, then quotes; carriage returns are dropped and
            // newlines become backslash-n. E.g. a'b followed by a newline becomes a, backslash,
            // quote, b, backslash, n.
            String safe = html.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "").replace("\n", "\\n");
            // If the page has not yet defined the callback, the call is deferred to
            // DOMContentLoaded, because this can run while the shell loaded by setupWebView is
            // still loading.
            String script = "javascript: " + "if (typeof " + callback + " === 'function') { " + "   " + callback + "('" + safe + "');" + "} else { " + "   document.addEventListener('DOMContentLoaded', e => { " + "       " + callback + "('" + safe + "')" + "    });" + "}";
            webView.evaluateJavascript(script, null);
        }

        // Rain-hour wins if both flags are set and only one action runs per response; the air view
        // URL is built from the region app holds at this moment, which handleLocationResult may
        // just have updated.
        private void runPendingActions() {
            if (rainHourPending) {
                rainHourPending = false;
                openDetailView();
            } else if (airInfoPending) {
                airInfoPending = false;
                openViewer("http://bxja.forecast-svc.example/getair?v=i1&os=and&ct=" + (app.getRegion().getCounty()) + "&lc=" + (app.getRegion().getDistrict()));
            }
        }
    };

    // 城市設定頁的回傳結果
    private final ActivityResultCallback<ActivityResult> locationResultCallback = _result -> {
        // Receives the city picker's reply; the extras carry the chosen county under
        // setdefaultcountry and the district under setdefaultcity.
        if (RESULT_OK == _result.getResultCode()) {
            // Determine how to set city and local
            if (!StateManager.isAutoLocate(contextRef.get())) {
                // 記錄啟動資料來自 default
                HashMap<String, String> location_params = new HashMap<>();
                // In manual mode an ENTRY event is logged with the saved default, read before the
                // extras below are looked at.
                location_params.put("location_status", "default");
                LocationSnapshot defaultLoc = StateManager.getDefaultLocation(contextRef.get());
                location_params.put("city", defaultLoc.getCounty());
                location_params.put("local", defaultLoc.getDistrict());
                AppUtils.logFirebaseEvent("ENTRY", location_params, contextRef.get());
            }

            if (_result.getData() != null && _result.getData().getExtras() != null) {
                Bundle reply_bundle = _result.getData().getExtras();

                String countryDefault = reply_bundle.getString("setdefaultcountry");
                String cityDefault = reply_bundle.getString("setdefaultcity");
                // 選擇自動定位：改以定位結果讀取天氣
                if ("自動定位".equals(countryDefault)) {
                    // The auto-locate choice hands off to the location flow, whose result comes
                    // back later through onLocationReady; no city URL is loaded here.
                    startLocationFlow();
                    return;
                }

                setWarningClickListener(countryDefault, cityDefault);
                // Loads the picked city directly; the reply goes through apiCallback like every
                // other load.
                new UrlLoadCallback("294", apiCallback).loadUrl(WeatherPages.buildCityUrl(countryDefault, cityDefault));
            } else {
                // An OK result without extras closes this activity.
                finish();
            }
        }
        // 如果 resultCode != RESULT_OK 則不執行任何動作
    };

    // 用來計算旋轉矩陣的數據
    private final float[] rotationMatrix = new float[9];

    // 用來存放計算後的角度數據
    private final float[] orientationAngles = new float[3];

    /**
     * Throttle state: lastHeadingTime limits readings to one per 100 ms, and lastHeading starts at
     * -999 so the first reading always differs by at least 2 degrees and is sent.
     */
    private long lastHeadingTime = 0;
    private float lastHeading = -999;

    // Compass
    private final SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            long now = System.currentTimeMillis();
            // Both throttle fields are updated only when a heading is sent, so small skipped
            // changes do not push back the next send.
            if (now - lastHeadingTime < 100) return;

            // Rotation vector to a 3x3 matrix, then to azimuth, pitch and roll in radians; only
            // the azimuth at index 0 is used, which is -180 to 180 once converted to degrees.
            SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
            SensorManager.getOrientation(rotationMatrix, orientationAngles);

            float mDeclination = 0;
            float azimuth = (float) Math.toDegrees(orientationAngles[0]);
            Location loc = BaseLocationActivity.lastLocation;
            if (loc != null) {
                // Declination turns the magnetic azimuth into a true-north heading; with no last
                // known location it stays 0 and the heading is magnetic.
                mDeclination = new GeomagneticField((float) loc.getLatitude(), (float) loc.getLongitude(), (float) loc.getAltitude(), now).getDeclination();
            }
            // Normalise the heading to [0, 360)
            float heading = ((azimuth + mDeclination) % 360 + 360) % 360;
            // Worked normalisation: azimuth -170 plus declination -4.5 gives -174.5, % 360 keeps
            // -174.5, +360 gives 185.5, and the final % 360 leaves 185.5. The 2-degree check is
            // plain subtraction, so a move from 359 to 1 counts as 358 degrees and is sent.
            if (Math.abs(heading - lastHeading) < 2) return;
            lastHeading = heading;
            lastHeadingTime = now;
            // The page receives the heading as a bare number only if it defines onHeading.
            webView.evaluateJavascript("window.onHeading && onHeading(" + heading + ")", null);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    /**
     * Set once the manual-mode default city has been requested, so onStart does not load it again
     * on every restart; refreshData resets it and sets it again around its own load.
     */
    private boolean startLocationFetched = false;
    /**
     * Wall-clock time of the last pause, 0 when none is pending; onResume measures time in the
     * background against it.
     */
    private long lastPauseTime = 0;

    private final TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab _tab) {
            if (webView != null) {
                // Positions follow the tab order added in onCreate; each maps to a section letter
                // passed to the page's show_swich, and any other position is ignored.
                switch (_tab.getPosition()) {
                    case 0:
                        webView.evaluateJavascript("javascript:show_swich('w')", null);
                        break;
                    case 1:
                        webView.evaluateJavascript("javascript:show_swich('e')", null);
                        break;
                    case 2:
                        webView.evaluateJavascript("javascript:show_swich('o')", null);
                        break;
                }
            }
        }

        @Override
        public void onTabUnselected(TabLayout.Tab _tab) {
        }

        @Override
        public void onTabReselected(TabLayout.Tab _tab) {
        }
    };

    private void openSettings() {
        Intent i = new Intent();
        i.setClass(contextRef.get(), SettingActivity.class);
        startActivity(i);
    }

    /**
     * Provides a JavaScript bridge interface for the WebView,
     * allowing JavaScript code to interact with the Android application.
     */
    public class RadarBridge {
        /**
         * JavaScript bridge methods run on a WebView background thread, so each one posts its work
         * to the UI thread before starting activities or showing dialogs.
         */
        @JavascriptInterface
        public void openRadarMap() {
            runOnUiThread(() -> startActivity(new Intent(websnap.this, ReportMapActivity.class).putExtra("layer", "radar")));
        }

        @JavascriptInterface
        public void openMapLayer(String layer, String time) {
            // A null time from the page is passed on as the string none.
            runOnUiThread(() -> HomeMapEntryStore.INSTANCE.openLayerMap(websnap.this, layer, time == null ? "none" : time));
        }

        @JavascriptInterface
        public void hideRadarCard() {
            runOnUiThread(() -> {
                if (isFinishing()) return;
                // Confirming stores the disabled flag and pushes it to the page at once, so the
                // card hides without a reload; cancel changes nothing.
                new AlertDialog.Builder(websnap.this).setMessage("隱藏雷達回波預覽卡後可在 設定中重新開啟").setNegativeButton("取消", null).setPositiveButton("確定隱藏", (dialog, which) -> {
                    StateManager.setRadarCardEnabled(websnap.this, false);
                    updateRadarCardState();
                }).show();
            });
        }
    }

    /** 初始化 WebView 與 Bridge */
    private void setupWebView() {
        // Base setup first, then the bridge exposed to page scripts as window.Bridge, then the
        // client that routes page navigation through handleUrl.
        initWebView(webView);
        webView.addJavascriptInterface(new RadarBridge(), "Bridge");
        webView.setWebViewClient(new HtmlNavigationClient(this));

        WebChromeClientBase chromeClientBase = new WebChromeClientBase();
        chromeClientBase.setActionBar(actionBar);
        chromeClientBase.setActivity(this);
        webView.setWebChromeClient(chromeClientBase);

        // The shell page comes from WeatherPages with the asset folder as base, so its relative
        // resources load from app assets; the last argument is the history URL, whose prefix
        // handleUrl treats as the home page.
        webView.loadDataWithBaseURL("file:///android_asset/", WeatherPages.getPageHtml(1), "text/html", "UTF-8", "http://xja.home.com");
    }

    private void sendFeedbackEmail() {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        String addressee[] = {"support@mail.example"};
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, addressee);

        // The subject carries the app version and device model; message/rfc822 limits the chooser
        // to apps that handle mail.
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "觀天氣問題反應與建議" + app.getAppVersion() + "_" + app.getDeviceModel() + "_122");
        emailIntent.setType("message/rfc822");
        startActivity(Intent.createChooser(emailIntent, "選擇 Email寄送程式"));
    }

    private class HtmlNavigationClient extends ErrorHandlingWebViewClient {

        public HtmlNavigationClient(Context context) {
            super(context);
        }

        @Override
        protected boolean handleUrl(WebView view, String url) {
            Logger.info("websnap", "handOverrideUrlLoading.url : " + url);
            // Query fragment for the current region, e.g. county A and district B give A&lc=B, so
            // &xplaceadd becomes &ct=A&lc=B. The substitutions run before routing, so every branch
            // below sees the resolved URL.
            String cityLocal = app.getRegion().getCounty() + "&lc=" + app.getRegion().getDistrict();
            if (url.contains("&xplaceadd")) {
                url = url.replace("&xplaceadd", "&ct=" + cityLocal);
            }
            if (url.contains("&xmobileinfo")) {
                url = url.replace("&xmobileinfo", app.getDeviceInfoQuery());
            }

            // Case: market://, tel:
            if (url.startsWith("market://")) {
                AppUtils.showOpenPlayStoreDialog(websnap.this, url);
                return true;
            }

            if (url.startsWith("tel:")) {
                Uri number = Uri.parse(url);
                Intent dial = new Intent(Intent.ACTION_VIEW, number);
                startActivity(dial);
                return true;
            }

            // 重新載入首頁
            if (url.startsWith("http://xja.home")) {
                // Home links reload the shell from assets instead of navigating, and clearHistory
                // drops earlier pages so back does not return to them; the link itself becomes the
                // history URL.
                view.clearHistory();
                view.loadDataWithBaseURL("file:///android_asset/", WeatherPages.getPageHtml(1), "text/html", "UTF-8", url);
                return true;
            }
            // Checked after the home prefix, which also starts with xja; any other xja or bxja
            // host, over http or https, opens in the in-app viewer.
            if (url.startsWith("http://xja") || url.startsWith("http://bxja") || url.startsWith("https://xja") || url.startsWith("https://bxja")) {
                openViewer(url);
                return true;
            }
            if (url.startsWith("http://xabout") || url.startsWith("http://xsat") || url.startsWith("http://xforcastpic")) {
                openViewer(url);
                return true;
            }
            // Anything not matched above is offered to DeepLinkRouter before the remaining
            // pseudo-hosts; a true return consumes the URL.
            if (DeepLinkRouter.handleUrl(websnap.this, url)) return true;
            if (url.startsWith("http://xcompasscal")) {
                if (compassHelper != null) compassHelper.show(websnap.this);
                return true;
            }
            if (url.startsWith("http://xfeedback")) {
                sendFeedbackEmail();
                return true;
            }
            if (url.startsWith("http://xotherp")) {
                openViewer("http://bxja.forecast-svc.example/tw_weather?t=otherp&os=and&ct=" + cityLocal);
                return true;
            }
            if (url.startsWith("http://xairinfo")) {
                openViewer("http://bxja.forecast-svc.example/getair?v=i1&os=and&ct=" + cityLocal);
                return true;
            }
            // Has to stay before the xpdetail check, because that prefix also matches xpdetailcwb
            // links.
            if (url.startsWith("http://xpdetailcwb")) {
                openViewer("http://bxja.forecast-svc.example/tw_weather?t=pdetail&os=and&ct=" + cityLocal + "&xtopbarcwb");
                return true;
            }
            if (url.startsWith("http://xpdetail")) {
                openViewer("http://bxja.forecast-svc.example/tw_weather?t=pdetail&os=and&ct=" + cityLocal);
                return true;
            }

            if (url.startsWith("http://vja")) {
                // Appends a v=a1 query parameter before opening in the viewer.
                openViewer(url + "&v=a1");
                return true;
            }

            if (url.contains("xupdate")) {
                // Uses the same 30 and weatherupdate arguments as the refresh menu item, so both
                // entry points share one elapsed-period check; with no network nothing happens,
                // but the link is still consumed.
                if (AppUtils.isNetworkAvailable(contextRef.get())) {
                    if (AppUtils.checkPeriodElapsed(contextRef.get(), 30, "weatherupdate")) {
                        Toast.makeText((websnap.this), " 定位資料更新中...", Toast.LENGTH_SHORT).show();
                        requestLocationUpdates();
                    } else {
                        Toast.makeText((websnap.this), " 定位資料已是最新..!", Toast.LENGTH_SHORT).show();
                    }
                }
                return true;
            }

            if (url.contains("facebook.com/forecast.fanpage")) {
                // Keeps only the part after the Facebook host, which is used as the page
                // identifier.
                String page_id = url.replace("https://www.facebook.com/", "");
                AppUtils.openFacebookPage(contextRef.get(), page_id);
                return true;
            }
            if ((url.contains("xrainhour"))) {
                openDetailView();
                return true;
            }

            if (url.contains("brw=brw")) {
                final HashMap<String, String> webpage_params = new HashMap<>();
                webpage_params.put("content_type", "click");
                webpage_params.put("item_name", "browser");
                // The URL logged as item_id is cut to its first 100 characters.
                webpage_params.put("item_id", url.length() > 100 ? url.substring(0, 100) : url);
                AppUtils.logFirebaseEvent("select_content", webpage_params, contextRef.get());

                // Every &brw=brw is removed before handing off to an external app; a failed start,
                // such as no app handling the URI, is only recorded.
                url = url.replaceAll("&brw=brw", "");
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                return true;
            }
            // False reports the URL as not consumed here, leaving it to the base client.
            return false;
        }
    }

    private void openViewer(String url) {
        // Every in-app page opens in the viewer activity through AppUtils, with the application
        // context held by contextRef.
        AppUtils.openPage(contextRef.get(), url, viewer.class);
    }

    private void updateHeadingAccuracy() {
        if (webView == null || compassHelper == null) return;
        // Sends the calibrator's current level; called after each render, on resume, and from the
        // calibrator's own callback.
        webView.evaluateJavascript("window.onHeadingAccuracy && onHeadingAccuracy(" + compassHelper.getLevel() + ")", null);
    }

    private void updateLocation() {
        Location loc = BaseLocationActivity.lastLocation;
        if (loc == null || webView == null) return;
        // Coordinates come from the shared static lastLocation, so nothing is pushed until a fix
        // has been obtained.
        webView.evaluateJavascript("window.onLocation && onLocation(" + loc.getLatitude() + "," + loc.getLongitude() + ")", null);
    }

    /** 把使用者對雷達回波預覽卡的開關同步到首頁 JS。*/
    private void updateRadarCardState() {
        if (webView == null) return;
        boolean enabled = StateManager.isRadarCardEnabled(this);
        // Sets a global as well as calling the handler, so a page section that mounts later can
        // still read the current value.
        webView.evaluateJavascript("window.__radarCardEnabled=" + enabled + ";window.onRadarCardEnabled&&onRadarCardEnabled(" + enabled + ")", null);
    }

    private void updateDarkMode() {
        if (webView == null) return;
        // True only when the system night flag is set; every other night mode value counts as
        // light.
        boolean dark = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        webView.evaluateJavascript("window.__radarDark=" + dark, null);
    }

    private void showGetWeatherDialog() {
        Bundle arguments = new Bundle();
        arguments.putInt("_id", 999);
        InfoDialogFragment dialog = InfoDialogFragment.newInstance(arguments, (dialog1, which) -> {
            // Declining closes this activity; accepting records that the first launch is done and
            // opens the city picker. Any other button does nothing.
            switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    finish();
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    markFirstLaunchDone();

                    openCities();
                    dialog1.dismiss();
                    break;
            }
        });
        dialog.show(getSupportFragmentManager(), "dialog_getWeather");
    }

    /**
     * Initializes a warning click listener for the given county and local.
     * The warning URL is constructed based on the provided parameters or falls back to default values if they are invalid.
     *
     * @param county The name of the county (if null or empty, default county will be used).
     * @param local The name of the local area (if null or empty, default local will be used).
     */
    private void setWarningClickListener(String county, String local) {
        Logger.info("websnap", "setWarningClickListener(" + county + "/" + local + ") invoked!!");
        if (warningButton != null) {
            String warningUrl;
            // The given pair is used only when both are non-empty; otherwise the saved default
            // location supplies county and district. E.g. (null, null) from onCreate builds the
            // warning URL for the default city.
            if (county != null && local != null && !county.isEmpty() && !local.isEmpty()) {
                warningUrl = "http://bxja.forecast-svc.example/warning?os=and&ct=" + county + "&lc=" + local;
            } else {
                LocationSnapshot currentCity = StateManager.getDefaultLocation(contextRef.get());
                warningUrl = "http://bxja.forecast-svc.example/warning?os=and&ct=" + currentCity.getCounty() + "&lc=" + currentCity.getDistrict();
            }

            Logger.info("websnap", "urlWarning-1 : " + warningUrl);

            // Drops the old handler before attaching one bound to the new URL; the URL is copied
            // to a final local because the lambda needs an effectively final value.
            warningButton.setOnClickListener(null);
            final String urlWarning = warningUrl;
            warningButton.setOnClickListener(view -> {
                Logger.info("websnap", "urlWarning-2 : " + urlWarning);
                openViewer(urlWarning);
            });
        }
    }

    private void openCities() {
        Intent intent = new Intent();
        intent.setClass(this.contextRef.get(), CitiesActivity.class);
        // The launcher is registered at the end of onCreate, and the picker's reply is handled by
        // locationResultCallback.
        if (cityPickerLauncher != null) {
            cityPickerLauncher.launch(intent);
        }
    }

    private void openDetailView() {

        Bundle reply_bundle = new Bundle();
        reply_bundle.putString("_key_county", app.getRegion().getCounty());
        reply_bundle.putString("_key_district", app.getRegion().getDistrict());

        // Coordinates are passed as longitude then latitude; the fixed pair used when there is no
        // fix follows the same order.
        if (lastLocation == null) {
            reply_bundle.putString("_key_lat_and_lon", "121.61,25.059");// 台灣台北市全區
        } else {
            // Locale.US forces a dot as decimal separator whatever the device locale; the pattern
            // always gives six decimals, e.g. 121.5 becomes 121.500000.
            DecimalFormat coordFormat = new DecimalFormat("######0.000000", DecimalFormatSymbols.getInstance(Locale.US));
            String lonlat = coordFormat.format(lastLocation.getLongitude()) + "," + coordFormat.format(lastLocation.getLatitude());
            reply_bundle.putString("_key_lat_and_lon", lonlat);
        }

        Intent intent = new Intent();
        intent.putExtra("_key_bundle_location_information", reply_bundle);
        intent.setClass(this.contextRef.get(), detailview.class);
        startActivity(intent);
    }

    private void startCompass() {
        // The sensor manager and rotation-vector sensor are looked up once; a device without that
        // sensor skips listener registration but still gets the calibrator.
        if (sensorManager == null) {
            sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            if (sensorManager != null) {
                rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            }
        }
        if (sensorManager != null && rotationSensor != null) {
            // Registered on every resume and unregistered in onPause through stopCompass, so
            // readings arrive only while the screen is in the foreground.
            sensorManager.registerListener(sensorListener, rotationSensor, SensorManager.SENSOR_DELAY_UI);
        }
        if (compassHelper == null) {
            compassHelper = new CompassCalibrator(v -> updateHeadingAccuracy());
        }
        compassHelper.start(this);
    }

    private void stopCompass() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(sensorListener);
        }
        if (compassHelper != null) compassHelper.stop();
    }

    private void handleIntentExtras() {
        // Reads notification or link extras; called from onCreate and again from onNewIntent after
        // setIntent.
        Bundle extras = getIntent().getExtras();
        if (extras == null) return;

        String title = extras.getString("title");
        Logger.info("websnap", "title : " + title);
        String message = extras.getString("message");
        Logger.info("websnap", "message : " + message);
        String con = extras.getString("con");
        Logger.info("websnap", "con : " + con);
        String url = extras.getString("url");
        Logger.info("websnap", "url : " + url);

        // Without a con value nothing happens, and the pending flags are left as they were.
        if (con == null) {
            return;
        }

        // Report rejections open the reports list before any toast is shown.
        if (con.startsWith("report_rejected")) {
            startActivity(new Intent(this, MyReportsActivity.class));
            return;
        }

        String msg = (title == null ? "" : title) + "\n" + (message == null ? "" : message);
        // Title and message are joined with a newline, so when both are missing only the newline
        // remains, length 1, and no toast appears; any non-empty part produces a toast.
        if (msg.length() != 1) {
            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
        }

        // Only the exact value viewer matches here, and only with a non-empty URL; a viewer entry
        // without a URL falls through, matches nothing below and clears the pending flags.
        if (con.equals("viewer") && (url != null && !url.isEmpty())) {
            openViewer(url);
            return;
        }

        if (con.startsWith("browser")) {
            Intent intent;
            Uri uri = Uri.parse(url);
            intent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), "ohhhhhh", Toast.LENGTH_LONG).show();
            }
            return;
        }

        if (con.startsWith("videoviewer")) {
            openViewer(url);
            return;
        }

        if (con.startsWith("home")) {
            Logger.info("websnap", "con : " + con);
            return;
        }

        if (con.startsWith("alert")) {
            showMessageDialog(title, url);
            return;
        }

        if (con.startsWith("fbfanpage")) {
            AppUtils.openFacebookPage(contextRef.get(), url);
            return;
        }

        if (con.startsWith("youtube")) {
            AppUtils.openYoutubeVideo(contextRef.get(), url);
            return;
        }

        if (con.startsWith("airinfo")) {
            // The air and rain-hour entries only queue a flag; the view opens from
            // runPendingActions after the next page response.
            airInfoPending = true;
            return;
        }
        if (con.startsWith("store")) {
            AppUtils.showOpenPlayStoreDialog(this, url);
            return;
        }
        if (con.startsWith("intent")) {
            Intent viewIntent = new Intent(Intent.ACTION_VIEW);
            viewIntent.setData(Uri.parse(url));
            startActivity(viewIntent);
            return;
        }
        if (con.startsWith("rainhour")) {
            rainHourPending = true;
            return;
        }
        // Any unrecognised con clears both queued actions, while every matched branch above
        // returns before this point.
        rainHourPending = false;
        airInfoPending = false;
    }

    /**
     * Adapter for the asynchronous Geocoder API; both outcomes go to onGeocodeResolved, with null
     * standing for no address.
     */
    private class GeocodeCallback implements Geocoder.GeocodeListener {
        private final Context context;
        private final Location location;

        public GeocodeCallback(Context context, Location location) {
            this.context = context;
            this.location = location;
        }

        @Override
        public void onError(String errorMessage) {
            Logger.error("websnap", errorMessage);
            onGeocodeResolved(context, location, null);
        }

        @Override
        public void onGeocode(List<Address> addresses) {
            // 無結果時以 null 交給後續流程處理
            onGeocodeResolved(context, location, addresses.isEmpty() ? null : addresses.get(0));
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.main;
    }

    @Override
    protected void onLocationReady(Context context, Location location) {
        Logger.info("websnap", "doLocationGet invoked!!");
        // No fix is reported as flag -1, which loads the default city URL.
        if (location == null) {
            handleAddressResult(-1, null);
            return;
        }

        lastLocation = location;

        // Lookup order: cached address first (flag 3), then the asynchronous Geocoder listener
        // available from API 33, then a blocking geocode on older versions.
        Address cachedAddr = StateManager.getCachedAddress(context, location);
        if (cachedAddr != null) {
            handleAddressResult(3, cachedAddr);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            geocodeAddressAsync(context, location, new GeocodeCallback(context, location));
        } else {
            // For older APIs, use the synchronous version
            android.location.Address address = geocodeAddress(context, location);
            onGeocodeResolved(context, location, address);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.info("websnap", "onCreate invoked!!");
        super.onCreate(savedInstanceState);

        // contextRef wraps the application context and has to be set before any helper below reads
        // it.
        contextRef = new WeakReference<>(getBaseContext().getApplicationContext());

        // Ad Container & WebView
        adContainer = findViewById(R.id.adView);
        webView = findViewById(R.id.browser);
        warningButton = findViewById(R.id.fab);

        // Null arguments point the warning button at the saved default city until a location
        // result replaces it.
        setWarningClickListener(null, null);

        // ActionBar
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayUseLogoEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setLogo(R.drawable.ic_actionbar);
            actionBar.setTitle(" " + getString(R.string.app_name));
        }

        TabLayout tabLayout = findViewById(R.id.tabs);
        // Tab order sets positions 0, 1 and 2 used by tabSelectedListener.
        tabLayout.addTab(tabLayout.newTab().setText("天氣").setTag("tab1"));
        tabLayout.addTab(tabLayout.newTab().setText("環境").setTag("tab2"));
        tabLayout.addTab(tabLayout.newTab().setText("資訊").setTag("tab3"));
        tabLayout.addOnTabSelectedListener(tabSelectedListener);

        // WebView 初始化
        setupWebView();

        // 載入 AdMob Banner
        loadBannerAd(getString(R.string.admob_banner_1_ad_unit_id));

        // in-app purchase
        ProManager.INSTANCE.addListener(proStateListener);

        // 第一次安裝時顯示引導對話框
        if (isFirstLaunch) {
            showGetWeatherDialog();
        }

        // 讀取保存的預設城市
        LocationSnapshot cityCurrent = StateManager.getDefaultLocation(contextRef.get());
        // The saved default becomes the current region before the extras are handled, so queued
        // actions and URL placeholders have a region to use.
        this.app.setRegion(cityCurrent);

        // 處理 Intent Extras
        handleIntentExtras();

        // Register ActivityResultLauncher
        cityPickerLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), locationResultCallback);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_websnap, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        Logger.info("websnap", "onDestroy invoked!!");

        // Clearing the queued actions here means a response arriving after destroy finds nothing
        // to open.
        rainHourPending = false;
        airInfoPending = false;

        // in-app purchase
        ProManager.INSTANCE.removeListener(proStateListener);

        // The ad view is destroyed before super.onDestroy.
        if (adView != null) {
            adView.destroy();
        }

        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent, which handleIntentExtras reads.
        setIntent(intent);
        handleIntentExtras();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.menu_account_settings) {
            startActivity(new Intent(contextRef.get(), ProfileEditActivity.class));
            return true;
        }


        if (id == R.id.menu_pro) {
            startActivity(new Intent(contextRef.get(), ProPaywallActivity.class));
            return true;
        }

        if (id == R.id.menu_share_to_friends) {
            Intent mIntent = new Intent(Intent.ACTION_SEND);
            mIntent.setType("text/plain");
            mIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.app_name));
            mIntent.putExtra(Intent.EXTRA_TEXT, "https://forecast-svc.example/fw2/apps.html#weatherapp");
            startActivity(Intent.createChooser(mIntent, getString(R.string.str_share_to_friends)));
            return true;
        }
        if (id == R.id.menu_default_location_settings) {
            openCities();
            return true;
        }

        if (id == R.id.menu_getweather_settings) {
            openSettings();
            return true;
        }
        if (id == R.id.menu_system_settings) {
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            return true;
        }
        if (id == R.id.menu_refresh) {
            Logger.info("websnap", "refresh_mode invoked!!");
            // Same network and elapsed-period gate as the xupdate link in handleUrl.
            if (AppUtils.isNetworkAvailable(contextRef.get())) {
                if (AppUtils.checkPeriodElapsed(contextRef.get(), 30, "weatherupdate")) {
                    Toast.makeText((contextRef.get()), " 定位資料更新中...", Toast.LENGTH_SHORT).show();
                    requestLocationUpdates();
                } else {
                    Toast.makeText((contextRef.get()), " 定位資料已是最新..!", Toast.LENGTH_SHORT).show();
                }
            }
            return true;
        }
        if (id == R.id.menu_our_apps) {
            AppUtils.showOpenPlayStoreDialog(this, "https://play.google.com/store/apps/dev?id=DEVELOPER_ID");
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        Logger.info("websnap", "onPause invoked!!");
        // Timestamp for the background-duration check in onResume; queued notification actions are
        // dropped and sensors stopped while paused.
        lastPauseTime = System.currentTimeMillis();
        rainHourPending = false;
        airInfoPending = false;

        stopCompass();

        // AdMob - Pause the ad
        if (adView != null) {
            adView.pause();
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        Logger.info("websnap", "onResume invoked!!");
        super.onResume();
        AnalyticsLogger.logScreenView(this, "首頁");
        // Until the first-launch dialog is accepted, resume does no refresh, compass or page
        // updates.
        if (isFirstLaunch) return;

        // Auto-refresh if resumed after more than 5 minutes
        if (lastPauseTime > 0) {
            long duration = System.currentTimeMillis() - lastPauseTime;
            Logger.info("websnap", "Background duration: " + duration + "ms");
            // 5 * 60 * 1000 = 300000 ms, so a 301-second pause triggers refreshData(true) with its
            // toast and a 299-second pause does not. lastPauseTime is then reset, so a later
            // resume without a new pause never refreshes again.
            if (duration > (5 * 60 * 1000)) {
                Logger.info("websnap", "Auto refresh triggered after " + (duration / 1000) + " seconds");
                refreshData(true);
            }
            lastPauseTime = 0;
        }

        if (adView != null) {
            adView.resume();
        }

        startCompass();
        updateLocation();
        if (webView != null) {
            updateRadarCardState();
            webView.evaluateJavascript("window.onRadarRefresh && onRadarRefresh()", null);
            updateHeadingAccuracy();
        }
    }

    private void refreshData(boolean autoRefresh) {
        showProgress(true);
        // Manual mode reloads the default city right away through flag 0; auto mode restarts the
        // location flow, whose result arrives later in onLocationReady. The spinner shown above is
        // hidden by apiCallback.
        if (!StateManager.isAutoLocate(this.contextRef.get())) {
            startLocationFetched = false; // Reset state
            handleLocationResult(0, 0, 0, null, null, null, null, null);
            startLocationFetched = true;
            if (autoRefresh) {
                Toast.makeText((contextRef.get()), "自動更新天氣資料...", Toast.LENGTH_SHORT).show();
            }
            return;
        } else {
            startLocationFlow();
            if (autoRefresh) {
                Toast.makeText((contextRef.get()), "自動更新定位資料...", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onStart() {
        Logger.info("websnap", "onStart invoked!!");
        super.onStart();
        // In manual mode the first start loads the default city once; later starts skip it because
        // the flag stays set.
        if (!StateManager.isAutoLocate(contextRef.get()) && !startLocationFetched) {
            handleLocationResult(0, 0, 0, null, null, null, null, null);
            startLocationFetched = true;
        }
    }

    private void handleAddressResult(int status, android.location.Address address) {
        Logger.info("websnap", "doGeoInfoParsed(" + status + "/" + (address == null) + ") invoked!!");
        if (address != null) {
            Logger.info("websnap", "doGeoInfoParsed.county : " + address.getAdminArea());
            Logger.info("websnap", "doGeoInfoParsed.district : " + address.getLocality());
            // A missing admin area or locality becomes an empty string, which flag 0 treats as no
            // region.
            handleLocationResult(status, address.getLatitude(), address.getLongitude(), address.getCountryName(), address.getAdminArea() == null ? "" : address.getAdminArea(), address.getLocality() != null ? address.getLocality() : "", address.getPostalCode(), address.getThoroughfare());
        } else {
            handleLocationResult(status, 0, 0, null, null, null, null, null);
        }
    }

    private void handleLocationResult(int locationFlag, double latitude, double longitude, String country, String county, String district, String postCode, String thoroughFare) {
        Logger.info("websnap", "doGeoInfoParsed(" + locationFlag + ") invoked!!");
        // Flags come from onLocationReady and onGeocodeResolved: negative means no usable
        // location, 0 manual mode, and positive a resolved address (1 Geocoder, 2 map fallback, 3
        // cache).
        if (locationFlag <= -1) {
            if (StateManager.isAutoLocate(contextRef.get())) {
                runIfAlive(() -> Toast.makeText(contextRef.get(), "定位服務未開啟\n請至系統設定\n->位置服務\n->開啟位置服務", Toast.LENGTH_LONG).show());
            }
            String url = WeatherPages.buildCityUrl(null, null);
            new UrlLoadCallback("582", apiCallback).loadUrl(url);
        } else if (locationFlag == 0) {
            // The region is replaced only when both names are non-empty, but the page loaded is
            // always the saved default city.
            if (county != null && district != null && !county.isEmpty() && !district.isEmpty()) {
                this.app.setRegion(new LocationSnapshot(county, district));
            }

            LocationSnapshot defaultCity = StateManager.getDefaultLocation(contextRef.get());
            setWarningClickListener(county, district);

            String url = WeatherPages.buildCityUrl(defaultCity.getCounty(), defaultCity.getDistrict());
            new UrlLoadCallback("589", apiCallback).loadUrl(url);
        } else {
            runIfAlive(() -> {
                setWarningClickListener(county, district);
                Toast.makeText(contextRef.get(), "定位成功!" + county + " " + district + "(" + locationFlag + ")", Toast.LENGTH_SHORT).show();
            });
            // On a positive flag the location is saved, cached, logged and made the current region
            // before the page request.
            StateManager.saveCurrentLocation(contextRef.get(), county, district, latitude, longitude);
            LocationCache.INSTANCE.updateSnapshot(county, district, latitude, longitude);

            HashMap<String, String> geo_params = new HashMap<>();
            geo_params.put("location_status", "auto_success");
            geo_params.put("lat", String.valueOf(latitude));
            geo_params.put("lon", String.valueOf(longitude));
            geo_params.put("city", county);
            geo_params.put("local", district);
            geo_params.put("postcode", postCode);
            geo_params.put("address", thoroughFare);
            geo_params.put("type", String.valueOf(locationFlag));
            AppUtils.logFirebaseEvent("ENTRY", geo_params, contextRef.get());

            this.app.setRegion(new LocationSnapshot(county, district));

            boolean autoLocate = StateManager.isAutoLocate(contextRef.get());
            if (autoLocate) {
                // 使用經緯度資訊來讀取天氣
                String weatherUrl = WeatherPages.buildWeatherUrl(latitude, longitude, country, county, district, postCode, thoroughFare);
                new UrlLoadCallback("622", apiCallback).loadUrl(weatherUrl);
            } else {
                // In manual mode, a resolved location that differs from the default prompts the
                // user only if the notice setting is on; confirming saves it as the default and
                // loads that city.
                if (StateManager.isLocationChangeNoticeEnabled(contextRef.get()) && !StateManager.matchesDefault(contextRef.get(), county, district) && !isFinishing()) {
                    runIfAlive(() -> {
                        AlertDialog.Builder builder = new AlertDialog.Builder(websnap.this);
                        builder.setTitle("新定位點與預設不同");
                        builder.setMessage("是否瀏覽新定位點\n" + district + " 氣象資訊\n\n" + "欲取消此提醒請至：\n功能 -> 預設定位 -> 取消勾選定位更新通知");
                        builder.setPositiveButton("確定", (dialog, id) -> {
                            StateManager.saveDefaultLocation(contextRef.get(), county, district);
                            app.setSelectedRegion(county, district);
                            new UrlLoadCallback("642", apiCallback).loadUrl(WeatherPages.buildCityUrl(county, district));
                        });
                        builder.setNegativeButton("取消", (dialog, id) -> {
                        });
                        builder.show();
                    });
                }
            }
        }
    }

    private void onGeocodeResolved(Context context, Location location, Address address) {
        // Worked flags: a Geocoder address with a non-zero level gives 1; a zero level falls back
        // to the map lookup, giving 2 if that address has a non-zero level and -1 otherwise;
        // manual mode then forces 0 whatever the result.
        int addressFlag = AppUtils.getAddressLevel(address);
        Logger.info("websnap", "flag from GeoCoder : " + addressFlag);
        int locationFlag;
        if (addressFlag == 0) {// 後端沒有資料,用map
            address = parseAddressByGoogleMapApi(context, location);
            if (AppUtils.getAddressLevel(address) != 0) {
                locationFlag = 2;
            } else {
                locationFlag = -1;
            }
        } else {
            locationFlag = 1;
        }

        if (!StateManager.isAutoLocate(context)) {
            locationFlag = 0;
        }
        // 解析郵遞區號為正式區名
        if (address != null) {
            // Taiwanese addresses, found by country code or by the coordinate boxes in isInTaiwan,
            // are replaced by the postal-code lookup result.
            if (address.getCountryCode() != null && !address.getCountryCode().isEmpty() && address.getCountryCode().equals("TW")) {
                address = parseAddressFromPostalCode(address.getPostalCode(), location);
            } else if (isInTaiwan(address.getLatitude(), address.getLongitude())) {
                address = parseAddressFromPostalCode(address.getPostalCode(), location);
            }
        }

        handleAddressResult(locationFlag, address);
    }

    /**
     * Null or out-of-range coordinates throw inside the try so the catch logs them and returns
     * false. Box bounds are inclusive; e.g. 23.5, 121.0 falls in the main island box, 24.45, 118.3
     * in the Kinmen box, and 0, 0 in none.
     */
    public static boolean isInTaiwan(Double latitude, Double longitude) {
        try {
            // 檢查經緯度值是否合理
            if (latitude == null || longitude == null) {
                throw new IllegalArgumentException("經緯度值不能為 null");
            }
            if (latitude < -90 || latitude > 90 || longitude < -180 || longitude > 180) {
                throw new IllegalArgumentException("經緯度值不在合理範圍內");
            }

            // 台灣本島區域
            boolean isInMainland = (latitude >= 21.8 && latitude <= 25.3) && (longitude >= 119.5 && longitude <= 122.0);

            // 澎湖群島區域
            boolean isInPenghu = (latitude >= 23.1 && latitude <= 23.7) && (longitude >= 119.3 && longitude <= 119.7);

            // 金門群島區域
            boolean isInKinmen = (latitude >= 24.38 && latitude <= 24.54) && (longitude >= 118.2 && longitude <= 118.5);

            // 馬祖群島區域
            boolean isInMatsu = (latitude >= 25.9 && latitude <= 26.4) && (longitude >= 119.9 && longitude <= 120.5);

            // Dongsha box, with the same inclusive bounds test as the others.
            boolean isInDongsha = (latitude >= 20.5 && latitude <= 20.9) && (longitude >= 116.6 && longitude <= 117.0);

            // 判斷座標是否在上述區域內
            return isInMainland || isInPenghu || isInKinmen || isInMatsu || isInDongsha;
        } catch (IllegalArgumentException e) {
            // 捕獲參數異常並記錄
            FirebaseCrashlytics.getInstance().log("websnap.isInTaiwan throws Exception:, latitude:" + latitude + " ,longitude:" + longitude);
            FirebaseCrashlytics.getInstance().recordException(e);
            return false; // 異常情況預設返回 false
        }
    }

    private void mountMapEntry() {
        if (webView == null) return;
        // The store's JSON is inserted unquoted, so it reaches the page as an object literal.
        String json = HomeMapEntryStore.INSTANCE.buildStatusJson(this);
        webView.evaluateJavascript("window.MapEntry && MapEntry.mount(" + json + ")", null);
    }
}
