/*
 * Covers a post's detail screen, opened from the map, from link extras or from the member's own
 * list. It checks lookup by share code, a post id with no post, the review banner of a photo
 * rejected for its date, reporting only once, sharing, the precise mini map and collapsing media,
 * refused and failing likes, and a video post. Posts are placed in ReportsHost before the map is
 * launched. mapWithAnotherMembersPost does this for a post by another member and hands the post's
 * id back through a one-slot array. Native graphics and a phone-sized screen give views real
 * sizes, which swipe's centre point and the list item lookups depend on.
 */
package com.norrator.getweatherAPP.report;

import static com.norrator.getweatherAPP.report.ReportScreens.back;
import static com.norrator.getweatherAPP.report.ReportScreens.click;
import static com.norrator.getweatherAPP.report.ReportScreens.follow;
import static com.norrator.getweatherAPP.report.ReportScreens.openPost;
import static com.norrator.getweatherAPP.report.ReportScreens.pressOk;
import static com.norrator.getweatherAPP.report.ReportScreens.text;
import static com.norrator.getweatherAPP.report.ReportScreens.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.exifinterface.media.ExifInterface;
import androidx.recyclerview.widget.RecyclerView;

import com.norrator.getweatherAPP.AppRun;
import com.norrator.getweatherAPP.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import standin.ReportsHost;

