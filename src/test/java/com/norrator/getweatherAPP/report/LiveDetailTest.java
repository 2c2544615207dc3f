/*
 * Drives LiveDetailActivity the way a user reaches it. LiveRun.returningUser sets up the app, a
 * link opens ReportMapActivity on an item, a click on its info card starts the detail screen, and
 * ReportScreens.follow returns that started activity. The tests cover the camera stream and its
 * fullscreen mode, a service area's parking and camera choice, a sign's board, web-played and
 * still cameras, favourites, sharing, the mini map, and when an interstitial may show. Streaming
 * is judged by LiveRun.framesShown counting frames over a time window and by LiveHost.framesSent
 * counting what the host sent.
 */
package com.norrator.getweatherAPP.report;

import static com.norrator.getweatherAPP.report.LiveRun.CAM_S;
import static com.norrator.getweatherAPP.report.LiveRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.norrator.base.InterstitialAdHelper;
import com.norrator.getweatherAPP.AppRun;
import com.norrator.getweatherAPP.R;
import com.revenuecat.purchases.Purchases;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import standin.LiveHost;

/** The live item detail screen (LiveDetailActivity), opened from the map's cards as the app opens it. */
@RunWith(RobolectricTestRunner.class)
public class LiveDetailTest {
    private Application app;

    @Before
    public void setUp() {
        app = LiveRun.returningUser();
    }

    /** The map opened by a link to the item, then its card tapped. */
    private LiveDetailActivity openFromCard(String link, int card) {
        // The card argument is the view id of the map card to click: cameraInfoCard for cameras
        // and service areas, typhoonInfoCard for signs.
        ReportMapActivity map = LiveRun.openLink(app, link);
        map.findViewById(card).performClick();
        return ReportScreens.follow(map, LiveDetailActivity.class);
    }

