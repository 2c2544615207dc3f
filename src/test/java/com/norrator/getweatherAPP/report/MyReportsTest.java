/*
 * Checks the member's own posts page. Posts added to ReportsHost under the signed-in member's uid
 * must show in the grid, list and calendar views, follow the media-type filter and page on scroll,
 * and the help button must open the help page. The @Before step opens the map and reads the uid
 * from MemberAuthManager. Each test adds its posts under that uid before openMine, so the page's
 * first load already includes them. jpeg builds a real small JPEG so that a post can carry photo
 * media.
 */
package com.norrator.getweatherAPP.report;

import static com.norrator.getweatherAPP.report.ReportScreens.click;
import static com.norrator.getweatherAPP.report.ReportScreens.follow;
import static com.norrator.getweatherAPP.report.ReportScreens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.norrator.getweatherAPP.AppRun;
import com.norrator.getweatherAPP.R;
import com.norrator.getweatherAPP.viewer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.TimeZone;

import standin.ReportsHost;

/** Issue 12: the member's own posts on 我的報天氣 (grid, list, type filter, paging, month calendar) and its help page. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w411dp-h891dp") // a phone's screen, so the list below the header has room
public class MyReportsTest {
    private ReportMapActivity map;
    /**
     * The signed-in member's uid. Posts added under it count as this member's own posts on the
     * page.
     */
    private String uid;

    @Before
    public void openMap() {
        map = ReportScreens.openMap();
        uid = MemberAuthManager.INSTANCE.getUid();
    }

    /**
     * Reaches the page the way a user does, through the map's 我的 button. Call it only after adding
     * posts.
     */
    private MyReportsActivity openMine() {
        click(map, R.id.btnMine);
        return follow(map, MyReportsActivity.class);
    }

    /**
     * One RecyclerView serves the grid, list and calendar views, so its adapter changes with the
     * chosen view. The calendar test relies on this.
     */
    private RecyclerView list(MyReportsActivity mine) {
        return mine.findViewById(R.id.recycler);
    }

    @Test
    public void postsInListWithTheTypeFilter() throws Exception {
        ReportsHost.addPost(uid, "晴", 25.03, 121.56, "天空很藍");
        // Only the second post gets photo media. The 照片 tab should therefore leave this post
        // alone, and the 無 tab the first one.
        long photo = ReportsHost.addPost(uid, "陰", 25.03, 121.56, "雲很厚");
        ReportsHost.addMedia(photo, "photo", jpeg());
        MyReportsActivity mine = openMine();
        assertEquals(2, list(mine).getAdapter().getItemCount());

        click(mine, R.id.btnViewList);
        assertTrue(texts(mine).contains("天空很藍"));
        assertTrue(texts(mine).contains("陰"));

        TabLayout tabs = mine.findViewById(R.id.tabsFilter);
        tabs.getTabAt(1).select(); // 照片
        AppRun.settle();
        assertEquals(1, list(mine).getAdapter().getItemCount());
        assertTrue(texts(mine).contains("雲很厚"));
        // Tab 3 keeps only the post without media, which is the first post (天空很藍).
        tabs.getTabAt(3).select(); // 無
        AppRun.settle();
        assertEquals(1, list(mine).getAdapter().getItemCount());
        assertTrue(texts(mine).contains("天空很藍"));
    }

    @Test
    public void gridPagesOnScroll() {
        for (int i = 0; i < 21; i++) ReportsHost.addPost(uid, "多雲", 25.03, 121.56, "第 " + i + " 則");
        MyReportsActivity mine = openMine();
        RecyclerView recycler = list(mine);
        // Scrolling to the last item and then 10 px further gives the grid a scroll at its end.
        // The count is read after settle, so rows loaded by that scroll are included.
        recycler.scrollToPosition(recycler.getAdapter().getItemCount() - 1);
        recycler.scrollBy(0, 10);
        AppRun.settle();
        assertEquals(21, recycler.getAdapter().getItemCount());
    }

    @Test
    public void calendarDayWithTwoPostsOpensTheDayPicker_aLateMonthLeavesTheGrid() {
        ReportsHost.addPost(uid, "晴", 25.03, 121.56, "早上");
        ReportsHost.addPost(uid, "小雨", 25.03, 121.56, "下午");
        MyReportsActivity mine = openMine();
        click(mine, R.id.btnViewCalendar);
        // Today and the month's first day are both taken in GMT+8, so they fall in the same month
        // and zone.
        Calendar today = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
        Calendar first = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
        first.set(Calendar.DAY_OF_MONTH, 1);
        // The cell index is (weekday of the 1st − 1) + (day − 1), for a Sunday-first grid with
        // blank leading cells. For example, if the 1st is a Wednesday (DAY_OF_WEEK 4) and today is
        // the 10th, the index is 3 + 9 = 12.
        int position = first.get(Calendar.DAY_OF_WEEK) - 1 + today.get(Calendar.DAY_OF_MONTH) - 1;
        RecyclerView recycler = list(mine);
        // The scroll makes the cell's view holder exist. findViewHolderForAdapterPosition gives
        // null for cells that are not laid out.
        recycler.scrollToPosition(position);
        AppRun.settle();
        View day = recycler.findViewHolderForAdapterPosition(position).itemView;
        day.performClick();
        AppRun.settle();
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        // Both posts were added just now, so the picker's title counts 2 for today's date.
        assertTrue(AppRun.texts(picker.getWindow().getDecorView()).contains(today.get(Calendar.DAY_OF_MONTH) + " 日的報告（2）"));

        // a switch to the grid before the month has answered keeps the grid's own list
        mine.findViewById(R.id.btnViewCalendar).performClick();
        // No settle runs between the calendar click and the grid click. The adapter check shows
        // that the grid's own list is still in place afterwards.
        click(mine, R.id.btnViewGrid);
        assertTrue(recycler.getAdapter() instanceof MyPostAdapter);
    }

    @Test
    public void helpOpensTheAccountHelpPage() {
        MyReportsActivity mine = openMine();
        click(mine, R.id.btnHelp);
        Intent page = shadowOf(mine).getNextStartedActivity();
        assertEquals(viewer.class.getName(), page.getComponent().getClassName());
        // The help page opens in the app's viewer activity, with its address passed in the _url
        // extra.
        assertEquals("https://support.app.example/account_help.html", page.getStringExtra("_url"));
    }

    /**
     * An 8×8 bitmap compressed at quality 80 gives real JPEG bytes that a decoder can read, so
     * media tests need no image file.
     */
    static byte[] jpeg() {
        android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 80, out);
        return out.toByteArray();
    }
}
