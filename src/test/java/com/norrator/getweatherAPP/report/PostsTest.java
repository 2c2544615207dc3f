/*
 * Robolectric tests that drive the report map, compose and detail screens through their views,
 * then check toasts, button text and the map's pins. The static helpers open the compose screen
 * from the map's compose button, pick a chip by its label, fill in and submit a photo report, and
 * run a toolbar menu item by its title. The tests use them in that order. A new post is found by
 * copying the map's pin ids before posting and removing that copy from the ids read after
 * back(map, screen).
 */
package com.norrator.getweatherAPP.report;

import static com.norrator.getweatherAPP.report.ReportScreens.back;
import static com.norrator.getweatherAPP.report.ReportScreens.click;
import static com.norrator.getweatherAPP.report.ReportScreens.follow;
import static com.norrator.getweatherAPP.report.ReportScreens.pins;
import static com.norrator.getweatherAPP.report.ReportScreens.pressOk;
import static com.norrator.getweatherAPP.report.ReportScreens.text;
import static com.norrator.getweatherAPP.report.ReportScreens.toast;
import static com.norrator.getweatherAPP.report.ReportScreens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.norrator.getweatherAPP.AppRun;
import com.norrator.getweatherAPP.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;

import standin.ReportsHost;

/** Issue 13: composing a report from the map's compose button, and a post's detail (like, delete) from its pin. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class PostsTest {

    /**
     * Clicks the compose button, then has ReportScreens.follow build the activity the map started,
     * typed as the compose screen.
     */
    static ComposeReportActivity openCompose(ReportMapActivity map) {
        click(map, R.id.fabCompose);
        return follow(map, ComposeReportActivity.class);
    }

    /**
     * Clicks every chip in the group whose text equals option, so duplicate labels are all clicked
     * and an unknown label clicks nothing. Each child is cast to Chip, so any other view in the
     * group would throw ClassCastException.
     */
    static void choose(Activity screen, int group, String option) {
        ChipGroup chips = screen.findViewById(group);
        for (int i = 0; i < chips.getChildCount(); i++) {
            Chip chip = (Chip) chips.getChildAt(i);
            if (chip.getText().toString().equals(option)) chip.performClick();
        }
    }

    /** Posts a photo report of 晴 with this text from the map; returns the compose screen (finished when it posted). */
    static ComposeReportActivity post(ReportMapActivity map, String text) throws Exception {
        // The photo is picked and the weather chip and text are set before submit. The compose
        // screen is returned even when submit was refused, so callers can still check isFinishing
        // or close it themselves.
        ComposeReportActivity compose = openCompose(map);
        click(compose, R.id.btnPickPhoto);
        // Answers the pick that btnPickPhoto started, giving the compose screen
        // ReportScreens.photo("sky") as its chosen picture.
        ReportScreens.pick(compose, ReportScreens.photo("sky"));
        choose(compose, R.id.chipsWeather, "晴");
        type(compose, R.id.etContent, text);
        click(compose, R.id.btnSubmit);
        return compose;
    }

    /**
     * The toolbar menu is cast to MenuBuilder so that performItemAction can run an item as a tap
     * would. Every item with that title runs, and none runs if no title matches. settle afterwards
     * lets the work the item started finish before the caller asserts.
     */
    static void menu(ReportDetailActivity detail, String title) {
        MenuBuilder menu = (MenuBuilder) ((Toolbar) detail.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) menu.performItemAction(menu.getItem(i), 0);
        }
        AppRun.settle();
    }

    @Test
    public void photoReportIsPostedWithPointsAndShowsOnTheMap() throws Exception {
        ReportMapActivity map = ReportScreens.openMap();
        // A copy is taken because the map's own key set may change after the post.
        Set<Long> before = new HashSet<>(pins(map).keySet());
        ComposeReportActivity compose = post(map, "天空很藍");
        assertEquals("告訴我們您當地的天氣（臺北市 信義區 附近）", text(compose, R.id.tvLocation));
        assertEquals("請拍攝天空與當下天氣，勿上傳人像或截圖", text(compose, R.id.tvNoticeText)); // the stand-in's compose notice
        assertEquals("發送成功！獲得 5 積分", toast());
        // After returning to the map, exactly one new pin id must exist, and its snippet property
        // must hold the posted text.
        back(map, compose);
        Set<Long> added = new HashSet<>(pins(map).keySet());
        added.removeAll(before);
        assertEquals(1, added.size());
        assertEquals("天空很藍", pins(map).get(added.iterator().next()).getStringProperty("snippet"));
    }

    @Test
    public void blockedWordIsStoppedBeforeSending() throws Exception {
        ReportMapActivity map = ReportScreens.openMap();
        int shown = pins(map).size();
        ComposeReportActivity compose = post(map, "你這白痴");
        // The refusal toast and the unfinished screen show the text never left. The test closes
        // the screen itself and then checks that the pin count is unchanged.
        assertEquals("內容含有不適當言語字詞，請修改後再送出", toast());
        assertFalse(compose.isFinishing());
        compose.finish();
        back(map, compose);
        assertEquals(shown, pins(map).size());
    }

    @Test
    public void anotherMembersPostIsLikedOnceAndASecondLikeIsIgnored() {
        // fresh() runs before addPost so this post starts with no likes. The map is launched from
        // a plain intent once the post exists.
        ReportScreens.fresh();
        long post = ReportsHost.addPost("another-member", "多雲", 25.04, 121.56, "雲很多");
        ReportMapActivity map = ReportScreens.launchMap(new android.content.Intent(AppRun.app(), ReportMapActivity.class));
        ReportDetailActivity detail = ReportScreens.openPost(map, post);
        assertEquals("♡ 讚 0", text(detail, R.id.btnLike));
        click(detail, R.id.btnLike);
        assertEquals("♥ 已讚 1", text(detail, R.id.btnLike));
        detail.finish();
        back(map, detail);

        detail = ReportScreens.openPost(map, post);
        // The toast count is read so that the second like can be shown to add no toast. The button
        // still reads 2 locally, but reopening the post shows a count of 1 again.
        int toasts = ShadowToast.shownToastCount();
        click(detail, R.id.btnLike); // the server answers 409: no rollback, no message
        assertEquals("♥ 已讚 2", text(detail, R.id.btnLike));
        assertEquals(toasts, ShadowToast.shownToastCount());
        detail.finish();
        back(map, detail);
        assertEquals("♡ 讚 1", text(ReportScreens.openPost(map, post), R.id.btnLike));
    }

    @Test
    public void ownerDeletesThePostAndItLeavesTheMap() throws Exception {
        ReportMapActivity map = ReportScreens.openMap();
        Set<Long> before = new HashSet<>(pins(map).keySet());
        back(map, post(map, "要刪掉的"));
        Set<Long> added = new HashSet<>(pins(map).keySet());
        added.removeAll(before);
        // The single new id is the post to delete. iterator().next() throws if no pin was added.
        long post = added.iterator().next();

        ReportDetailActivity detail = ReportScreens.openPost(map, post);
        // On the owner's own post the report button is hidden.
        assertEquals(View.GONE, detail.findViewById(R.id.btnReport).getVisibility());
        menu(detail, "刪除");
        // Confirms the delete dialog before the toast is read.
        pressOk();
        assertEquals("已刪除", toast());
        back(map, detail);
        assertFalse(pins(map).containsKey(post));
    }
}
