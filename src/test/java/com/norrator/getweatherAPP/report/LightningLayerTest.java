/*
 * Tests the lightning layer that the home page's bridge opens on the report map. The setup
 * switches the default zone to Taipei, places the device at LAT/LNG and seeds ten strikes through
 * ApiHost. It places them at chosen ages, bearings and distances with toward(). The tests read
 * back the features of the lightning-src GeoJSON source, either all of them or through the filter
 * of the lightning-cg or lightning-ic layer. They also check the time-bar chips, the date menu and
 * the nearby-strike banner. The teardown restores the zone and resets ApiHost.
 */
package com.norrator.getweatherAPP.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.norrator.getweatherAPP.AppRun;
import com.norrator.getweatherAPP.R;
import com.norrator.getweatherAPP.websnap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.Style;
import org.maplibre.android.style.layers.CircleLayer;
import org.maplibre.android.style.layers.SymbolLayer;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.geojson.Feature;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import standin.ApiHost;

/** Issue 9, the lightning layer, on the map screen the home page's bridge opens (Bridge.openMapLayer("lightning")). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LightningLayerTest {
    /**
     * The device position in Taipei's Da'an district; the strikes are placed relative to it.
     */
    static final double LAT = 25.0262, LNG = 121.5436;
    private static final ZoneId TAIPEI = ZoneId.of("Asia/Taipei");
    /**
     * The default zone from before the test, restored after it.
     */
    private TimeZone zone;
    /**
     * newest is the 1-minute-old strike's yyyyMMddHHmm time, which the banner quotes; yesterday is
     * a yyyyMMdd prefix.
     */
    private String yesterday, newest;

    /** The point km kilometres from (lat, lng) towards bearing (degrees from north). */
    static double[] toward(double lat, double lng, double bearing, double km) {
        // Great-circle destination on a sphere of radius 6371 km. For example, 3 km at bearing 45
        // from LAT/LNG gives d ≈ 4.71e-4 rad, which lands about 0.0191° north and 0.0211° east,
        // near (25.0453, 121.5647).
        double d = km / 6371.0, b = Math.toRadians(bearing), p1 = Math.toRadians(lat);
        double p2 = Math.asin(Math.sin(p1) * Math.cos(d) + Math.cos(p1) * Math.sin(d) * Math.cos(b));
        double l2 = Math.toRadians(lng) + Math.atan2(Math.sin(b) * Math.sin(d) * Math.cos(p1), Math.cos(d) - Math.sin(p1) * Math.sin(p2));
        return new double[]{Math.toDegrees(p2), Math.toDegrees(l2)};
    }

    /**
     * kind 1 is counted as cloud-to-ground and kind 2 as in-cloud, as the lightning-cg and
     * lightning-ic counts below require.
     */
    private static void strike(String time, int kind, double bearing, double km) {
        double[] p = toward(LAT, LNG, bearing, km);
        ApiHost.addStrike(time, kind, p[0], p[1]);
    }

    /**
     * The zone is set before the dates are built, so the day and hour strings here match the app's
     * under the same default zone.
     */
    @Before
    public void strikesNorthEastOfTheDevice() {
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone(TAIPEI));
        AppRun.placeDevice(LAT, LNG);
        ApiHost.clearStrikes();
        // Five strikes 3 to 4 km north-east in the last ten minutes, two of them to the ground ...
        newest = ApiHost.minutesAgo(1);
        // Ages 1, 2 and 3 minutes are kinds 1, 1 and 2, and 7 and 8 minutes are kind 2. That makes
        // five strikes within ten minutes, two of them to the ground, with the nearest at 3.0 km
        // bearing 45.
        strike(newest, 1, 45, 3.0);
        strike(ApiHost.minutesAgo(2), 1, 44, 3.3);
        strike(ApiHost.minutesAgo(3), 2, 46, 3.6);
        strike(ApiHost.minutesAgo(7), 2, 45, 3.9);
        strike(ApiHost.minutesAgo(8), 2, 43, 4.2);
        // ... one twenty minutes ago, one three quarters of an hour ago, and three yesterday.
        strike(ApiHost.minutesAgo(20), 1, 90, 8);
        // The 20-minute strike is kind 1 and the 45-minute one is kind 2; both fall inside the
        // last hour but outside the banner's ten minutes.
        strike(ApiHost.minutesAgo(45), 2, 180, 25);
        yesterday = ZonedDateTime.now(TAIPEI).minusDays(1).format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        // Yesterday's strikes sit at 12:03 and 12:05 (12:00 chip) and 12:14 (12:10 chip), and so
        // are absent from the live hour.
        strike(yesterday + "1203", 1, 200, 40);
        strike(yesterday + "1205", 2, 200, 41);
        strike(yesterday + "1214", 2, 210, 50);
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
        // Clears the seeded strikes, so the next test starts from its own set.
        ApiHost.reset();
    }

    /**
     * The bridge call makes the home page start the map; LayerRun.started builds it from that
     * intent.
     */
    private static ReportMapActivity openLightningMap() {
        websnap web = LayerRun.home();
        MapRun.bridge(web).openMapLayer("lightning", null);
        return LayerRun.started(web).get();
    }

    /**
     * With a null layerId it returns every feature in the source. Otherwise it applies that
     * layer's filter, which must belong to a CircleLayer or SymbolLayer, or the cast fails.
     */
    private static List<Feature> shown(Style style, String layerId) {
        GeoJsonSource source = style.getSourceAs("lightning-src");
        if (layerId == null) return source.querySourceFeatures(null);
        Object layer = style.getLayer(layerId);
        return source.querySourceFeatures(layer instanceof CircleLayer ? ((CircleLayer) layer).getFilter() : ((SymbolLayer) layer).getFilter());
    }

    /**
     * Reads each feature's "c" property in source order.
     */
    private static List<String> colours(List<Feature> features) {
        List<String> out = new ArrayList<>();
        for (Feature f : features) out.add(f.getStringProperty("c"));
        return out;
    }

    /**
     * Live mode keeps the seven strikes of the last hour. By age these are 1–3 min red, 7–8 min
     * yellow, 20 min green and 45 min blue. Ground strikes at 1, 2 and 20 min give 3 crosses, and
     * in-cloud strikes at 3, 7, 8 and 45 min give 4 circles.
     */
    @Test
    public void live_strikesOfTheLastHourByAgeColour_groundAsCrosses_inCloudAsCircles() {
        ReportMapActivity activity = openLightningMap();
        Style style = LayerRun.style(activity);

        assertEquals(List.of("#E53935", "#E53935", "#E53935", "#FDD835", "#FDD835", "#43A047", "#1E88E5"),
                colours(shown(style, null)));
        assertEquals(3, shown(style, "lightning-cg").size());
        assertEquals("lightning_cross", ((SymbolLayer) style.getLayer("lightning-cg")).getIconImage().getValue());
        assertNotNull(style.getImage("lightning_cross"));
        assertEquals(4, shown(style, "lightning-ic").size());

        List<String> chips = LayerRun.labels(activity);
        // 24 × 6 = 144 ten-minute chips plus the trailing live chip.
        assertEquals(24 * 6 + 1, chips.size());
        assertEquals("即時", chips.get(chips.size() - 1));
        assertEquals("最近24小時", ((TextView) activity.findViewById(R.id.radarDateButton)).getText().toString());
    }

    @Test
    public void banner_alertWithDirectionDistanceAndCounts_tapMovesToTheNearest_closeIsRemembered() {
        ReportMapActivity activity = openLightningMap();
        View banner = activity.findViewById(R.id.lightningBanner);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("附近有閃電，請避開空曠處與大樹下", ((TextView) activity.findViewById(R.id.lightningBannerTitle)).getText().toString());
        // 東北方 and 3 公里 come from the nearest strike (45°, 3.0 km). The counts cover only strikes
        // within ten minutes. Characters 8–11 of newest are its HHmm.
        assertEquals("東北方約 3 公里，10 分鐘內 5 次閃電（2 次對地），最近 " + newest.substring(8, 10) + ":" + newest.substring(10, 12),
                ((TextView) activity.findViewById(R.id.lightningBannerInfo)).getText().toString());

        banner.performClick();
        AppRun.settle();
        MapLibreMap map = MapRun.map(activity);
        // Tapping the banner must centre the camera on the nearest strike, to within 1e-6 degrees.
        double[] nearest = toward(LAT, LNG, 45, 3.0);
        LatLng target = map.getCameraPosition().target;
        assertEquals(nearest[0], target.getLatitude(), 1e-6);
        assertEquals(nearest[1], target.getLongitude(), 1e-6);

        // The close must hold across the 300 s refetch below, since the message has not changed.
        activity.findViewById(R.id.lightningBannerClose).performClick();
        assertEquals(View.GONE, banner.getVisibility());
        // The same message stays closed when the strikes are fetched again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(300));
        AppRun.settle();
        assertEquals(View.GONE, banner.getVisibility());
    }

    /**
     * Choosing yesterday shows 144 chips from 00:00; chips with strikes (12:00 and 12:10) stay
     * opaque, and an empty one such as 12:20 drops to alpha 0.45.
     */
    @Test
    public void pastDate_showsItsChips_aChipShowsOnlyItsStrikes() {
        ReportMapActivity activity = openLightningMap();
        activity.findViewById(R.id.radarDateButton).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem item = menu.getMenu().getItem(1);
        String label = yesterday.substring(4, 6) + "/" + yesterday.substring(6, 8);
        assertEquals(label, item.getTitle().toString());
        // The shadow's listener is called directly, because the popup is never actually tapped.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(item);
        AppRun.settle();

        assertEquals(label, ((TextView) activity.findViewById(R.id.radarDateButton)).getText().toString());
        List<TextView> chips = LayerRun.chips(activity);
        assertEquals(24 * 6, chips.size());
        assertEquals("00:00", chips.get(0).getText().toString());
        assertEquals(1f, LayerRun.chip(activity, "12:00").getAlpha(), 0f);
        assertEquals(1f, LayerRun.chip(activity, "12:10").getAlpha(), 0f);
        assertEquals(0.45f, LayerRun.chip(activity, "12:20").getAlpha(), 1e-6);
        Style style = LayerRun.style(activity);
        // After picking a past date, nothing is drawn until a chip is chosen.
        assertEquals(0, shown(style, null).size());

        LayerRun.chip(activity, "12:00").performClick();
        AppRun.settle();
        // The 12:00 chip shows the 12:03 ground strike and the 12:05 in-cloud one; 12:10 shows
        // only 12:14's in-cloud strike.
        assertEquals(2, shown(style, null).size());
        assertEquals(1, shown(style, "lightning-cg").size());
        LayerRun.chip(activity, "12:10").performClick();
        AppRun.settle();
        assertEquals(1, shown(style, null).size());
        assertEquals(1, shown(style, "lightning-ic").size());
    }

    @Test
    public void liveStrikes_areFetchedAgainAfterTheUpdateInterval() {
        ReportMapActivity activity = openLightningMap();
        Style style = LayerRun.style(activity);
        assertEquals(7, shown(style, null).size());

        // A new ground strike 15 km due north appears only after the 300 s interval triggers a
        // refetch, raising the count from 7 to 8.
        strike(ApiHost.minutesAgo(0), 1, 0, 15);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(300));
        AppRun.settle();
        assertEquals(8, shown(style, null).size());
    }
}
