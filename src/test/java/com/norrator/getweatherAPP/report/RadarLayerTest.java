/*
 * Robolectric tests for the radar layer of the report map, opened through the home page bridge,
 * using frames held in ApiHost. Each test sets the default time zone to Asia/Taipei and places the
 * device at a fixed point. Teardown restores the zone and resets ApiHost. holdRecentFrames builds
 * frame keys aligned to ten minutes and hands them to ApiHost, so chip labels and the date
 * button's text can be predicted from the same keys. Image checks compare the alpha-weighted
 * centroid of the picture on the map with that of the served PNG instead of comparing pixels, so
 * scaling and reprojection only need to keep the echo in place.
 */
package com.norrator.getweatherAPP.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.norrator.getweatherAPP.AppRun;
import com.norrator.getweatherAPP.R;
import com.norrator.getweatherAPP.websnap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngQuad;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.sources.ImageSource;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import standin.ApiHost;

/** Issue 8, the radar layer, on the map screen the home page's bridge opens (Bridge.openRadarMap). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RadarLayerTest {
    /**
     * Frame keys, the date menu's days and the default zone all use this zone, so labels computed
     * here match what the screen shows.
     */
    private static final ZoneId TAIPEI = ZoneId.of("Asia/Taipei");
    /**
     * Keys are yyyyMMddHHmm: month at characters 4-6, day at 6-8, and hour and minute at 8-12.
     */
    private static final DateTimeFormatter KEY = DateTimeFormatter.ofPattern("yyyyMMddHHmm");
    /**
     * The default zone in force before the test, put back in teardown.
     */
    private TimeZone zone;

    @Before
    public void phoneInTaipei() {
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone(TAIPEI));
        AppRun.placeDevice(25.0262, 121.5436);
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
        ApiHost.reset();
    }

    /** count frames 10 minutes apart, the newest at the last whole ten minutes; returns them oldest first. */
    private static List<String> holdRecentFrames(int count, String... more) {
        // Example: at 14:37, newest is 14:30, and a count of 4 yields 14:00, 14:10, 14:20 and
        // 14:30. The loop runs i from count-1 down to 0, so the list is oldest first.
        ZonedDateTime now = ZonedDateTime.now(TAIPEI).withSecond(0).withNano(0);
        ZonedDateTime newest = now.minusMinutes(now.getMinute() % 10);
        List<String> times = new ArrayList<>();
        for (int i = count - 1; i >= 0; i--) times.add(newest.minusMinutes(10L * i).format(KEY));
        List<String> held = new ArrayList<>(times);
        // The extra keys are held by ApiHost but not returned, so a test can add frames from other
        // days without them appearing in the recent list.
        held.addAll(List.of(more));
        ApiHost.holdRadarFrames(held);
        return times;
    }

    private static ReportMapActivity openRadarMap() {
        websnap web = LayerRun.home();
        // The bridge call asks the home page to start the map, and LayerRun.started builds the
        // activity it started.
        MapRun.bridge(web).openRadarMap();
        return LayerRun.started(web).get();
    }

    private static ImageSource radarImage(ReportMapActivity activity) {
        return LayerRun.style(activity).getSourceAs("radar-src");
    }

    private static String hhmm(String key) {
        // A key ending in 1430 gives "14:30".
        return key.substring(8, 10) + ":" + key.substring(10, 12);
    }

    /** Alpha-weighted centre of the echo: {x, y}. */
    private static double[] centroid(Bitmap b) {
        // Each pixel is weighted by its alpha. Example: two opaque pixels at x 0 and x 10 give an
        // x of 5. Transparent pixels add nothing.
        int w = b.getWidth(), h = b.getHeight();
        int[] row = new int[w];
        double sx = 0, sy = 0, m = 0;
        for (int y = 0; y < h; y++) {
            // One row is read at a time, so the buffer holds only w pixels.
            b.getPixels(row, 0, w, 0, y, w, 1);
            for (int x = 0; x < w; x++) {
                // The unsigned shift takes the top byte of the ARGB int, which is the alpha from 0
                // to 255.
                int a = row[x] >>> 24;
                if (a == 0) continue;
                sx += a * (double) x;
                sy += a * (double) y;
                m += a;
            }
        }
        // Guards the division below: an image with no visible pixels fails here instead of
        // yielding NaN.
        assertTrue("no echo in the frame", m > 0);
        return new double[]{sx / m, sy / m};
    }

    private static Bitmap served(String path) {
        // Fetches the bytes for the path through the app's RadarHttp and decodes them, giving the
        // served frame to compare with.
        byte[] bytes = RadarHttp.INSTANCE.fetchBytes("https://api.example" + path);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    private static void runClock(long ms) {
        // Example: 1500 ms gives three 500 ms clock steps, each followed by settle(200), so timers
        // and async work interleave as they would at run time.
        for (long t = 0; t < ms; t += 500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            AppRun.settle(200);
        }
    }

    @Test
    public void last24h_oneChipPerServedFrame_newestFrameOnTheMapWithTheServedBounds() {
        // Four frames give four time chips followed by the instant chip. Only the first five
        // labels are compared because more chips come after them.
        List<String> frames = holdRecentFrames(4);
        ReportMapActivity activity = openRadarMap();

        List<String> expected = new ArrayList<>();
        for (String t : frames) expected.add(hhmm(t));
        expected.add("即時");
        assertEquals(expected, LayerRun.labels(activity).subList(0, 5));
        String newest = frames.get(frames.size() - 1);
        assertEquals("即時 " + hhmm(newest), ((TextView) activity.findViewById(R.id.radarDateButton)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.radarLegend).getVisibility());

        ImageSource image = radarImage(activity);
        LatLngQuad quad = image.getCoordinates();
        // The image's corners must equal the served bounds.
        assertEquals(new LatLng(26.5, 118.0), quad.getTopLeft());
        assertEquals(new LatLng(20.5, 124.0), quad.getBottomRight());
        // The latest image comes in rows even in latitude; on the map it matches the newest Mercator frame.
        double[] shown = centroid(image.getBitmap());
        double[] frame = centroid(served("/radar/" + newest + ".png"));
        // A two-pixel tolerance allows for reprojecting the image from rows even in latitude.
        assertEquals(frame[0], shown[0], 2);
        assertEquals(frame[1], shown[1], 2);

        // A history chip shows its frame, the instant chip the latest again.
        String oldest = frames.get(0);
        LayerRun.chip(activity, hhmm(oldest)).performClick();
        AppRun.settle();
        // A history frame is labelled MM/dd HH:mm, unlike the instant label.
        assertEquals(oldest.substring(4, 6) + "/" + oldest.substring(6, 8) + " " + hhmm(oldest),
                ((TextView) activity.findViewById(R.id.radarDateButton)).getText().toString());
        assertEquals(centroid(served("/radar/" + oldest + ".png"))[0], centroid(radarImage(activity).getBitmap())[0], 0.5);
        LayerRun.chip(activity, "即時").performClick();
        AppRun.settle();
        assertEquals(shown[0], centroid(radarImage(activity).getBitmap())[0], 0.5);
    }

    @Test
    public void dateMenu_yesterday_loadsThatDaysFrames() {
        String yesterday = ZonedDateTime.now(TAIPEI).minusDays(1).format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        holdRecentFrames(3, yesterday + "1200", yesterday + "1210", yesterday + "1220");
        ReportMapActivity activity = openRadarMap();

        activity.findViewById(R.id.radarDateButton).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Fifteen entries: first the last-24-hours item, then yesterday as item 1.
        assertEquals(15, menu.getMenu().size());
        assertEquals("最近24小時", menu.getMenu().getItem(0).getTitle().toString());
        MenuItem item = menu.getMenu().getItem(1);
        assertEquals(yesterday.substring(4, 6) + "/" + yesterday.substring(6, 8), item.getTitle().toString());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(item);
        // Three seconds of settling lets that day's frames load.
        AppRun.settle(3000);

        assertEquals(List.of("12:00", "12:10", "12:20"), LayerRun.labels(activity));
        assertEquals(yesterday.substring(4, 6) + "/" + yesterday.substring(6, 8) + " 12:00",
                ((TextView) activity.findViewById(R.id.radarDateButton)).getText().toString());
        // A dated frame is shown at 3600 px wide, four times the 900 px nowcast.
        assertEquals(3600, radarImage(activity).getBitmap().getWidth());

        activity.findViewById(R.id.radarDateButton).performClick();
        menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        AppRun.settle();
        assertTrue(LayerRun.labels(activity).contains("即時"));
        assertTrue(((TextView) activity.findViewById(R.id.radarDateButton)).getText().toString().startsWith("即時 "));
    }

    @Test
    public void playback_stepsThroughTheFramesAndStops_tooManyHoursGiveTheMemoryToast() {
        // Thirty-seven frames cover six hours of ten-minute steps plus the newest.
        List<String> frames = holdRecentFrames(37);
        ReportMapActivity activity = openRadarMap();
        TextView time = activity.findViewById(R.id.radarDateButton);
        String instant = time.getText().toString();

        // Six hours of frames do not fit the frame cache.
        activity.findViewById(R.id.btnRadarPlay).performClick();
        AlertDialog hours = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 3 is six hours. Choosing it shows the memory toast, and the hidden stop button
        // shows that playback never started.
        assertEquals("最近 6 小時", hours.getListView().getAdapter().getItem(3).toString());
        hours.getListView().performItemClick(null, 3, 3);
        AppRun.settle();
        assertEquals("記憶體不足，無法播放動畫", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.btnRadarStop).getVisibility());

        activity.findViewById(R.id.btnRadarPlay).performClick();
        hours = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 0 starts playback. The expected set is the label of each of the six newest frames;
        // for a newest frame of 14:30 that is 13:40 to 14:30.
        hours.getListView().performItemClick(null, 0, 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnRadarStop).getVisibility());
        Set<String> lastHour = new LinkedHashSet<>();
        for (String t : frames.subList(frames.size() - 6, frames.size())) {
            lastHour.add(t.substring(4, 6) + "/" + t.substring(6, 8) + " " + hhmm(t));
        }
        Set<String> shown = new LinkedHashSet<>();
        // The loop stops after 40 polls, 20 seconds of clock, in case a frame never appears. The
        // instant label, read before playback began, is removed before the comparison.
        for (int i = 0; i < 40 && !shown.containsAll(lastHour); i++) {
            runClock(500);
            shown.add(time.getText().toString());
        }
        shown.remove(instant);
        assertEquals(lastHour, shown);

        // Play pauses and resumes.
        activity.findViewById(R.id.btnRadarPlay).performClick();
        // While paused, 1.5 seconds pass without the label changing. After resuming, one second is
        // enough for it to move.
        String paused = time.getText().toString();
        runClock(1500);
        assertEquals(paused, time.getText().toString());
        activity.findViewById(R.id.btnRadarPlay).performClick();
        runClock(1000);
        assertFalse(paused.equals(time.getText().toString()));

        activity.findViewById(R.id.btnRadarStop).performClick();
        AppRun.settle(3000);
        // Stop hides its button and returns to the instant label, which then stays put while the
        // clock runs.
        assertEquals(View.GONE, activity.findViewById(R.id.btnRadarStop).getVisibility());
        assertEquals(instant, time.getText().toString());
        runClock(1500);
        assertEquals(instant, time.getText().toString());
    }

    @Test
    public void nowcastChips_showTheLatestEchoMovedAlongTheServedMotion() {
        holdRecentFrames(4);
        ReportMapActivity activity = openRadarMap();
        double[] now = centroid(radarImage(activity).getBitmap());
        // shift[0] and shift[1] are the pixel motion per step, and shift[3] is the minutes per
        // step.
        int[] shift = ApiHost.radarShift();

        for (int minutes : new int[]{10, 30}) {
            LayerRun.chip(activity, "+" + minutes + "分").performClick();
            AppRun.settle();
            Bitmap ahead = radarImage(activity).getBitmap();
            // The nowcast is drawn at a quarter of the frame's size.
            assertEquals(900, ahead.getWidth());
            double[] moved = centroid(ahead);
            // Example: with ten minutes per step, +30 means three steps. The expected centre is
            // the current centre plus three shifts, all divided by 4 because the nowcast is a
            // quarter of the size.
            double steps = minutes / (double) shift[3];
            assertEquals(now[0] / 4 + steps * shift[0] / 4.0, moved[0], 1.5);
            assertEquals(now[1] / 4 + steps * shift[1] / 4.0, moved[1], 1.5);
            assertEquals("+" + minutes + "分為 回波外推預測，僅供參考",
                    ((TextView) activity.findViewById(R.id.radarHint)).getText().toString());
        }
    }

    @Test
    public void opacity60_isKeptAfterReopening() {
        holdRecentFrames(2);
        websnap web = LayerRun.home();
        MapRun.bridge(web).openRadarMap();
        org.robolectric.android.controller.ActivityController<ReportMapActivity> first = LayerRun.started(web);
        ReportMapActivity activity = first.get();
        activity.findViewById(R.id.btnRadarOpacity).performClick();
        AppRun.settle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.radarOpacityBar).getVisibility());
        SeekBar bar = activity.findViewById(R.id.seekRadarOpacity);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        // The drag callbacks surround setProgress the way a touch would.
        bar.setProgress(40);
        drag.onStopTrackingTouch(bar);
        // Progress 40 is shown as 60% and later read back as opacity 0.6, so the bar holds 100
        // minus the opacity percent.
        assertEquals("60%", ((TextView) activity.findViewById(R.id.tvRadarOpacityPct)).getText().toString());
        // The first map is destroyed before reopening, so the second must read the opacity from
        // stored state.
        first.pause().stop().destroy();

        MapRun.bridge(web).openRadarMap();
        ReportMapActivity again = LayerRun.started(web).get();
        assertEquals(40, ((SeekBar) again.findViewById(R.id.seekRadarOpacity)).getProgress());
        assertEquals("60%", ((TextView) again.findViewById(R.id.tvRadarOpacityPct)).getText().toString());
        assertEquals(0.6f, again.getRadarLayer$getweatherapp().getOpacity(), 1e-6);
    }

    @Test
    public void refreshAfterTheUpdateInterval_bringsTheNewFrame() {
        List<String> frames = holdRecentFrames(3);
        List<String> older = frames.subList(0, 2);
        // Only the two older frames are held when the map opens. All three are held afterwards.
        ApiHost.holdRadarFrames(older);
        ReportMapActivity activity = openRadarMap();
        assertEquals(List.of(hhmm(frames.get(0)), hhmm(frames.get(1)), "即時"), LayerRun.labels(activity).subList(0, 3));

        ApiHost.holdRadarFrames(frames);
        // Six hundred seconds is the refresh interval. After it, the third frame gets its chip and
        // becomes the instant frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(600));
        AppRun.settle(3000);
        assertEquals(List.of(hhmm(frames.get(0)), hhmm(frames.get(1)), hhmm(frames.get(2)), "即時"),
                LayerRun.labels(activity).subList(0, 4));
        assertEquals("即時 " + hhmm(frames.get(2)), ((TextView) activity.findViewById(R.id.radarDateButton)).getText().toString());
    }

    @Test
    public void convCells_lockedOpenTheGate_unlockedShowTheCells() {
        holdRecentFrames(2);
        ReportMapActivity activity = openRadarMap();
        View toggle = activity.findViewById(R.id.radarConvToggle);
        assertEquals(View.VISIBLE, toggle.getVisibility());

        toggle.performClick();
        AppRun.settle();
        Dialog gate = ShadowDialog.getLatestDialog();
        assertTrue(gate instanceof BottomSheetDialog && gate.isShowing());
        // While locked, the tap opens the gate sheet and no convection source is added.
        assertNull(LayerRun.style(activity).getSource("radar-conv-src"));
        gate.dismiss();

        PremiumManager.INSTANCE.unlockForHours(PremiumFeature.RADAR_CONV, 1);
        toggle.performClick();
        AppRun.settle();
        ImageSource conv = LayerRun.style(activity).getSourceAs("radar-conv-src");
        assertNotNull(conv);
        // The cells come at half their served size.
        assertEquals(512, conv.getBitmap().getWidth());
        Layer layer = LayerRun.style(activity).getLayer("radar-conv-layer");
        assertEquals("visible", layer.getVisibility().getValue());

        toggle.performClick();
        AppRun.settle();
        // A second tap hides the layer instead of removing it.
        assertEquals("none", layer.getVisibility().getValue());

        // When the hour's unlock runs out the cells go again (and the gate is back for later tests).
        toggle.performClick();
        AppRun.settle();
        assertEquals("visible", layer.getVisibility().getValue());
        // Sixty-one minutes pass the one-hour unlock, which hides the cells and relocks the
        // feature.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(61));
        AppRun.settle();
        assertEquals("none", layer.getVisibility().getValue());
        assertFalse(PremiumManager.INSTANCE.isUnlocked(PremiumFeature.RADAR_CONV));
    }
}
