/*
 * Tests the typhoon layer of ReportMapActivity, drawn from TyphoonHost: the track, forecast,
 * warning and strike-probability shapes, and the info card a tap fills. It also covers the chips
 * that switch sub-layers and storms, the path-compare hint, and the model-path sheet, which the
 * "pro" entitlement locks or unlocks. Each test opens the map through a home-page link, keeps the
 * MapLibreMap the view hands back, then reads GeoJSON sources, layer visibility or on-screen
 * texts. Setup marks the hint as just shown, and teardown drops the entitlement and idles ten
 * seconds, so timed hints and purchases don't carry into the next test.
 */
package com.norrator.getweatherAPP.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import com.norrator.getweatherAPP.AppRun;
import com.norrator.getweatherAPP.R;
import com.revenuecat.purchases.Purchases;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.MapView;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.android.style.sources.ImageSource;
import org.maplibre.geojson.Feature;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.TyphoonHost;

/** The typhoon layer of the report map, reached from the home page's links, against the stand-in's storm 霧虹 east of Taiwan. */
@RunWith(RobolectricTestRunner.class)
public class TyphoonLayerTest {
    /**
     * A second storm in the JSON form TyphoonHost.addStorm takes: an id, two names, and a track of
     * two points 24 h apart. Each point has a position, wind, gust and pressure. The storm-chip
     * and ensemble tests add it beside the storm already held.
     */
    private static final String SECOND_STORM = "{\"id\":\"wp22\",\"name\":\"蘭恩\",\"nameEn\":\"LAN\",\"track\":["
            + "{\"h\":0,\"lat\":18.5,\"lon\":131.0,\"wind\":20,\"gust\":28,\"pressure\":990},"
            + "{\"h\":24,\"lat\":19.5,\"lon\":129.0,\"wind\":25,\"gust\":33,\"pressure\":985}]}";

    private Application app;
    private ReportMapActivity activity;
    /**
     * The getMapAsync callback in openFromHome fills this field. tap, features and shown all read
     * it, so they only work after openFromHome.
     */
    private MapLibreMap map;

    @Before
    public void returningUser() {
        app = AppRun.returningUser();
        // Resetting TyphoonHost removes any storms an earlier test added or cleared.
        TyphoonHost.reset();
        // the path-compare hint was shown a moment ago (it comes back after 48 h): its pulse would keep the clock running
        mapPrefs().edit().putLong("TyphoonPathHint_last", System.currentTimeMillis()).apply();
    }

    private SharedPreferences mapPrefs() {
        // TyphoonPathHint_last in this store holds when the hint was last shown, in epoch
        // milliseconds. The hint tests set it to steer the 48 h rule.
        return app.getSharedPreferences("map_prefs", Context.MODE_PRIVATE);
    }

