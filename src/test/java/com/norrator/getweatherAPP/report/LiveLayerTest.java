/*
 * Exercises the 交通實況 layer of ReportMapActivity end to end against LiveHost. Each test opens the
 * layer from home or through a link, reads what MapLibre renders per layer id (camera, service
 * area, event, sign, freeway line and shield layers), taps points, cards, chips and search
 * entries, and checks cards, toasts, saved preferences and started intents. Favourites set on
 * LiveDetailActivity reach the map through FavoritesStore and the favourites-only button.
 * Sub-layer toggles persist in map_prefs. Speeds changed on LiveHost reach the lines at the
 * two-minute refresh, which LiveRun.pass advances.
 */
package com.norrator.getweatherAPP.report;

import static com.norrator.getweatherAPP.report.LiveRun.CAM_N;
import static com.norrator.getweatherAPP.report.LiveRun.CAM_N_AT;
import static com.norrator.getweatherAPP.report.LiveRun.CAM_S;
import static com.norrator.getweatherAPP.report.LiveRun.CAM_S_AT;
import static com.norrator.getweatherAPP.report.LiveRun.map;
import static com.norrator.getweatherAPP.report.LiveRun.names;
import static com.norrator.getweatherAPP.report.LiveRun.rendered;
import static com.norrator.getweatherAPP.report.LiveRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PointF;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.webkit.WebView;

import com.norrator.getweatherAPP.AppRun;
import com.norrator.getweatherAPP.R;
import com.norrator.getweatherAPP.SplashActivity;
import com.norrator.getweatherAPP.websnap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.maplibre.android.camera.CameraUpdateFactory;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.style.expressions.ExpressionEvaluator;
import org.maplibre.android.style.layers.LineLayer;
import org.maplibre.geojson.Feature;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.LiveHost;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The live traffic layer on the report map (交通實況): what it draws, taps, favourites, search, links. */
@RunWith(RobolectricTestRunner.class)
public class LiveLayerTest {
    private Application app;

    @Before
    public void setUp() {
        // Every screen a test opens uses this one app, so favourites and map_prefs written early
        // in a test are seen by the screens opened later in it.
        app = LiveRun.returningUser();
    }

