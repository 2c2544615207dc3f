/*
 * Checks what taps on the report layer of ReportMapActivity do: one pin fills the preview card,
 * several pins at one spot open a list sheet, an empty spot closes the card, and the card starts
 * ReportDetailActivity. Photo and video posts also show their media in the card. Each test resets
 * ReportsHost, opens the map from home and zooms in with the on-screen button so pins separate,
 * then taps by coordinates through MapRun.tap. The media tests first create their posts through
 * ReportApiClient, blocking on its suspend functions from Java before the map opens.
 */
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

    /**
     * Each click zooms one step. Settling once afterwards lets the camera finish moving before any
     * tap is projected to screen coordinates.
     */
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
        // The card shows the place, the poster's name with a star mark, the weather label and the
        // snippet. A post without media shows the no-media label instead.
        assertEquals("臺北市 中山區", text(map, R.id.previewLocation));
        assertTrue(text(map, R.id.previewPoster), text(map, R.id.previewPoster).endsWith("山上觀雲人"));
        assertTrue(text(map, R.id.previewPoster), text(map, R.id.previewPoster).contains("★"));
        assertEquals("多雲", text(map, R.id.previewWeather));
        assertEquals("午後雲變多了", text(map, R.id.previewSnippet));
        assertEquals(View.VISIBLE, map.findViewById(R.id.previewNoMediaLabel).getVisibility());
        // The compose button hides while a card is open; the empty-map test checks that it comes
        // back once the card closes.
        assertEquals(View.GONE, map.findViewById(R.id.fabCompose).getVisibility());
    }

    @Test
    public void tapOnSeveralPinsCloseUp_listsThem() {
        // Both posts sit on exactly the same coordinates, so even five zoom steps leave them under
        // one tap point.
        ReportsHost.addPost("member-a", "小雨", 25.0400, 121.5600, "這裡開始下雨");
        ReportsHost.addPost("member-b", "大雨", 25.0400, 121.5600, "雨變大了");
        ReportMapActivity map = MapRun.openFromHome(app);
        zoomIn(map, 5);
        MapRun.tap(map, 25.0400, 121.5600);
        Dialog sheet = ShadowDialog.getLatestDialog();
        List<String> rows = AppRun.texts(sheet.getWindow().getDecorView());
        // The sheet's first text is a header counting the posts found, here 2, and the single-post
        // card stays hidden.
        assertEquals("此處附近有 2 篇報告", rows.get(0));
        assertEquals(View.GONE, map.findViewById(R.id.previewCard).getVisibility());
    }

    @Test
    public void tapOnEmptyMap_closesTheCard() {
        ReportMapActivity map = MapRun.openFromHome(app);
        zoomIn(map, 3);
        MapRun.tap(map, 25.0478, 121.5318);
        assertEquals(View.VISIBLE, map.findViewById(R.id.previewCard).getVisibility());
        // MapRun.tap is expected to report false because no pin lies at this spot, and the open
        // card then closes.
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
        // 1001 is the id of the sample post tapped above, sent under the "post_id" extra.
        assertEquals(1001L, detail.getLongExtra("post_id", -1));

        // This post is added after the map loaded, so it shows up only if the OK result from the
        // detail screen makes the map reload its pins.
        long added = ReportsHost.addPost("member-a", "晴", 25.02, 121.55, "剛放晴");
        shadowOf(map).receiveResult(detail, Activity.RESULT_OK, null);
        AppRun.settle();
        assertTrue(MapRun.pins(map).contains(added));
    }

    @Test
    public void tapOnAPhotoPost_showsThePhotoInTheCard() throws Exception {
        MapRun.openFromHome(app).finish();   // signs the member in
        // ReportScreens.photo writes a 64×48 JPEG to the cache directory and returns its file Uri.
        android.net.Uri sky = ReportScreens.photo("sky");
        // runBlocking drives the Kotlin suspend function from Java: the lambda receives the scope
        // and the continuation, and passes the continuation on as the call's last argument.
        String object = kotlinx.coroutines.BuildersKt.runBlocking(kotlin.coroutines.EmptyCoroutineContext.INSTANCE,
                (scope, cont) -> MediaUploader.INSTANCE.uploadPhoto(app, sky, cont));
        // The uploaded object goes in the photo slot and the video slot stays null. The post is
        // placed on the very spot tapped below.
        CreatePostParams params = new CreatePostParams("晴", null, "藍天", object, null, 25.00, 121.545, "臺北市", "大安區",
                null, java.util.Collections.emptyList(), null, true, null, null, null, null, null, null, null, 3);
        kotlinx.coroutines.BuildersKt.runBlocking(kotlin.coroutines.EmptyCoroutineContext.INSTANCE,
                (scope, cont) -> ReportApiClient.INSTANCE.createPost(params, cont));

        ReportMapActivity map = MapRun.openFromHome(app);
        zoomIn(map, 3);
        MapRun.tap(map, 25.00, 121.545);
        assertEquals("藍天", text(map, R.id.previewSnippet));
        android.widget.ImageView photo = map.findViewById(R.id.previewImage);
        assertTrue(photo.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
        android.graphics.Bitmap shown = ((android.graphics.drawable.BitmapDrawable) photo.getDrawable()).getBitmap();
        // The card's bitmap is 64 pixels wide, the width of the picture uploaded above.
        assertEquals(64, shown.getWidth());
        // Once the photo is shown, both the loading spinner and the no-media label are gone.
        assertEquals(View.GONE, map.findViewById(R.id.previewMediaProgress).getVisibility());
        assertEquals(View.GONE, map.findViewById(R.id.previewNoMediaLabel).getVisibility());
    }

    @Test
    public void tapOnAVideoPost_playsItMutedInALoop() throws Exception {
        MapRun.openFromHome(app).finish();   // signs the member in
        // A video upload grant holds a video upload URL, a thumbnail upload URL and the object
        // path the post will point to.
        UploadUrl grant = kotlinx.coroutines.BuildersKt.runBlocking(kotlin.coroutines.EmptyCoroutineContext.INSTANCE,
                (scope, cont) -> ReportApiClient.INSTANCE.uploadUrl("video", cont));
        // Both files are uploaded before the post is created.
        put(grant.getUploadUrl(), "video/mp4");
        put(grant.getThumbUploadUrl(), "image/jpeg");
        // Here the photo slot is null and the grant's object path fills the video slot.
        CreatePostParams params = new CreatePostParams("小雨", null, "雨景", null, grant.getObjectPath(), 25.00, 121.545, "臺北市",
                "大安區", null, java.util.Collections.emptyList(), null, true, null, null, null, null, null, null, null, 3);
        kotlinx.coroutines.BuildersKt.runBlocking(kotlin.coroutines.EmptyCoroutineContext.INSTANCE,
                (scope, cont) -> ReportApiClient.INSTANCE.createPost(params, cont));

        ReportMapActivity map = MapRun.openFromHome(app);
        zoomIn(map, 3);
        MapRun.tap(map, 25.00, 121.545);
        assertEquals("雨景", text(map, R.id.previewSnippet));
        androidx.media3.ui.PlayerView view = map.findViewById(R.id.previewPlayer);
        assertEquals(View.VISIBLE, view.getVisibility());
        androidx.media3.common.Player player = view.getPlayer();
        // The preview plays muted, repeats every item, is clipped to its first 5000 ms and streams
        // from the media host.
        assertEquals(0f, player.getVolume(), 0f);
        assertEquals(androidx.media3.common.Player.REPEAT_MODE_ALL, player.getRepeatMode());
        assertEquals(5000L, player.getCurrentMediaItem().clippingConfiguration.endPositionMs);
        assertTrue(player.getCurrentMediaItem().localConfiguration.uri.toString().startsWith("https://media.reports.example/video/"));

        // The card's close button hides it.
        map.findViewById(R.id.previewClose).performClick();
        assertEquals(View.GONE, map.findViewById(R.id.previewCard).getVisibility());
    }

    /**
     * Sends four fixed bytes by HTTP PUT with the given content type and fails the test on any
     * non-2xx answer. try-with-resources closes the response.
     */
    private static void put(String url, String type) throws java.io.IOException {
        okhttp3.Request request = new okhttp3.Request.Builder().url(url)
                .put(okhttp3.RequestBody.create(new byte[]{1, 2, 3, 4}, okhttp3.MediaType.get(type))).build();
        try (okhttp3.Response response = new okhttp3.OkHttpClient().newCall(request).execute()) {
            assertTrue(response.toString(), response.isSuccessful());
        }
    }
}
