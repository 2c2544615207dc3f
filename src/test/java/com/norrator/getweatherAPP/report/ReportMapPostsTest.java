/*
 * Checks the posts layer of ReportMapActivity against posts placed in ReportsHost: what each pin
 * carries, which hidden posts are still drawn, the notice bar per layer, the refresh cooldown and
 * a failed reload. Each test starts from a returning user in Taipei with ReportsHost reset, opens
 * the map from the home page, then reads the "posts" GeoJSON source or the screen's views.
 * ReportsOutage is ended after every test, so an outage begun in one test does not reach the next.
 */
package com.norrator.getweatherAPP.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.norrator.getweatherAPP.AppRun;
import com.norrator.getweatherAPP.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.geojson.Feature;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.ReportsHost;
import standin.ReportsOutage;

/** The posts layer: pins from the stand-in's c=map, private posts, the notice, refresh and its errors. */
@RunWith(RobolectricTestRunner.class)
public class ReportMapPostsTest {
    private Application app;

    @Before
    public void returningUser() {
        app = MapRun.returningUserInTaipei();
        // The reset comes after the user is placed, so each test sees ReportsHost's start data
        // plus only the posts it adds.
        ReportsHost.reset();
    }

    @After
    public void serverBack() {
        ReportsOutage.end();
    }

    /**
     * Looks through every feature of the "posts" source for the one whose numeric "pid" equals id.
     * When no pin has that id it returns null, and a caller reading a property from the result
     * fails with NullPointerException.
     */
    private static Feature feature(ReportMapActivity map, long id) {
        GeoJsonSource source = MapRun.map(map).getStyle().getSourceAs("posts");
        for (Feature f : source.querySourceFeatures(null)) {
            if (f.getNumberProperty("pid").longValue() == id) return f;
        }
        return null;
    }

    @Test
    public void pins_carryTheWeatherIconAndAShortLabel() {
        // This text has 21 characters, so the snippet keeps the first 20 and adds an ellipsis. The
        // second post has no text at all.
        long rain = ReportsHost.addPost("member-a", "大雨", 25.03, 121.55, "羅斯福路積水了，機車騎士請小心慢行繞道通過");
        long quiet = ReportsHost.addPost("member-b", "霧", 24.995, 121.545, null);
        ReportMapActivity map = MapRun.openFromHome(app);
        Feature pin = feature(map, rain);
        assertEquals("大雨", pin.getStringProperty("wx"));
        assertNotNull(MapRun.map(map).getStyle().getImage("大雨"));
        assertEquals("羅斯福路積水了，機車騎士請小心慢行繞道通過".substring(0, 20) + "…", pin.getStringProperty("snippet"));
        // A post with null text gets an empty snippet rather than no snippet property.
        assertEquals("", feature(map, quiet).getStringProperty("snippet"));
        // After three zoom steps, the fog post's screen point hits the pin layer but nothing in
        // the label layer, since its snippet is empty.
        for (int i = 0; i < 3; i++) map.findViewById(R.id.btnZoomIn).performClick();
        MapLibreMap m = MapRun.map(map);
        android.graphics.PointF at = m.getProjection().toScreenLocation(new org.maplibre.android.geometry.LatLng(24.995, 121.545));
        assertTrue(m.queryRenderedFeatures(at, "post-label").isEmpty());
        assertFalse(m.queryRenderedFeatures(at, "post-pin").isEmpty());
    }

    @Test
    public void privatePosts_areShownToTheirOwnerOnly() {
        // Opening and closing the map once signs the member in, so getCurrentUser below is not
        // null.
        MapRun.openFromHome(app).finish();
        String me = FirebaseAuth.getInstance().getCurrentUser().getUid();
        long mine = ReportsHost.addPost(me, "陰", 25.03, 121.55, "我的私人回報");
        long theirs = ReportsHost.addPost("member-other", "陰", 25.04, 121.56, "別人的私人回報");
        // Both members hide their posts from the map; only the viewer's own hidden post must still
        // come back as a pin.
        ReportsHost.setShowOnMap(me, false);
        ReportsHost.setShowOnMap("member-other", false);
        List<Long> pins = MapRun.pins(MapRun.openFromHome(app));
        assertTrue(pins.toString(), pins.contains(mine));
        assertFalse(pins.toString(), pins.contains(theirs));
    }

    @Test
    public void theServersNotice_showsOnTheReportLayerOnly() {
        ReportMapActivity map = MapRun.openFromHome(app);
        assertEquals(View.VISIBLE, map.findViewById(R.id.noticeBar).getVisibility());
        assertEquals("報天氣：分享您所在地的即時天氣，每則可得積分", ((TextView) map.findViewById(R.id.tvNoticeText)).getText().toString());
        // Switching to the radar layer hides the notice bar, and switching back shows it again, so
        // the bar follows the chosen layer.
        MapRun.pickLayer(map, "雷達回波");
        assertEquals(View.GONE, map.findViewById(R.id.noticeBar).getVisibility());
        MapRun.pickLayer(map, "報天氣");
        assertEquals(View.VISIBLE, map.findViewById(R.id.noticeBar).getVisibility());
    }

    @Test
    @Config(instrumentedPackages = "com.norrator.getweatherAPP.report")
    public void refresh_isRefusedWithin30s_andReloadsAfter() {
        ReportMapActivity map = MapRun.openFromHome(app);
        long later = ReportsHost.addPost("member-a", "晴", 25.03, 121.55, "放晴了");
        // The map loaded moments ago, so this refresh falls inside the 30 s window: it is refused
        // with a toast, and the post added after loading stays off the map.
        map.findViewById(R.id.btnRefresh).performClick();
        AppRun.settle();
        assertEquals("資料已是最新", ShadowToast.getTextOfLatestToast());
        assertFalse(MapRun.pins(map).contains(later));
        // Advancing 31 s, one second past the window, lets the next refresh reload and pick up the
        // new post.
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        map.findViewById(R.id.btnRefresh).performClick();
        AppRun.settle();
        assertTrue(MapRun.pins(map).contains(later));
    }

    @Test
    public void serverDownOnAReload_showsTheNetErrorAndKeepsThePins() {
        ReportMapActivity map = MapRun.openFromHome(app);
        List<Long> before = MapRun.pins(map);
        map.findViewById(R.id.fabCompose).performClick();
        android.content.Intent compose = org.robolectric.Shadows.shadowOf(app).getNextStartedActivity();
        // With the server down, the OK result from the compose screen triggers a reload that
        // fails. The map shows the network-error toast and keeps the pins it already had.
        ReportsOutage.begin();
        org.robolectric.Shadows.shadowOf(map).receiveResult(compose, android.app.Activity.RESULT_OK, null);
        AppRun.settle();
        assertEquals("網路連線失敗，請確認網路後再試", ShadowToast.getTextOfLatestToast());
        assertEquals(before, MapRun.pins(map));
    }
}
