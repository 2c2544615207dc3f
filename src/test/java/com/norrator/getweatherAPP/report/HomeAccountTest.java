/*
 * Runs the account-settings path from the home menu on a fresh install, before the map has ever
 * signed anyone in. The test accepts the terms, confirms the city picker and opens 帳號設定 from the
 * options menu. It checks that this screen itself creates and signs in the new member, with
 * default nickname 會員100003 and no network-failure toast. The saved nickname must then show on
 * MyReportsActivity, reached later through the home page's xreportmap link. The member number must
 * match there too.
 */
package com.norrator.getweatherAPP.report;

import static com.norrator.getweatherAPP.report.ReportScreens.back;
import static com.norrator.getweatherAPP.report.ReportScreens.click;
import static com.norrator.getweatherAPP.report.ReportScreens.follow;
import static com.norrator.getweatherAPP.report.ReportScreens.text;
import static com.norrator.getweatherAPP.report.ReportScreens.toast;
import static com.norrator.getweatherAPP.report.ReportScreens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.norrator.getweatherAPP.AppRun;
import com.norrator.getweatherAPP.CitiesActivity;
import com.norrator.getweatherAPP.R;
import com.norrator.getweatherAPP.websnap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Issue 18: 帳號設定 from the home menu on a fresh install, before the report map was ever opened. */
@RunWith(RobolectricTestRunner.class)
public class HomeAccountTest {

    @Test
    public void homeMenuAccountSettings_signsInTheNewMemberTheMapShowsLater() {
        Application app = AppRun.app();
        // Clears state so the install behaves as first launch, which is why the terms dialog and
        // the city picker appear.
        ReportScreens.fresh();
        websnap home = MapRun.home(app);
        ReportScreens.pressOk(); // the terms
        CitiesActivity picker = follow(home, CitiesActivity.class);
        click(picker, R.id.ok);
        back(home, picker);
        shadowOf(home).clickMenuItem(R.id.menu_account_settings);
        ProfileEditActivity edit = follow(home, ProfileEditActivity.class);
        // A sign-in failure on this screen would show this toast instead of the member's details.
        assertFalse(ShadowToast.showedToast("網路連線失敗，請確認網路後再試"));
        // The default nickname carries the member number that the map screen later shows as
        // 100003.
        assertEquals("會員100003", text(edit, R.id.etNickname));
        type(edit, R.id.etNickname, "阿明");
        click(edit, R.id.btnSave);
        assertEquals("已儲存", toast());

        MapRun.tapLink(home, "http://xreportmap");
        ReportMapActivity map = follow(home, ReportMapActivity.class);
        click(map, R.id.btnMine);
        MyReportsActivity mine = follow(map, MyReportsActivity.class);
        assertEquals("阿明", text(mine, R.id.tvNickname)); // as the stand-in server holds it
        // Same member as the one created from the home menu, so the map did not sign in a second
        // one.
        assertEquals("特派員編號 100003", text(mine, R.id.tvMemberNo));
    }
}
