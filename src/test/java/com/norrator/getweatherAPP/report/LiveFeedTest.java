/*
 * Tests the data behind the live layer. A cached freeway shape file that is out of date or
 * unreadable gets replaced by the one LiveHost serves. An unreachable host brings up the network
 * error, and the two-minute refresh fills the map once the host is back. A camera stream that
 * stops shows a paused notice and returns after reconnecting. LiveHost.setAvailable switches the
 * host off and on between steps, and LiveRun.pass moves time forward.
 */
package com.norrator.getweatherAPP.report;

import static com.norrator.getweatherAPP.report.LiveRun.rendered;
import static com.norrator.getweatherAPP.report.LiveRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;

import com.norrator.getweatherAPP.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.maplibre.geojson.Feature;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;

import standin.LiveHost;

/** What the live layer rests on: the road shape cache, a service outage and the camera stream's reconnects. */
@RunWith(RobolectricTestRunner.class)
public class LiveFeedTest {
    private Application app;

    @Before
    public void setUp() {
        app = LiveRun.returningUser();
    }

    private static Set<String> roads(ReportMapActivity activity) {
        // A TreeSet sorts the ids and drops repeats, so the comparison ignores rendering order and
        // duplicate features.
        Set<String> ids = new TreeSet<>();
        for (Feature f : rendered(activity, "live-fwy-line")) ids.add(f.getStringProperty("id"));
        return ids;
    }

    private void cacheShape(String text) throws Exception {
        // The file is written into filesDir before the layer opens, so the screen finds it as its
        // cached road shape.
        Files.write(new File(app.getFilesDir(), "freeway_shape.geojson").toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static final String OLD_SHAPE = "{\"type\":\"FeatureCollection\",\"linkVersion\":\"2019-01\",\"features\":["
            + "{\"type\":\"Feature\",\"properties\":{\"id\":\"OLD-1\",\"rt\":\"fwy\",\"road\":\"國道9號\",\"dir\":\"S\"},"
            + "\"geometry\":{\"type\":\"LineString\",\"coordinates\":[[121.44,25.06],[121.45,25.07]]}}]}";

    @Test
    public void roadShape_cachedOfAnotherVersionOrBroken_isFetchedAgain_andTheServedOneIsKept() throws Exception {
        // The cache holds another link version and a road, OLD-1, that the host does not serve.
        // None of it may be drawn.
        cacheShape(OLD_SHAPE);
        ReportMapActivity activity = LiveRun.openLiveLayerFromHome(app);
        assertEquals(new TreeSet<>(java.util.Arrays.asList("N1-N-1", "N1-S-1", "N1-S-2", "N3-S-1")), roads(activity));
        // After the fetch, the file is rewritten with the served shape and carries the served
        // linkVersion.
        String kept = new String(Files.readAllBytes(new File(app.getFilesDir(), "freeway_shape.geojson").toPath()), StandardCharsets.UTF_8);
        assertEquals("2024-05-A", new JSONObject(kept).getString("linkVersion"));

        // An unparseable cache leads to a fresh fetch rather than a failure, so the four served
        // roads still show.
        cacheShape("{not json");
        activity = LiveRun.openLiveLayerFromHome(app);
        assertEquals(4, roads(activity).size());
    }

    @Test
    public void serviceOutage_saysTheNetworkFailed_andTheTwoMinuteRefreshRecovers() {
        LiveHost.setAvailable(false);
        ReportMapActivity activity = LiveRun.openLiveLayerFromHome(app);
        assertEquals(app.getString(R.string.report_net_error), ShadowToast.getTextOfLatestToast());
        assertTrue(rendered(activity, "live-fwy-line").isEmpty());
        LiveHost.setAvailable(true);
        // 120 s is the refresh period. After it, the restored host's roads and service area appear
        // without reopening the screen.
        LiveRun.pass(120_000);
        assertEquals(4, roads(activity).size());
        assertEquals(1, rendered(activity, "live-sa").size());
    }

    @Test
    public void cameraStream_cutOff_showsPaused_thenReconnectsAfterFiveSeconds() {
        ReportMapActivity activity = LiveRun.openLink(app, "https://forecast.example/cam/nfb-n1-s-36.0");
        assertTrue(LiveRun.framesShown(activity.findViewById(R.id.cameraInfoImage), 1000) >= 2);
        LiveHost.setAvailable(false);
        // The frame count is ignored here. The call only lets 2.5 s pass while the host is down.
        LiveRun.framesShown(activity.findViewById(R.id.cameraInfoImage), 2500);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cameraInfoStreamStatus).getVisibility());
        assertEquals("影像暫停服務", text(activity, R.id.cameraInfoStreamStatus));
        LiveHost.setAvailable(true);
        // 6.5 s covers the five-second reconnect wait plus the time needed for new frames.
        assertTrue(LiveRun.framesShown(activity.findViewById(R.id.cameraInfoImage), 6500) >= 2);
        assertEquals(View.GONE, activity.findViewById(R.id.cameraInfoStreamStatus).getVisibility());
    }
}
