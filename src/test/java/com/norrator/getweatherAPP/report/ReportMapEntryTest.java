/*
 * Checks each way into ReportMapActivity and which layer or post it shows on arrival. Home-page
 * bridge calls and tapped links start the map, and MapRun.follow builds the started activity. A
 * VIEW intent on a post link is resolved through the package manager and built directly. Posts are
 * added to ReportsHost first. The code-link test learns a post's code from
 * ReportApiClient.mapPosts before tapping.
 */
package com.norrator.getweatherAPP.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.norrator.getweatherAPP.AppRun;
import com.norrator.getweatherAPP.R;
import com.norrator.getweatherAPP.websnap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.ReportsHost;

/** How the map is reached: the home page's bridge and links, and a VIEW intent on the app's own links. */
@RunWith(RobolectricTestRunner.class)
public class ReportMapEntryTest {
    private Application app;

    @Before
    public void returningUser() {
        app = MapRun.returningUserInTaipei();
        ReportsHost.reset();
    }

    @Test
    public void bridgeOpenRadarMap_opensTheRadarLayer() {
        // The radar entry shows the play bar and hides the compose button.
        MapRun.bridge(MapRun.home(app)).openRadarMap();
        ReportMapActivity map = MapRun.follow(app, ReportMapActivity.class).get();
        assertEquals("雷達回波", MapRun.activeLayer(map));
        assertEquals(View.VISIBLE, map.findViewById(R.id.radarPlayBar).getVisibility());
        assertEquals(View.GONE, map.findViewById(R.id.fabCompose).getVisibility());
    }

    @Test
    public void bridgeOpenMapLayer_opensThatLayer() {
        MapRun.bridge(MapRun.home(app)).openMapLayer("lightning", null);
        ReportMapActivity map = MapRun.follow(app, ReportMapActivity.class).get();
        assertEquals("閃電", MapRun.activeLayer(map));
    }

    @Test
    public void homeLinks_openTheirLayer() {
        websnap home = MapRun.home(app);
        // Each link must be taken by the app, so tapLink returns true, and must open the matching
        // layer.
        assertTrue(MapRun.tapLink(home, "http://xlighting"));
        assertEquals("閃電", MapRun.activeLayer(MapRun.follow(app, ReportMapActivity.class).get()));
        assertTrue(MapRun.tapLink(home, "https://forecast.example/map/typhoon"));
        assertEquals("颱風資訊", MapRun.activeLayer(MapRun.follow(app, ReportMapActivity.class).get()));
        assertTrue(MapRun.tapLink(home, "https://forecast.example/cam/A123"));
        // The camera link starts an activity carrying live_kind cam; peek leaves that intent in
        // the queue, so follow can still build the map next.
        Intent live = shadowOf(app).peekNextStartedActivity();
        assertEquals("cam", live.getStringExtra("live_kind"));
        assertEquals("交通實況", MapRun.activeLayer(MapRun.follow(app, ReportMapActivity.class).get()));
    }

    @Test
    public void viewIntentOnAPostLink_opensTheMapFocusedOnThePost() {
        long id = ReportsHost.addPost("member-a", "小雨", 25.04, 121.55, "公館飄雨");
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://forecast.example/p/" + id))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // The manifest's filters must route the post link to the map screen first.
        List<ResolveInfo> handlers = app.getPackageManager().queryIntentActivities(view, 0);
        assertEquals(ReportMapActivity.class.getName(), handlers.get(0).activityInfo.name);
        // Builds the screen with the intent limited to this package and runs it through setup to
        // the resumed state.
        ReportMapActivity map = Robolectric.buildActivity(ReportMapActivity.class, view.setPackage(app.getPackageName())).setup().get();
        AppRun.settle();
        assertEquals(View.VISIBLE, map.findViewById(R.id.previewCard).getVisibility());
        assertEquals("公館飄雨", ((TextView) map.findViewById(R.id.previewSnippet)).getText().toString());
    }

    @Test
    public void postLinkByCode_focusesThatPost_orOpensItsDetailWhenNotOnTheMap() throws Exception {
        long id = ReportsHost.addPost("member-a", "雷雨", 25.04, 121.55, "打雷了");
        String code = null;
        // Calls the suspend function mapPosts from Java through runBlocking, passing the
        // continuation, to read the code the map gives the new post. The code stays null if the
        // post is not there.
        MapData onTheMap = kotlinx.coroutines.BuildersKt.runBlocking(kotlin.coroutines.EmptyCoroutineContext.INSTANCE,
                (scope, cont) -> ReportApiClient.INSTANCE.mapPosts(cont));
        for (MapPost p : onTheMap.getPosts()) {
            if (p.getId() == id) code = p.getCode();
        }
        websnap home = MapRun.home(app);
        MapRun.tapLink(home, "http://xpost?id=" + code);
        ReportMapActivity map = MapRun.follow(app, ReportMapActivity.class).get();
        assertEquals("打雷了", ((TextView) map.findViewById(R.id.previewSnippet)).getText().toString());

        // A code not among the map's posts makes the map start ReportDetailActivity and pass the
        // code as post_code.
        MapRun.tapLink(home, "http://xpost?id=GONE42");
        // Building the started map activity lets it handle the link and start the detail screen.
        MapRun.follow(app, ReportMapActivity.class);
        Intent detail = shadowOf(app).getNextStartedActivity();
        assertEquals(ReportDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("GONE42", detail.getStringExtra("post_code"));
    }
}