    @Test
    public void camera_streamsGoesFullscreen_andBackLeavesFullscreenBeforeTheScreen() {
        LiveDetailActivity detail = openFromCard("https://forecast.example/cam/nfb-n1-s-36.0", R.id.cameraInfoCard);
        assertEquals(CAM_S, text(detail, R.id.tvTitle));
        assertEquals("五股交流道", text(detail, R.id.tvSub));
        // At least two frames within 1.5 s shows that the image keeps changing rather than holding
        // a single still.
        assertTrue(LiveRun.framesShown(detail.findViewById(R.id.ivMedia), 1500) >= 2);

        detail.findViewById(R.id.btnFullscreen).performClick();
        assertEquals(View.GONE, detail.findViewById(R.id.toolbar).getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, detail.getRequestedOrientation());
        assertTrue(LiveRun.framesShown(detail.findViewById(R.id.ivMedia), 1000) >= 2);
        // the tall screen letterboxes the wide frame above and below: the button moves up into the image
        assertTrue(detail.findViewById(R.id.btnFullscreen).getTranslationY() < 0);

        // The first back press only leaves fullscreen and brings the toolbar back. The second one
        // finishes the screen.
        detail.onBackPressed();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.toolbar).getVisibility());
        assertFalse(detail.isFinishing());
        detail.onBackPressed();
        assertTrue(detail.isFinishing());
    }

    @Test
    public void serviceArea_showsParkingAndStreamsTheChosenCamera() {
        LiveDetailActivity detail = openFromCard("https://forecast.example/sa/taishan", R.id.cameraInfoCard);
        assertEquals("泰山服務區", text(detail, R.id.tvTitle));
        assertEquals("國道1號　40K", text(detail, R.id.tvSub));
        // The parking line leads the meta text, and startsWith leaves the lines after it
        // unchecked.
        assertTrue(text(detail, R.id.tvMeta).startsWith("■ 車位將滿　共 300 位"));
        assertEquals(Arrays.asList("南下入口", "停車場"), AppRun.texts(detail.findViewById(R.id.saCamRowInner)));
        assertTrue(LiveRun.framesShown(detail.findViewById(R.id.ivMedia), 1000) >= 2);
        LiveRun.clickText(detail.findViewById(R.id.saCamRowInner), "停車場");
        // The count is taken after switching to 停車場, so a later rise proves that the parking
        // stream is the one being pulled.
        int before = LiveHost.framesSent("sa-taishan-p.mjpg");
        assertTrue(LiveRun.framesShown(detail.findViewById(R.id.ivMedia), 1500) >= 2);
        assertTrue(LiveHost.framesSent("sa-taishan-p.mjpg") > before);
    }

    @Test
    public void sign_showsItsBoardTextInTheColourOfItsStatus() {
        LiveDetailActivity detail = openFromCard("https://forecast.example/cms/cms-n1-n-40", R.id.typhoonInfoCard);
        assertEquals("電子告示－事件及公告", text(detail, R.id.tvTitle));
        assertEquals("國道1號　北向　40K　泰山", text(detail, R.id.tvSub));
        TextView board = detail.findViewById(R.id.tvBoard);
        assertEquals("五股路段施工 內線封閉", board.getText().toString());
        // The board text is drawn in its status colour, which here is exactly #f59e0b.
        assertEquals(Color.parseColor("#f59e0b"), board.getCurrentTextColor());
    }

    @Test
    public void otherCameras_playTheirYoutubePageHlsPageOrStillImage_backLeavesTheYoutubeFullscreen() {
        LiveDetailActivity yt = openFromCard("https://forecast.example/cam/yt-tamsui", R.id.cameraInfoCard);
        WebView ytWeb = yt.findViewById(R.id.webMedia);
        assertTrue(shadowOf(ytWeb).getLastLoadDataWithBaseURL().data.contains("https://www.youtube.com/embed/tamsui0001"));
        // Web-played cameras have no fullscreen button of their own. The player's custom view
        // takes its place.
        assertEquals(View.GONE, yt.findViewById(R.id.btnFullscreen).getVisibility());
        // back in the player's own fullscreen tells the player that it has left it
        boolean[] left = {false};
        // Entering the player's fullscreen through the WebChromeClient hands it a callback that
        // sets left[0] when it is called.
        shadowOf(ytWeb).getWebChromeClient().onShowCustomView(new View(yt), () -> left[0] = true);
        yt.onBackPressed();
        assertTrue(left[0]);
        assertFalse(yt.isFinishing());

        LiveDetailActivity hls = openFromCard("https://forecast.example/cam/thb-t64-banqiao", R.id.cameraInfoCard);
        // An HLS camera loads its page URL directly instead of HTML data.
        assertEquals("https://video-host.example/live/thb-t64-banqiao.html", shadowOf((WebView) hls.findViewById(R.id.webMedia)).getLastLoadedUrl());
        // the page's reload count lives in sessionStorage
        assertTrue(((WebView) hls.findViewById(R.id.webMedia)).getSettings().getDomStorageEnabled());

        LiveDetailActivity still = openFromCard("https://forecast.example/cam/epa-banqiao", R.id.cameraInfoCard);
        // Polls up to 20 times at 200 ms each, so at most 4 s, until the still image has been set
        // on the view.
        for (int i = 0; i < 20 && ((android.widget.ImageView) still.findViewById(R.id.ivMedia)).getDrawable() == null; i++) AppRun.settle(200);
        assertNotNull(((android.widget.ImageView) still.findViewById(R.id.ivMedia)).getDrawable());
        // The still camera's meta also carries an air-quality line.
        assertTrue(text(still, R.id.tvMeta), text(still, R.id.tvMeta).contains("\nAQI 55 普通　PM2.5 19"));
    }

    @Test
    public void favouriteShareAndMiniMap() {
        LiveDetailActivity detail = openFromCard("https://forecast.example/cam/nfb-n1-s-36.0", R.id.cameraInfoCard);
        detail.findViewById(R.id.btnFav).performClick();
        assertEquals("已加入我的最愛", ShadowToast.getTextOfLatestToast());
        // The favourite is stored under the camera id CCTV-N1-S-36.0, not under the link's
        // nfb-n1-s-36.0.
        assertTrue(FavoritesStore.INSTANCE.isFavorite(detail, "CCTV-N1-S-36.0"));
        detail.findViewById(R.id.btnFav).performClick();
        assertEquals("已從我的最愛移除", ShadowToast.getTextOfLatestToast());

        detail.findViewById(R.id.btnShare).performClick();
        // Sharing starts a chooser, and the text intent sits inside it as EXTRA_INTENT.
        Intent send = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("觀天氣 即時影像：" + CAM_S + "\nhttps://share-site.example/cam/nfb-n1-s-36.0",
                send.getStringExtra(Intent.EXTRA_TEXT));

        MapView mini = detail.findViewById(R.id.mapLocation);
        assertEquals(View.VISIBLE, mini.getVisibility());
        long t = SystemClock.uptimeMillis();
        float x = mini.getWidth() / 2f, y = mini.getHeight() / 2f;
        // A down and an up at the map's centre, 50 ms apart, make a tap. The tap must start a geo:
        // intent at the camera's coordinates.
        mini.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        mini.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        Intent geo = shadowOf(detail).getNextStartedActivity();
        assertEquals("geo:25.062,121.445?q=25.062,121.445", geo.getDataString());
    }

    @Test
    public void interstitial_isAskedForFreeUsersOncePerInterval_andNeverForPro() {
        LiveDetailActivity detail = openFromCard("https://forecast.example/cam/nfb-n1-s-36.0", R.id.cameraInfoCard);
        assertTrue(InterstitialAdHelper.shouldShowInterstitial(detail));
        InterstitialAdHelper.recordInterstitialShown(detail);
        // Right after a recorded showing, the interval blocks the next one.
        assertFalse(InterstitialAdHelper.shouldShowInterstitial(detail));
        // Clearing these preferences drops the recorded showing, so below only the Pro entitlement
        // can keep the answer false.
        detail.getSharedPreferences("pref_get_weather_main_", 0).edit().clear().apply();
        Purchases.setActiveEntitlementForTest("pro", true);
        try {
            // settle lets the entitlement change reach the app before the question is asked again.
            AppRun.settle();
            assertFalse(InterstitialAdHelper.shouldShowInterstitial(detail));
        } finally {
            // The entitlement is static state. Resetting it in finally keeps it from carrying into
            // other tests, even when the assertion fails.
            Purchases.setActiveEntitlementForTest("pro", false);
            AppRun.settle();
        }
    }
}