    /** The colour a line layer draws a feature in, as 0xRRGGBB. */
    private static int lineColor(MapLibreMap map, Feature f) {
        // Evaluates the layer's line-color expression for this feature at the current zoom. The
        // result's text is matched against rgba(r, g, b and rebuilt as an opaque colour with
        // Color.rgb.
        LineLayer line = (LineLayer) map.getStyle().getLayer("live-fwy-line");
        Object rgba = ExpressionEvaluator.evaluate(line.getLineColor().value, f, map.getCameraPosition().zoom);
        Matcher m = Pattern.compile("rgba\\((\\d+), (\\d+), (\\d+)").matcher(String.valueOf(rgba));
        // The failure message is the evaluated value, so a colour in another form shows what came
        // back.
        assertTrue(String.valueOf(rgba), m.find());
        return Color.rgb(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
    }

    @Test
    public void layerBar_drawsCamerasServiceAreaEventShieldsAndFreewayLinesInTheServedLevels() {
        ReportMapActivity activity = LiveRun.openLiveLayerFromHome(app);
        // The list is compared in order: the two 國道1號 cameras, then the 國道3號 one.
        assertEquals(Arrays.asList(CAM_N, CAM_S, "國道3號 南向 45.0K 土城"), names(rendered(activity, "live-cam-pts")));
        assertEquals(Collections.singletonList("泰山服務區"), names(rendered(activity, "live-sa")));
        assertEquals("施工", rendered(activity, "live-evt-pts").get(0).getStringProperty("title"));
        // At least one feature on live-shield-1 must carry the sh-f-1 shield.
        assertTrue(rendered(activity, "live-shield-1").stream().anyMatch(f -> "sh-f-1".equals(f.getStringProperty("shield"))));
        // served speeds 92 / 65 / 28 / 45 km/h: free flow green, busy lime, jammed orange, slow yellow
        Map<String, Integer> drawn = new HashMap<>();
        MapLibreMap map = map(activity);
        // Maps each drawn road id to its evaluated colour. Comparing the whole map at once also
        // fails on an extra or a missing road.
        for (Feature f : rendered(activity, "live-fwy-line")) drawn.put(f.getStringProperty("id"), lineColor(map, f));
        Map<String, Integer> expected = new HashMap<>();
        expected.put("N1-S-1", Color.rgb(0x22, 0xc5, 0x5e));
        expected.put("N1-S-2", Color.rgb(0xa3, 0xe6, 0x35));
        expected.put("N1-N-1", Color.rgb(0xf9, 0x73, 0x16));
        expected.put("N3-S-1", Color.rgb(0xfa, 0xcc, 0x15));
        assertEquals(expected, drawn);
        // The label must read 路況更新 followed by two-digit groups in the form NN/NN NN:NN.
        assertTrue(text(activity, R.id.liveFwyTime), text(activity, R.id.liveFwyTime).matches("路況更新 \\d\\d/\\d\\d \\d\\d:\\d\\d"));
    }

    @Test
    public void tapOnTheTwoFreewayCameras_showsTheirGroupCardWithPagerAndStreamsFrames() {
        ReportMapActivity activity = LiveRun.openLiveLayerFromHome(app);
        LiveRun.tap(activity, CAM_S_AT);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cameraInfoCard).getVisibility());
        assertEquals(CAM_S, text(activity, R.id.cameraInfoTitle));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cameraPager).getVisibility());
        // The pager starts at 1/ on the first camera of the group. cameraNext then moves it to 2/
        // and to CAM_N.
        assertTrue(text(activity, R.id.cameraPagerText), text(activity, R.id.cameraPagerText).startsWith("1/"));
        assertTrue(LiveRun.framesShown(activity.findViewById(R.id.cameraInfoImage), 1500) >= 2);
        activity.findViewById(R.id.cameraNext).performClick();
        assertEquals(CAM_N, text(activity, R.id.cameraInfoTitle));
        assertTrue(text(activity, R.id.cameraPagerText).startsWith("2/"));
        assertTrue(LiveRun.framesShown((ImageView) activity.findViewById(R.id.cameraInfoImage), 1500) >= 2);
    }

    @Test
    public void starredCameraThenFavouritesOnly_leavesJustIt() {
        ReportMapActivity activity = LiveRun.openLiveLayerFromHome(app);
        activity.findViewById(R.id.btnLiveFav).performClick();
        // With nothing starred, the button only explains how to add a favourite.
        assertEquals("尚無我的最愛，請先在攝影機或電子告示詳情頁點愛心加入", ShadowToast.getTextOfLatestToast());
        LiveRun.tap(activity, CAM_S_AT);
        activity.findViewById(R.id.cameraInfoCard).performClick();
        LiveDetailActivity detail = ReportScreens.follow(activity, LiveDetailActivity.class);
        detail.findViewById(R.id.btnFav).performClick();
        assertEquals("已加入我的最愛", ShadowToast.getTextOfLatestToast());
        detail.finish();
        // The map is shown again after the detail screen finishes, so the next press sees the new
        // favourite.
        LiveRun.backToMap();
        activity.findViewById(R.id.btnLiveFav).performClick();
        assertEquals("顯示我的最愛中", ShadowToast.getTextOfLatestToast());
        // Favourites-only leaves just the starred camera, hides the unstarred service area and
        // marks the button as selected.
        assertEquals(Collections.singletonList(CAM_S), names(rendered(activity, "live-cam-pts")));
        assertTrue(rendered(activity, "live-sa").isEmpty());
        assertTrue(activity.findViewById(R.id.btnLiveFav).isSelected());
    }

    @Test
    public void searchForTheFreeway_focusesTheChosenRoad() {
        ReportMapActivity activity = LiveRun.openLiveLayerFromHome(app);
        activity.findViewById(R.id.btnLiveSearch).performClick();
        AppRun.settle();
        LiveSearchSheet sheet = (LiveSearchSheet) activity.getSupportFragmentManager().findFragmentByTag("live_search");
        View root = sheet.getDialog().getWindow().getDecorView();
        ((EditText) LiveRun.firstOf(root, EditText.class)).setText("國道1號");
        // settle lets the sheet filter its list after the text change.
        AppRun.settle();
        ListView list = LiveRun.firstOf(root, ListView.class);
        int road = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            LiveSearchSheet.SearchEntry e = (LiveSearchSheet.SearchEntry) list.getAdapter().getItem(i);
            // Every result must contain the query in its haystack, even when its title and
            // subtitle do not show it.
            assertTrue(e.getTitle() + " " + e.getSubtitle(), e.getHaystack().contains("國道1號"));
            // The southbound 泰山 → 林口 section is the entry to pick. road stays −1 if that entry is
            // absent, and the next assertion fails.
            if (e.getTitle().equals("國道1號　南向") && e.getSubtitle().equals("泰山 → 林口")) road = i;
        }
        assertTrue(road >= 0);
        // getView supplies the row view that performItemClick passes on to the list's click
        // listener.
        list.performItemClick(list.getAdapter().getView(road, null, list), road, road);
        AppRun.settle();
        // the camera frames the road (泰山 121.43,25.05 → 林口 121.39,25.07) and its card tells its live state
        LatLng target = map(activity).getCameraPosition().target;
        assertTrue(target.toString(), target.getLongitude() > 121.39 && target.getLongitude() < 121.43
                && target.getLatitude() > 25.05 && target.getLatitude() < 25.07);
        assertEquals("國道1號　南向", text(activity, R.id.typhoonInfoTitle));
        // The card begins with the section and its served speed of 65 km/h.
        assertTrue(text(activity, R.id.typhoonInfoDetail), text(activity, R.id.typhoonInfoDetail).startsWith("泰山 → 林口\n車速 65 km/h"));
    }

    @Test
    public void cameraLink_opensTheLiveLayerOnItsCard_unknownOnesSayNotInTheList() {
        ReportMapActivity activity = LiveRun.openLink(app, "https://forecast.example/cam/nfb-n1-n-38.5", true);
        assertEquals(CAM_N, text(activity, R.id.cameraInfoTitle));
        // A camera link centres the map on the camera at zoom 13.
        assertEquals(13.0, map(activity).getCameraPosition().zoom, 0.01);
        assertEquals(CAM_N_AT.getLatitude(), map(activity).getCameraPosition().target.getLatitude(), 1e-6);
        assertTrue(LiveRun.framesShown(activity.findViewById(R.id.cameraInfoImage), 1500) >= 2);

        LiveRun.openLink(app, "https://forecast.example/cam/no-such-cam");
        // An id that is not in the served list raises this toast instead of opening a card.
        assertEquals("此攝影機目前不在清單中", ShadowToast.getTextOfLatestToast());
    }

    private SharedPreferences mapPrefs() {
        return app.getSharedPreferences("map_prefs", Context.MODE_PRIVATE);
    }

    /** The user zoomed in on a place. */
    private static void zoomTo(ReportMapActivity activity, LatLng at) {
        // Zoom 13 matches where a camera link lands. settle lets the move and redraw finish before
        // the tap.
        map(activity).moveCamera(CameraUpdateFactory.newLatLngZoom(at, 13));
        AppRun.settle();
    }

    @Test
    public void layerSheetAndChips_saveTheSubLayerToggles_andShowOrHideWhatTheyName() {
        ReportMapActivity activity = LiveRun.openLiveLayerFromHome(app);
        // Signs are off unless map_prefs turns them on, so live-cms-pts starts empty.
        assertTrue(rendered(activity, "live-cms-pts").isEmpty());
        activity.findViewById(R.id.liveLayersBtn).performClick();
        LiveRun.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "電子告示－事件及公告");
        AppRun.settle();
        // The sheet's choice is saved in map_prefs under live_toggle_cms_warn.
        assertTrue(mapPrefs().getBoolean("live_toggle_cms_warn", false));
        List<Feature> signs = rendered(activity, "live-cms-pts");
        assertEquals(1, signs.size());
        // The single sign drawn carries its board text in the text property.
        assertEquals("五股路段施工 內線封閉", signs.get(0).getStringProperty("text"));

        // The freeway-camera chip on the bar flips its stored toggle to false, and its cameras
        // disappear.
        activity.findViewById(R.id.liveToggleFwyCam).performClick();
        assertFalse(mapPrefs().getBoolean("live_toggle_freeway", true));
        assertTrue(rendered(activity, "live-cam-pts").isEmpty());
    }

    @Test
    public void everyTwoMinutes_theFreewayLevelsAreFetchedAgain() {
        ReportMapActivity activity = LiveRun.openLiveLayerFromHome(app);
        // The host gets a new speed for N1-S-1 before the refresh, and the map must not show it
        // early.
        LiveHost.setSpeed("N1-S-1", 25);
        LiveRun.pass(115_000);
        Feature wugu = rendered(activity, "live-fwy-line").stream().filter(f -> f.getStringProperty("id").equals("N1-S-1")).findFirst().get();
        // At 115 s the old level 1 (92 km/h, green) is still drawn.
        assertEquals("1", wugu.getStringProperty("lv"));
        LiveRun.pass(5_000);
        wugu = rendered(activity, "live-fwy-line").stream().filter(f -> f.getStringProperty("id").equals("N1-S-1")).findFirst().get();
        // At 120 s the refetch applies: 25 km/h gives level 4, drawn in the same orange as the 28
        // km/h road.
        assertEquals("4", wugu.getStringProperty("lv"));
        assertEquals(Color.rgb(0xf9, 0x73, 0x16), lineColor(map(activity), wugu));
    }

    @Test
    public void tapOnTheServiceArea_showsItsCardWithParkingAndStreamPills() {
        ReportMapActivity activity = LiveRun.openLiveLayerFromHome(app);
        zoomTo(activity, LiveRun.SA_AT);
        // the logo is drawn below its place (icon-offset 60 × icon-size 0.8 from zoom 12)
        PointF logo = map(activity).getProjection().toScreenLocation(LiveRun.SA_AT);
        logo.offset(0, 48 * app.getResources().getDisplayMetrics().density);
        // The offset screen point is turned back into a LatLng because LiveRun.tap takes map
        // coordinates.
        LiveRun.tap(activity, map(activity).getProjection().fromScreenLocation(logo));
        assertEquals("泰山服務區", text(activity, R.id.cameraInfoTitle));
        assertEquals("國道1號　40K", text(activity, R.id.cameraInfoDesc));
        // 235 of 300 places taken: nearly full
        assertTrue(text(activity, R.id.cameraInfoMeta), text(activity, R.id.cameraInfoMeta).startsWith("■ 車位將滿　共 300 位\n廁所・休息・餐飲・加油（中油）・充電 6 站"));
        // The row offers one pill for each of the service area's cameras, in this order.
        assertEquals(Arrays.asList("南下入口", "停車場"), AppRun.texts(activity.findViewById(R.id.cameraInfoSaCamRow)));
        assertTrue(LiveRun.framesShown(activity.findViewById(R.id.cameraInfoImage), 1500) >= 2);
        LiveRun.clickText(activity.findViewById(R.id.cameraInfoSaCamRow), "停車場");
        // The count is taken after choosing 停車場, so a rise shows that this stream is now the one
        // being pulled.
        int before = LiveHost.framesSent("sa-taishan-p.mjpg");
        assertTrue(LiveRun.framesShown(activity.findViewById(R.id.cameraInfoImage), 1500) >= 2);
        assertTrue(LiveHost.framesSent("sa-taishan-p.mjpg") > before);
    }

    @Test
    public void tapOnASign_showsItsCardThatShares() {
        // The sign sub-layer is switched on in map_prefs before the screen opens, so signs are
        // drawn from the start.
        mapPrefs().edit().putBoolean("live_toggle_cms_warn", true).apply();
        ReportMapActivity activity = LiveRun.openLiveLayerFromHome(app);
        LatLng sign = new LatLng(25.0500, 121.4280);
        zoomTo(activity, sign);
        LiveRun.tap(activity, sign);
        // A sign's card puts its kind and its location together in the title, and its board text
        // in the detail.
        assertEquals("電子告示－事件及公告\n國道1號　北向　40K　泰山", text(activity, R.id.typhoonInfoTitle));
        assertEquals("五股路段施工 內線封閉", text(activity, R.id.typhoonInfoDetail));
        activity.findViewById(R.id.typhoonInfoShare).performClick();
        // Sharing goes through a chooser, and the text intent is its EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("觀天氣 電子告示：國道1號 北向 40K\nhttps://share-site.example/cms/cms-n1-n-40", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void tapOnAnEvent_showsItsCard_whichOpensItsDetails() {
        ReportMapActivity activity = LiveRun.openLiveLayerFromHome(app);
        LatLng event = new LatLng(25.0680, 121.4520);
        zoomTo(activity, event);
        LiveRun.tap(activity, event);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.typhoonInfoCard).getVisibility());
        assertTrue(text(activity, R.id.typhoonInfoTitle), text(activity, R.id.typhoonInfoTitle).contains("施工"));
        // Clicking the event card opens LiveDetailActivity on the same event.
        activity.findViewById(R.id.typhoonInfoCard).performClick();
        LiveDetailActivity detail = ReportScreens.follow(activity, LiveDetailActivity.class);
        assertEquals("施工", text(detail, R.id.tvTitle));
        assertEquals("國道1號　北向", text(detail, R.id.tvSub));
    }

    @Test
    public void tapOnAFreewayLine_showsItsSectionAndLiveSpeed() {
        ReportMapActivity activity = LiveRun.openLiveLayerFromHome(app);
        // The card below confirms that this point lies on the southbound 國道1號 section.
        LatLng onLine = new LatLng(25.0600, 121.4100);
        zoomTo(activity, onLine);
        LiveRun.tap(activity, onLine);
        assertEquals("國道1號　南向", text(activity, R.id.typhoonInfoTitle));
        assertEquals("泰山 → 林口\n車速 65 km/h", text(activity, R.id.typhoonInfoDetail));
    }

    @Test
    public void youtubeAndPageCameras_playInTheCardsWebView_mjpegOnesStillStream() {
        ReportMapActivity activity = LiveRun.openLiveLayerFromHome(app);
        // YouTube cameras are turned on by this chip, and provincial and expressway cameras by the
        // sheet item below.
        activity.findViewById(R.id.liveToggleYt).performClick();
        activity.findViewById(R.id.liveLayersBtn).performClick();
        LiveRun.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "省道及快速道路攝影機");
        AppRun.settle();
        WebView web = activity.findViewById(R.id.cameraInfoWeb);
        LatLng tamsui = new LatLng(25.17, 121.41);
        zoomTo(activity, tamsui);
        LiveRun.tap(activity, tamsui);
        assertEquals("淡水河口", text(activity, R.id.cameraInfoTitle));
        assertEquals(View.VISIBLE, web.getVisibility());
        // Web-played cameras use the WebView, and the MJPEG stream view stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.cameraInfoStream).getVisibility());
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("youtube.com/embed/tamsui0001"));
        // the page answers the playing video's size: the view takes its 4:3 height
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("videoWidth"));
        // The script's reply arrives as a JSON string, hence the quotes, and 640x480 is the video
        // size.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"640x480\"");
        float density = activity.getResources().getDisplayMetrics().density;
        // The height is 480 × (screen width − 48 dp) / 640. On a 1080 px screen at density 3 that
        // is 480 × 936 / 640 = 702 px.
        assertEquals((int) (480 * (activity.getResources().getDisplayMetrics().widthPixels - 48 * density) / 640), web.getLayoutParams().height);
        activity.findViewById(R.id.cameraOpenExternal).performClick();
        // The external button starts a view intent on the watch page for the same video id.
        assertEquals("https://video-host.example/watch?v=tamsui0001", shadowOf(app).getNextStartedActivity().getDataString());

        LatLng t64 = new LatLng(25.035, 121.45);
        zoomTo(activity, t64);
        LiveRun.tap(activity, t64);
        assertEquals("台64線 東向 6K 板橋", text(activity, R.id.cameraInfoTitle));
        // A page camera loads its page URL into the same WebView and has no external button.
        assertEquals("https://video-host.example/live/thb-t64-banqiao.html", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.cameraOpenExternal).getVisibility());

        zoomTo(activity, CAM_S_AT);
        LiveRun.tap(activity, CAM_S_AT);
        // On an MJPEG camera the WebView is hidden again, and frames stream into the image.
        assertEquals(View.GONE, web.getVisibility());
        assertTrue(LiveRun.framesShown(activity.findViewById(R.id.cameraInfoImage), 1500) >= 2);
    }

    @Test
    public void serviceAreaAndSignLinks_openTheirCards_unknownOnesSaySo() {
        ReportMapActivity activity = LiveRun.openLink(app, "https://forecast.example/sa/taishan");
        assertEquals("泰山服務區", text(activity, R.id.cameraInfoTitle));
        activity = LiveRun.openLink(app, "https://forecast.example/cms/cms-n1-s-34");
        assertTrue(text(activity, R.id.typhoonInfoTitle).startsWith("電子告示－旅行時間"));
        // the travel times the stand-in works out from its speeds: 五股→泰山 at 92 km/h, on to 林口 at 65 km/h
        assertEquals("往泰山 3分\n往林口 7分", text(activity, R.id.typhoonInfoDetail));
        LiveRun.openLink(app, "https://forecast.example/sa/nowhere");
        // Each kind of item has its own not-found toast.
        assertEquals("找不到此服務區", ShadowToast.getTextOfLatestToast());
        LiveRun.openLink(app, "https://forecast.example/cms/nothing");
        assertEquals("此告示目前不在清單中", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchChips_narrowToAKindAndARoute_andACameraEntryOpensItsCard() {
        ReportMapActivity activity = LiveRun.openLiveLayerFromHome(app);
        activity.findViewById(R.id.btnLiveSearch).performClick();
        AppRun.settle();
        LiveSearchSheet sheet = (LiveSearchSheet) activity.getSupportFragmentManager().findFragmentByTag("live_search");
        View root = sheet.getDialog().getWindow().getDecorView();
        ListView list = LiveRun.firstOf(root, ListView.class);
        // The 服務區 kind chip leaves only the one service area.
        LiveRun.clickText(root, "服務區");
        assertEquals(Collections.singletonList("泰山服務區"), titles(list));
        LiveRun.clickText(root, "攝影機");
        // The 攝影機 kind chip and the 國3 route chip combine, narrowing the list to the single 國道3號
        // camera.
        LiveRun.clickText(root, "國3");
        assertEquals(Collections.singletonList("國道3號 南向 45.0K 土城"), titles(list));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        AppRun.settle();
        assertEquals("國道3號 南向 45.0K 土城", text(activity, R.id.cameraInfoTitle));
        // Choosing the entry opens its card and moves the map onto the camera, at latitude 24.97.
        assertEquals(24.97, map(activity).getCameraPosition().target.getLatitude(), 1e-6);
    }

    private static List<String> titles(ListView list) {
        List<String> out = new java.util.ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(((LiveSearchSheet.SearchEntry) list.getAdapter().getItem(i)).getTitle());
        }
        return out;
    }

    @Test
    public void pageLinks_xliveXcamAndSaPath_openTheLiveLayerAndTheirItem() {
        // The splash is launched as the launcher would launch it, and its next started activity is
        // the websnap page.
        Robolectric.buildActivity(SplashActivity.class, AppRun.launcherIntent(app)).setup();
        websnap page = Robolectric.buildActivity(websnap.class, shadowOf(app).getNextStartedActivity()).setup().get();
        WebView browser = page.findViewById(R.id.browser);
        // A true return means the page intercepted the link and opened the map itself.
        assertTrue(shadowOf(browser).getWebViewClient().shouldOverrideUrlLoading(browser, "http://xlive"));
        ReportMapActivity live = ReportScreens.follow(page, ReportMapActivity.class);
        assertEquals(View.VISIBLE, live.findViewById(R.id.liveToggleBar).getVisibility());
        assertEquals(3, rendered(live, "live-cam-pts").size());
        assertTrue(shadowOf(browser).getWebViewClient().shouldOverrideUrlLoading(browser, "http://xcam?c=nfb-n1-n-38.5"));
        ReportMapActivity cam = ReportScreens.follow(page, ReportMapActivity.class);
        assertEquals(CAM_N, text(cam, R.id.cameraInfoTitle));
        assertTrue(shadowOf(browser).getWebViewClient().shouldOverrideUrlLoading(browser, "https://forecast.example/sa/taishan"));
        assertEquals("泰山服務區", text(ReportScreens.follow(page, ReportMapActivity.class), R.id.cameraInfoTitle));
        // An xcam link without c= is not intercepted and is left to the WebView.
        assertFalse(shadowOf(browser).getWebViewClient().shouldOverrideUrlLoading(browser, "http://xcam"));
    }

    @Test
    public void favouritesOnly_isKeptForTheNextVisit_unlessNothingIsStarredAnyMore() {
        ReportMapActivity activity = LiveRun.openLink(app, "https://forecast.example/sa/taishan");
        activity.findViewById(R.id.cameraInfoCard).performClick();
        LiveDetailActivity detail = ReportScreens.follow(activity, LiveDetailActivity.class);
        detail.findViewById(R.id.btnFav).performClick();
        detail.finish();
        LiveRun.backToMap();
        activity.findViewById(R.id.btnLiveFav).performClick();
        assertEquals(Collections.singletonList("泰山服務區"), names(rendered(activity, "live-sa")));
        assertTrue(rendered(activity, "live-cam-pts").isEmpty());
        // Destroying the map screen makes the next open rebuild its state from storage rather than
        // from this instance.
        LiveRun.mapScreen.pause().stop().destroy();

        activity = LiveRun.openLiveLayerFromHome(app);
        // Favourites-only is restored on the next visit.
        assertTrue(activity.findViewById(R.id.btnLiveFav).isSelected());
        assertEquals(Collections.singletonList("泰山服務區"), names(rendered(activity, "live-sa")));
        LiveRun.mapScreen.pause().stop().destroy();

        // Unstarring the only favourite outside the map makes the next visit fall back to showing
        // every camera.
        FavoritesStore.INSTANCE.toggleFavorite(app, "sa_taishan");
        activity = LiveRun.openLiveLayerFromHome(app);
        assertFalse(activity.findViewById(R.id.btnLiveFav).isSelected());
        assertEquals(3, rendered(activity, "live-cam-pts").size());
    }

    @Test
    public void starredSignChosenInSearch_keepsFavouritesOnly() {
        ReportMapActivity activity = LiveRun.openLink(app, "https://forecast.example/cms/cms-n1-n-40");
        activity.findViewById(R.id.typhoonInfoCard).performClick();
        LiveDetailActivity detail = ReportScreens.follow(activity, LiveDetailActivity.class);
        detail.findViewById(R.id.btnFav).performClick();
        detail.finish();
        LiveRun.backToMap();
        // Favourites-only is switched on while the sign is starred.
        activity.findViewById(R.id.btnLiveFav).performClick();
        activity.findViewById(R.id.btnLiveSearch).performClick();
        AppRun.settle();
        View root = ((LiveSearchSheet) activity.getSupportFragmentManager().findFragmentByTag("live_search")).getDialog().getWindow().getDecorView();
        LiveRun.clickText(root, "電子告示");
        ListView list = LiveRun.firstOf(root, ListView.class);
        // The sign entry is found by its title after the 電子告示 chip narrows the list.
        int sign = titles(list).indexOf("國道1號　北向　40K");
        list.performItemClick(list.getAdapter().getView(sign, null, list), sign, sign);
        AppRun.settle();
        assertEquals("五股路段施工 內線封閉", text(activity, R.id.typhoonInfoDetail));
        // Choosing a starred item keeps favourites-only on, and the sign layer shows just that
        // sign.
        assertTrue(activity.findViewById(R.id.btnLiveFav).isSelected());
        assertEquals(1, rendered(activity, "live-cms-pts").size());
    }
}
