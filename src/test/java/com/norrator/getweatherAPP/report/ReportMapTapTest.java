package com.norrator.getweatherAPP.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.norrator.getweatherAPP.AppRun;
import com.norrator.getweatherAPP.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import standin.ReportsHost;

/** Taps on the report layer: a pin opens its card, several close pins a list, empty map clears, the card opens the detail. */
@RunWith(RobolectricTestRunner.class)
public class ReportMapTapTest {
    private Application app;

    @Before
    public void returningUser() {
        app = MapRun.returningUserInTaipei();
        ReportsHost.reset();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void zoomIn(ReportMapActivity map, int times) {
        for (int i = 0; i < times; i++) map.findViewById(R.id.btnZoomIn).performClick();
        AppRun.settle();
    }

    @Test
    public void tapOnAPin_showsItsCard() {
        ReportMapActivity map = MapRun.openFromHome(app);
        zoomIn(map, 3);
        MapRun.tap(map, 25.0478, 121.5318);   // the stand-in's sample post in Zhongshan
        assertEquals(View.VISIBLE, map.findViewById(R.id.previewCard).getVisibility());
        assertEquals("臺北市 中山區", text(map, R.id.previewLocation));
        assertTrue(text(map, R.id.previewPoster), text(map, R.id.previewPoster).endsWith("山上觀雲人"));
        assertTrue(text(map, R.id.previewPoster), text(map, R.id.previewPoster).contains("★"));
        assertEquals("多雲", text(map, R.id.previewWeather));
        assertEquals("午後雲變多了", text(map, R.id.previewSnippet));
        assertEquals(View.VISIBLE, map.findViewById(R.id.previewNoMediaLabel).getVisibility());
        assertEquals(View.GONE, map.findViewById(R.id.fabCompose).getVisibility());
    }

    @Test
    public void tapOnSeveralPinsCloseUp_listsThem() {
        ReportsHost.addPost("member-a", "小雨", 25.0400, 121.5600, "這裡開始下雨");
        ReportsHost.addPost("member-b", "大雨", 25.0400, 121.5600, "雨變大了");
        ReportMapActivity map = MapRun.openFromHome(app);
        zoomIn(map, 5);
        MapRun.tap(map, 25.0400, 121.5600);
        Dialog sheet = ShadowDialog.getLatestDialog();
        List<String> rows = AppRun.texts(sheet.getWindow().getDecorView());
        assertEquals("此處附近有 2 篇報告", rows.get(0));
        assertEquals(View.GONE, map.findViewById(R.id.previewCard).getVisibility());
    }

    @Test
    public void tapOnEmptyMap_closesTheCard() {
        ReportMapActivity map = MapRun.openFromHome(app);
        zoomIn(map, 3);
        MapRun.tap(map, 25.0478, 121.5318);
        assertEquals(View.VISIBLE, map.findViewById(R.id.previewCard).getVisibility());
        assertFalse(MapRun.tap(map, 25.00, 121.60));
        assertEquals(View.GONE, map.findViewById(R.id.previewCard).getVisibility());
        assertEquals(View.VISIBLE, map.findViewById(R.id.fabCompose).getVisibility());
    }

    @Test
    public void cardOpensTheDetail_andAnOkResultReloadsThePins() {
        ReportMapActivity map = MapRun.openFromHome(app);
        zoomIn(map, 3);
        MapRun.tap(map, 25.0478, 121.5318);
        map.findViewById(R.id.previewCard).performClick();
        Intent detail = shadowOf(app).getNextStartedActivity();
        assertEquals(ReportDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(1001L, detail.getLongExtra("post_id", -1));

        long added = ReportsHost.addPost("member-a", "晴", 25.02, 121.55, "剛放晴");
        shadowOf(map).receiveResult(detail, Activity.RESULT_OK, null);
        AppRun.settle();
        assertTrue(MapRun.pins(map).contains(added));
    }
}
