/*
 * Walks one user path through the report map. From the home page's 報天氣 button it checks which pins
 * appear, then the preview card, the detail intent, an early refresh, the saved map style and a
 * post link. Setup adds four posts to ReportsHost and hides one member's posts, so the map must
 * show three pins and leave out the fourth. Each step works on the screen the step before it left
 * behind.
 */
package com.norrator.getweatherAPP.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.norrator.getweatherAPP.AppRun;
import com.norrator.getweatherAPP.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.maplibre.android.camera.CameraPosition;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import standin.ReportsHost;

/** Issue 7's acceptance: the 報天氣 button on the home page, the pins, the card, refresh, the style, a post link. */
@RunWith(RobolectricTestRunner.class)
public class ReportMapTest {
    private Application app;
    /**
     * These are the ids ReportsHost returns for the four posts; the pin list is checked against
     * them.
     */
    private long rain, sun, fog, secret;

    @Before
    public void threePostsNearTaipei() {
        app = MapRun.returningUserInTaipei();
        ReportsHost.reset();
        rain = ReportsHost.addPost("member-rain", "大雨", 25.000, 121.545, "大安區下大雨");
        sun = ReportsHost.addPost("member-sun", "晴", 25.030, 121.575, "信義區出太陽");
        fog = ReportsHost.addPost("member-fog", "霧", 25.030, 121.505, "萬華起霧");
        secret = ReportsHost.addPost("member-secret", "陰", 25.050, 121.570, "只給自己看");
        // Hides all of member-secret's posts, so secret must not be among the pins.
        ReportsHost.setShowOnMap("member-secret", false);
    }

    @Test
    public void fromTheHomeButton_pinsCardDetailRefreshStyleAndPostLink() {
        ReportMapActivity map = MapRun.openFromHome(app);
        List<Long> pins = MapRun.pins(map);
        assertTrue(pins.toString(), pins.containsAll(List.of(rain, sun, fog)));
        assertFalse(pins.toString(), pins.contains(secret));

        // Three zoom steps spread the pins enough for a tap at sun's coordinates to hit that pin
        // alone.
        for (int i = 0; i < 3; i++) map.findViewById(R.id.btnZoomIn).performClick();
        AppRun.settle();
        MapRun.tap(map, 25.030, 121.575);
        assertEquals(View.VISIBLE, map.findViewById(R.id.previewCard).getVisibility());
        assertEquals("信義區出太陽", ((TextView) map.findViewById(R.id.previewSnippet)).getText().toString());
        // A new post has no likes, so the likes text shows the heart with 0.
        assertEquals("♡ 0", ((TextView) map.findViewById(R.id.previewLikes)).getText().toString());

        map.findViewById(R.id.previewCard).performClick();
        Intent detail = shadowOf(app).getNextStartedActivity();
        assertEquals(ReportDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(sun, detail.getLongExtra("post_id", -1));

        // This refresh comes seconds after the map loaded, so it is refused with the up-to-date
        // toast.
        map.findViewById(R.id.btnRefresh).performClick();
        assertEquals("資料已是最新", ShadowToast.getTextOfLatestToast());

        // The dark style chosen in the settings dialog is kept: a newly opened map loads the dark
        // style asset, and its radio button is still checked.
        map.findViewById(R.id.btnMapSettings).performClick();
        RadioButton dark = findRadio(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "深色");
        dark.performClick();
        AppRun.settle();
        map.finish();
        ReportMapActivity again = MapRun.openFromHome(app);
        assertEquals("asset://map_style_dark.json", MapRun.map(again).getStyle().getUri());
        again.findViewById(R.id.btnMapSettings).performClick();
        assertTrue(findRadio(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "深色").isChecked());

        // The link carries fog's id. Following it opens a map with fog's card shown and the camera
        // centred on fog's coordinates, within 0.001 degrees.
        MapRun.tapLink(MapRun.home(app), "http://xpost?id=" + fog);
        ReportMapActivity focused = MapRun.follow(app, ReportMapActivity.class).get();
        assertEquals("萬華起霧", ((TextView) focused.findViewById(R.id.previewSnippet)).getText().toString());
        CameraPosition camera = MapRun.map(focused).getCameraPosition();
        assertEquals(25.030, camera.target.getLatitude(), 0.001);
        assertEquals(121.505, camera.target.getLongitude(), 0.001);
    }

    /**
     * Searches the view tree depth-first for a RadioButton whose text equals label. It returns the
     * first match in child order, or null when none matches.
     */
    static RadioButton findRadio(View root, String label) {
        if (root instanceof RadioButton && label.equals(((RadioButton) root).getText().toString())) return (RadioButton) root;
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                RadioButton found = findRadio(group.getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }
}