/** Issue 13: a post's detail — by code, gone, the review banner of a rejected post, report, share, mini map, media area. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class PostDetailTest {

    /**
     * The long[] carries the new post's id out alongside the returned map. fresh runs first, then
     * the post is added, then the map is launched.
     */
    private static ReportMapActivity mapWithAnotherMembersPost(long[] post) {
        ReportScreens.fresh();
        post[0] = ReportsHost.addPost("another-member", "多雲", 25.04, 121.56, "雲很多");
        return ReportScreens.launchMap(new Intent(AppRun.app(), ReportMapActivity.class));
    }

    @Test
    public void postOpensByItsCodeAndAGonePostCloses() {
        ReportScreens.fresh();
        long post = ReportsHost.addPost("another-member", "陰", 25.04, 121.56, "私人的天空");
        ReportsHost.setShowOnMap("another-member", false); // so not on this member's map: the link opens the detail
        // select_code carries the post's share code, not its id. With the post kept off the map,
        // the map opens the detail screen for it.
        ReportMapActivity map = ReportScreens.launchMap(new Intent(AppRun.app(), ReportMapActivity.class)
                .putExtra("select_code", ReportsHost.code(post)));
        ReportDetailActivity detail = follow(map, ReportDetailActivity.class);
        assertEquals("私人的天空", text(detail, R.id.tvContent));

        // 99999 is an id that ReportsHost holds no post for, so the detail shows that the post is
        // gone and finishes itself.
        map = ReportScreens.launchMap(new Intent(AppRun.app(), ReportMapActivity.class).putExtra("select_post", 99999L));
        detail = follow(map, ReportDetailActivity.class);
        assertEquals("貼文不存在或已下架", toast());
        assertTrue(detail.isFinishing());
    }

    @Test
    public void rejectedPostShowsItsReviewBannerFromMyReports() throws Exception {
        ReportMapActivity map = ReportScreens.openMap();
        ComposeReportActivity compose = PostsTest.openCompose(map);
        click(compose, R.id.btnPickPhoto);
        // oldPhoto dates the EXIF 48 hours back, and the review rejects the photo as not taken
        // recently.
        ReportScreens.pick(compose, oldPhoto());
        PostsTest.choose(compose, R.id.chipsWeather, "晴");
        click(compose, R.id.btnSubmit);
        assertEquals("未通過審核：非近期拍攝", toast());
        back(map, compose);

        click(map, R.id.btnMine);
        MyReportsActivity mine = follow(map, MyReportsActivity.class);
        RecyclerView list = mine.findViewById(R.id.recycler);
        View item = list.findViewHolderForAdapterPosition(0).itemView;
        // The first list item is the rejected post. Its status badge must be visible in the list
        // before the detail is opened.
        assertEquals(View.VISIBLE, item.findViewById(R.id.tvStatusBadge).getVisibility());
        item.performClick();
        AppRun.settle();
        ReportDetailActivity detail = follow(mine, ReportDetailActivity.class);
        // The detail banner adds that the points for the post were taken back.
        assertEquals("AI 審核未通過：非近期拍攝（已扣回積分）", text(detail, R.id.tvReviewBannerMedia));
    }

    @Test
    public void reportIsSentOnceWithAReason() {
        long[] post = new long[1];
        ReportDetailActivity detail = openPost(mapWithAnotherMembersPost(post), post[0]);
        // Each round picks reason 0 and confirms. The second round is refused with 您已檢舉過此貼文, so
        // the post is reported only once.
        for (int round = 0; round < 2; round++) {
            click(detail, R.id.btnReport);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ListView reasons = dialog.getListView();
            // performItemClick, given a view built by the adapter, selects reason 0 as a tap would
            // before OK is pressed.
            reasons.performItemClick(reasons.getAdapter().getView(0, null, reasons), 0, 0);
            pressOk();
        }
        assertEquals("您已檢舉過此貼文", toast());
    }

    @Test
    public void shareSendsThePlaceWeatherAndLink() {
        ReportMapActivity map = ReportScreens.openMap();
        ReportDetailActivity detail = openPost(map, 1001); // the stand-in's sample post in 臺北市 中山區
        PostsTest.menu(detail, "分享");
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is district, city, weather and the app name, then the share link built
        // from the post's code on a new line.
        assertEquals("中山區 臺北市 多雲｜觀天氣報天氣\nhttps://share.example/p/" + ReportsHost.code(1001),
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void precisePostShowsTheMiniMapAndItsMediaAreaCollapses() throws Exception {
        ReportMapActivity map = ReportScreens.openMap();
        ComposeReportActivity compose = PostsTest.openCompose(map);
        click(compose, R.id.btnPickPhoto);
        ReportScreens.pick(compose, ReportScreens.photo("sky"));
        PostsTest.choose(compose, R.id.chipsWeather, "多雲");
        // switchPrecise turns on the precise place, and this is what the mini map check below
        // depends on.
        click(compose, R.id.switchPrecise);
        click(compose, R.id.btnSubmit);
        back(map, compose);
        long post = 0;
        // The test takes the largest pin id on the map as the post it just submitted.
        for (long id : ReportScreens.pins(map).keySet()) post = Math.max(post, id);

        ReportDetailActivity detail = openPost(map, post);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.mapPrecise).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.ivPhoto).getVisibility());
        View media = detail.findViewById(R.id.mediaFrame);
        // A 400 px upward drag over the media area collapses it and brings up its close button.
        swipe(media, -400);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.btnDetailClose).getVisibility());
        click(detail, R.id.btnDetailClose);
        assertEquals(View.GONE, detail.findViewById(R.id.btnDetailClose).getVisibility());
    }

    @Test
    public void ownLikeIsRefusedAndAFailedLikeRollsBack() {
        long[] post = new long[1];
        ReportMapActivity map = mapWithAnotherMembersPost(post);
        ReportDetailActivity detail = openPost(map, post[0]);
        // Removing the post after the detail has opened makes the like fail. The toast carries the
        // error text, and the count rolls back to 0.
        ReportsHost.remove(post[0]);
        click(detail, R.id.btnLike);
        assertEquals("post not found", toast());
        assertEquals("♡ 讚 0", text(detail, R.id.btnLike));
        detail.finish();
        // finish and then back return to the map, so that 我的 can be opened from it.
        back(map, detail);

        // A post under this member's own uid, opened from the 我的 list, so the like below is on the
        // member's own post.
        ReportsHost.addPost(MemberAuthManager.INSTANCE.getUid(), "晴", 25.03, 121.565, "我的");
        click(map, R.id.btnMine);
        MyReportsActivity mine = follow(map, MyReportsActivity.class);
        ((RecyclerView) mine.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(0).itemView.performClick();
        detail = follow(mine, ReportDetailActivity.class);
        click(detail, R.id.btnLike);
        // A like on the member's own post is refused, and the count stays at 0.
        assertEquals("無法為自己貼文增加愛心", toast());
        assertEquals("♡ 讚 0", text(detail, R.id.btnLike));
    }

    @Test
    public void videoPostGetsThePlayerAndATapShowsItsControls() {
        ReportScreens.fresh();
        long post = ReportsHost.addPost("another-member", "雷雨", 25.04, 121.56, "打雷了");
        // Bytes no decoder reads (the JVM has no video codecs): the player is set up, then says the load failed.
        ReportsHost.addMedia(post, "video", new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        ReportMapActivity map = ReportScreens.launchMap(new Intent(AppRun.app(), ReportMapActivity.class));
        ReportDetailActivity detail = openPost(map, post);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.videoContainer).getVisibility());
        assertEquals("影片載入失敗", toast());
        View media = detail.findViewById(R.id.mediaFrame);
        long t = SystemClock.uptimeMillis();
        media.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // A DOWN and an UP at the same spot, 50 ms apart, make a tap on the media area rather than
        // a drag.
        media.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        AppRun.settle();
        // The controls still show on a tap even though loading the video failed.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.videoControls).getVisibility());
    }

    /** A photo whose EXIF says it was taken two days ago. */
    private static android.net.Uri oldPhoto() throws Exception {
        android.net.Uri uri = ReportScreens.photo("old");
        // ExifInterface edits the file at the Uri's path in place, so the Uri handed to pick
        // carries the older date.
        ExifInterface exif = new ExifInterface(new File(uri.getPath()).getPath());
        exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL,
                new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis() - 48 * 3600_000L)));
        // saveAttributes writes the tag into the file. Without it, the file keeps its original
        // date.
        exif.saveAttributes();
        return uri;
    }

    /**
     * Sends DOWN at the view's centre, then four MOVEs 20 ms apart, each a quarter of dy further,
     * then UP at y + dy at 100 ms. With dy −400 the moves land at −100, −200, −300 and −400.
     */
    private static void swipe(View v, float dy) {
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 4; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y + dy * i / 4, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y + dy, 0));
        // settle lets the app finish acting on the gesture before the caller checks the views.
        AppRun.settle();
    }
}