    @After
    public void noPurchase_andHintsTimedOut() {
        // Switches off the test entitlement, so a pro test leaves no purchase behind.
        Purchases.setActiveEntitlementForTest("pro", false);
        // Snackbars and the hint bubble leave once their time is up (the next test's snackbar waits for that)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }

    /** The test's own purchase, once the app's start-up billing answers are in. */
    private static void proUser() {
        AppRun.settle();
        Purchases.setActiveEntitlementForTest("pro", true);
    }

    /** The home page, then a tap on one of its links (xtyphoonmap, xreportmap) to the map screen. */
    private void openFromHome(String link) {
        openFromHome(link, null);
    }

    /** As above, waiting until shown holds (null: until the screen is quiet). */
    private void openFromHome(String link, BooleanSupplier shown) {
        // The device is placed before the home page opens, so the map starts from this location.
        AppRun.placeDevice(25.0262, 121.5436);
        // tapLink reports whether the home page handled the link. The intent it started then
        // builds the map screen through its full lifecycle.
        assertTrue(MapRun.tapLink(MapRun.home(app), link));
        activity = Robolectric.buildActivity(ReportMapActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ((MapView) activity.findViewById(R.id.mapView)).getMapAsync(m -> map = m);
        // With no condition given, a single settle is taken as enough.
        if (shown == null) {
            AppRun.settle();
            return;
        }
        // Otherwise it polls for up to 20 s of wall time, idling the main looper every 20 ms until
        // shown holds. It does not fail on timeout, so the caller's own assertions report a miss.
        for (long end = System.currentTimeMillis() + 20_000; !shown.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(20);
        }
    }

    private void openTyphoonMap() {
        openFromHome("http://xtyphoonmap");
    }

    private void tap(double lat, double lon) {
        // Projects the coordinate through the current camera, so the click lands on that place
        // after any camera move, then waits 300 ms for the card to settle.
        PointF point = map.getProjection().toScreenLocation(new LatLng(lat, lon));
        ((MapView) activity.findViewById(R.id.mapView)).simulateClick(point);
        AppRun.settle(300);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        AppRun.settle();
    }

    private List<Feature> features(String sourceId) {
        // Returns every feature of the named GeoJSON source; a source the style lacks makes this
        // throw.
        return ((GeoJsonSource) map.getStyle().getSourceAs(sourceId)).querySourceFeatures(null);
    }

    private boolean shown(String layerId) {
        // A layer missing from the style counts as hidden, as does visibility "none"; any other
        // value counts as shown.
        Layer layer = map.getStyle().getLayer(layerId);
        return layer != null && !"none".equals(layer.getVisibility().getValue());
    }

    private String screen() {
        return String.join("\n", AppRun.texts(activity.getWindow().getDecorView()));
    }

    private String card() {
        // Fails unless the info card is visible, then returns its title and detail on two lines.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.typhoonInfoCard).getVisibility());
        return ((TextView) activity.findViewById(R.id.typhoonInfoTitle)).getText() + "\n"
                + ((TextView) activity.findViewById(R.id.typhoonInfoDetail)).getText();
    }

    private static String at(int hour) {
        // Formats the storm's analysis time plus the given hours as "MM/dd HH:mm", the form the
        // card and banner use. For example, at(24) is exactly one day after the analysis.
        return TyphoonHost.analysis().plusHours(hour).format(DateTimeFormatter.ofPattern("MM/dd HH:mm"));
    }

    private Dialog openModelSheet() {
        click(R.id.tyLegend);
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        return sheet;
    }

    /** The sheet row whose label reads label. */
    private static View row(Dialog sheet, String label) {
        View text = MapRun.find(sheet.getWindow().getDecorView(), label);
        assertNotNull(label, text);
        // The label's grandparent is taken as the clickable row, so each label must sit two levels
        // below its row.
        return (View) text.getParent().getParent();
    }

    // ── jobs ──

    @Test
    public void layerBar_typhoon_drawsTrackAndForecastOfTheHeldStorm() {
        openFromHome("http://xreportmap");
        ViewGroup bar = activity.findViewById(R.id.layerBar);
        // Scans the layer bar for the pill that holds the 颱風資訊 text. If several match, the last
        // one wins; if none matches, the click below throws NullPointerException.
        View pill = null;
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (MapRun.find(bar.getChildAt(i), "颱風資訊") != null) pill = bar.getChildAt(i);
        }
        pill.performClick();
        AppRun.settle();

        // The single storm held has three past track points, four forecast points and one current
        // position.
        assertEquals(3, features("ty-track-pt-src").size());
        assertEquals(4, features("ty-fc-pt-src").size());
        assertEquals(1, features("ty-cur-src").size());
        assertTrue(shown("ty-track-line") && shown("ty-fc-line") && shown("ty-fc-pts") && shown("ty-pts"));
        // There are three warning areas, and the warning fill is drawn together with the
        // strike-probability fill.
        assertEquals(3, features("ty-warn-src").size());
        assertTrue(shown("ty-strike-fill") && shown("ty-warn-fill"));
        // the camera went to the storm
        LatLng target = map.getCameraPosition().target;
        assertTrue(target.toString(), target.getLongitude() > 122 && target.getLatitude() > 22);
    }

    @Test
    public void tapOnForecastPoint_showsItsTimeWindAndPressure() {
        openTyphoonMap();
        // This point is the +24 h forecast position. The card gives the storm's name, the offset
        // and the time from at(24), then the pressure, the wind with its gust, and the 70%
        // probability radius.
        tap(23.9, 122.7);
        String card = card();
        assertTrue(card, card.startsWith("霧虹 +24h " + at(24) + "\n"));
        assertTrue(card, card.contains("中心氣壓 950 hPa"));
        assertTrue(card, card.contains("最大風速 38 m/s（陣風 48 m/s）"));
        assertTrue(card, card.contains("70% 機率半徑 110 公里"));
    }

    @Test
    public void tapOnHualien_showsThatCountysWindAndRain() {
        openTyphoonMap();
        // A tap inside Hualien county, away from any storm point, gives that county's wind and
        // rain forecast.
        tap(23.7, 121.4);
        assertEquals("花蓮縣 風雨預測\n平均風 6–8 級，陣風 10–12 級\n24 小時雨量 150–300 毫米\n累積雨量 300–500 毫米", card());
    }

    @Test
    public void tapOnWarningArea_showsWarningCard() {
        openTyphoonMap();
        // Inside the warning area, the card shows the warning's kind, its sea area and its end
        // time, 12 h after the analysis.
        tap(22.5, 122.1);
        assertEquals("海上陸上颱風警報\n臺灣東南部海面\n有效至 " + at(12), card());
    }

    @Test
    public void strikeChip_switchesStrikeProbabilityOff() {
        openTyphoonMap();
        assertEquals(3, features("ty-strike-src").size());
        assertTrue(shown("ty-strike-fill"));
        // The strike chip hides only its own fill; the track line stays shown.
        click(R.id.tyToggleStrike);
        assertFalse(shown("ty-strike-fill"));
        assertTrue(shown("ty-track-line"));
    }

    @Test
    public void radarChip_showsTaiwanOnlyNoteAndTheRadarImage() {
        openTyphoonMap();
        assertFalse(shown("ty-radar"));
        // The radar starts hidden. Its chip adds a note that radar covers only Taiwan and nearby
        // waters, and loads an image 110 px wide whose bottom-left corner sits at 20.5°N.
        click(R.id.tyToggleRadar);
        assertTrue(screen(), screen().contains("雷達回波 僅台灣本島及周邊範圍"));
        ImageSource radar = map.getStyle().getSourceAs("ty-radar-src");
        assertEquals(110, radar.getBitmap().getWidth());
        assertEquals(20.5, radar.getCoordinates().getBottomLeft().getLatitude(), 0.01);
        assertTrue(shown("ty-radar"));
    }

    @Test
    public void severalStorms_showCycloneChips_andAChipHidesItsStorm() {
        TyphoonHost.addStorm(SECOND_STORM);
        openTyphoonMap();
        // With two storms, the chip bar appears with one chip per storm, and the current-position
        // source holds one feature per storm.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tyCycloneBar).getVisibility());
        ViewGroup chips = activity.findViewById(R.id.tyCycloneChips);
        assertEquals(2, chips.getChildCount());
        assertEquals("蘭恩", ((TextView) chips.getChildAt(1)).getText().toString());
        assertEquals(2, features("ty-cur-src").size());

        // Clicking the second chip hides that storm: one current position is left, and the chip
        // fades to 0.45 alpha.
        chips.getChildAt(1).performClick();
        AppRun.settle();
        assertEquals(1, features("ty-cur-src").size());
        assertEquals(0.45f, ((ViewGroup) activity.findViewById(R.id.tyCycloneChips)).getChildAt(1).getAlpha(), 0.01);
    }

    @Test
    public void warningBanner_namesTheWarningAndItsEnd() {
        openTyphoonMap();
        TextView banner = activity.findViewById(R.id.typhoonWarnBanner);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("⚠️ 海上陸上颱風警報 發布中（至 " + at(12) + "）", banner.getText().toString());
    }

    @Test
    public void noStorm_showsEmptyLabelInsteadOfChips() {
        // With no storm, the empty label replaces the toggle bar, no banner shows and the track
        // source is empty.
        TyphoonHost.clearStorms();
        openTyphoonMap();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.typhoonEmptyLabel).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.typhoonToggleBar).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.typhoonWarnBanner).getVisibility());
        assertTrue(features("ty-track-src").isEmpty());
    }

    @Test
    public void countyHint_showsWithTheCountyForecast() {
        openTyphoonMap();
        assertTrue(screen(), screen().contains("點擊各縣市顯示風雨預測"));
    }

    @Test
    public void pathHint_offersModelComparison_andItsTapOpensTheModelSheet() {
        // Clearing the prefs removes the hint's timestamp, so the hint counts as never shown. The
        // wait ends once the bubble appears.
        mapPrefs().edit().clear().apply();
        openFromHome("http://xtyphoonmap", () -> bubble() != null);
        assertNotNull(screen(), bubble());
        ((View) bubble().getParent()).performClick();
        AppRun.settle();
        String sheet = String.join("\n", AppRun.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        assertTrue(sheet, sheet.startsWith("圖層\n"));
    }

    @Test
    public void modelsUnlocked_jmaTrackAppearsFromThePathTheStormNames() {
        // Pro is set before the map opens, so a model row draws its path instead of opening the
        // purchase gate.
        proUser();
        openTyphoonMap();
        assertTrue(features("ty-model-pt-src").isEmpty());
        Dialog sheet = openModelSheet();
        // Choosing the 日本氣象廳 row draws its line and four model points. After the sheet closes,
        // tapping 27.1°N 119.9°E fills a card with the model, the storm, the +72 h time, the wind
        // and the pressure.
        row(sheet, "日本氣象廳").performClick();
        AppRun.settle();

        assertTrue(shown("ty-model-jma-line"));
        assertEquals(4, features("ty-model-pt-src").size());
        sheet.dismiss();
        tap(27.1, 119.9);
        assertEquals("日本氣象廳 霧虹\n時間 " + at(72) + "\n最大風速 18 m/s\n中心氣壓 992 hPa", card());
    }

    private View bubble() {
        // Returns null before any screen exists; otherwise it searches under mapRoot for the hint
        // text, whose two leading spaces are part of the match.
        return activity == null ? null : MapRun.find(activity.findViewById(R.id.mapRoot), "  可加入日本氣象廳與 AI 模式路徑一起比較");
    }

    // ── rules ──

    @Test
    public void pathHint_comesBackOnlyAfter48Hours() {
        // 47 h ago is inside the 48 h gap. The wait lasts until the storm track is drawn, giving
        // the hint its chance to appear, and still no bubble shows. At 49 h the bubble comes back.
        mapPrefs().edit().putLong("TyphoonPathHint_last", System.currentTimeMillis() - 47 * 3600_000L).apply();
        openFromHome("http://xtyphoonmap", () -> map != null && map.getStyle() != null && map.getStyle().getSourceAs("ty-track-src") != null && !features("ty-track-src").isEmpty());
        AppRun.settle();
        assertNull(bubble());
        mapPrefs().edit().putLong("TyphoonPathHint_last", System.currentTimeMillis() - 49 * 3600_000L).apply();
        openFromHome("http://xtyphoonmap", () -> bubble() != null);
        assertNotNull(bubble());
    }

    @Test
    public void modelsLocked_rowsCarryProLock_andATapOpensTheGateInsteadOfDrawing() {
        openTyphoonMap();
        Dialog sheet = openModelSheet();
        String text = String.join("\n", AppRun.texts(sheet.getWindow().getDecorView()));
        // The locked rows appear in this order, with the lock mark right after the 日本氣象廳 row.
        assertTrue(text, text.contains("官方路徑\n中央氣象署\n日本氣象廳\n🔒 PRO\n模式路徑"));
        // A tap on a locked row opens the purchase gate and draws nothing: no model line and no
        // model points.
        row(sheet, "日本氣象廳").performClick();
        AppRun.settle();
        String gate = String.join("\n", AppRun.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        assertTrue(gate, gate.contains("多模式颱風路徑"));
        assertFalse(shown("ty-model-jma-line"));
        assertTrue(features("ty-model-pt-src").isEmpty());
    }

    @Test
    public void modelsChosenWhileUnlocked_areNotRestoredOnceLocked() {
        proUser();
        openTyphoonMap();
        row(openModelSheet(), "日本氣象廳").performClick();
        AppRun.settle();
        assertTrue(shown("ty-model-jma-line"));

        // After pro is dropped, reopening the map must not redraw the path chosen under pro.
        Purchases.setActiveEntitlementForTest("pro", false);
        openTyphoonMap();
        assertFalse(shown("ty-model-jma-line"));
        assertTrue(features("ty-model-pt-src").isEmpty());
    }

    @Test
    public void modelDisclaimer_showsOnlyTheFirstTime() {
        proUser();
        openTyphoonMap();
        Dialog sheet = openModelSheet();
        // The first ensemble row shows a disclaimer. After that is dismissed, a second ensemble
        // row opens no new dialog, so the newest dialog is still the same object.
        row(sheet, "ECMWF 系集").performClick();
        AppRun.settle();
        Dialog disclaimer = ShadowDialog.getLatestDialog();
        assertTrue(AppRun.texts(disclaimer.getWindow().getDecorView()).contains("關於模式路徑"));
        disclaimer.dismiss();
        row(sheet, "Google DeepMind 系集").performClick();
        AppRun.settle();
        assertTrue(ShadowDialog.getLatestDialog() == disclaimer);
        // the members of both ensembles, and the EC mean
        assertEquals(6 + 6 + 1, features("ty-ens-src").size());
        assertTrue(shown("ty-ens-line"));
    }

    @Test
    public void ensembleRows_needASingleStorm_andStormsWithoutAModelHaveNoData() {
        proUser();
        TyphoonHost.addStorm(SECOND_STORM);
        openTyphoonMap();
        String text = String.join("\n", AppRun.texts(openModelSheet().getWindow().getDecorView()));
        // While two storms are shown, the ensemble row carries a note that it needs a single
        // storm.
        assertTrue(text, text.contains("ECMWF 系集\n顯示單一颱風時才可勾選"));
        ShadowDialog.getLatestDialog().dismiss();

        // only 蘭恩, which no model follows
        ((ViewGroup) activity.findViewById(R.id.tyCycloneChips)).getChildAt(0).performClick();
        AppRun.settle();
        text = String.join("\n", AppRun.texts(openModelSheet().getWindow().getDecorView()));
        // For a storm no model follows, both the 日本氣象廳 and the ECMWF rows read "no data".
        assertTrue(text, text.contains("日本氣象廳\n尚無資料"));
        assertTrue(text, text.contains("ECMWF 系集\n尚無資料"));
    }

    @Test
    public void countySummary_readsTaiAsTai_andACountyWithoutForecastShowsNoCard() {
        openTyphoonMap();
        // A tap in Taitung shows that county's card, titled with the county name as written here.
        tap(22.9, 121.05);
        assertTrue(card(), card().startsWith("臺東縣 風雨預測\n平均風 5–7 級"));
        // A tap on Taipei, which has no county forecast, leaves the card hidden.
        tap(25.04, 121.55);
        assertEquals(View.GONE, activity.findViewById(R.id.typhoonInfoCard).getVisibility());
    }

    @Test
    public void subLayerChoice_staysForTheNextVisit() {
        openTyphoonMap();
        // The strike chip is turned off and the map reopened: the choice holds on the new screen,
        // while the warnings and the track stay shown.
        click(R.id.tyToggleStrike);
        openTyphoonMap();
        assertFalse(shown("ty-strike-fill"));
        assertTrue(shown("ty-warn-fill") && shown("ty-track-line"));
    }
}
