/*
 * Drives the member screens that a new anonymous member reaches from the map's 我的 button, and
 * checks each one by its texts and the toasts it shows. The @Before step opens the map, clicks 我的
 * and follows into MyReportsActivity, so every test starts on the member page. Tests that need the
 * profile screen open account settings and follow into it. back(mine, edit) then returns to the
 * same member page, whose header is read again. The sign-in tests bind an email first, sign out
 * into a new anonymous member, then sign back in through takeOver.
 */
package com.norrator.getweatherAPP.report;

import static com.norrator.getweatherAPP.report.ReportScreens.back;
import static com.norrator.getweatherAPP.report.ReportScreens.click;
import static com.norrator.getweatherAPP.report.ReportScreens.follow;
import static com.norrator.getweatherAPP.report.ReportScreens.pressOk;
import static com.norrator.getweatherAPP.report.ReportScreens.text;
import static com.norrator.getweatherAPP.report.ReportScreens.texts;
import static com.norrator.getweatherAPP.report.ReportScreens.toast;
import static com.norrator.getweatherAPP.report.ReportScreens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.firebase.auth.FirebaseAuth;
import com.norrator.getweatherAPP.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 12: the member's screens reached from the map's 我的 button on a fresh install. */
@RunWith(RobolectricTestRunner.class)
public class MembersTest {
    private ReportMapActivity map;
    /**
     * The member page each test starts on. Tests that leave for the profile screen come back to
     * this same instance through back, so its header is re-read after the change.
     */
    private MyReportsActivity mine;

    @Before
    public void openMine() {
        map = ReportScreens.openMap();
        click(map, R.id.btnMine);
        // The click has to come first: follow continues on the MyReportsActivity that the 我的
        // button started from the map.
        mine = follow(map, MyReportsActivity.class);
    }

    @Test
    public void headerShowsTheNewAnonymousMember() {
        // The account behind a fresh install is anonymous, and the header numbers below belong to
        // that account.
        assertTrue(FirebaseAuth.getInstance().getCurrentUser().isAnonymous());
        // The default nickname is 會員 followed by the member number, so the nickname and the
        // member-number line both show 100003.
        assertEquals("會員100003", text(mine, R.id.tvNickname));
        assertEquals("特派員編號 100003", text(mine, R.id.tvMemberNo));
        assertEquals("積分 0", text(mine, R.id.tvPoints));
        // The bind warning's text must be among the page's texts while the member is anonymous.
        // The email test later expects it to be GONE once an email is bound.
        assertTrue(texts(mine).contains(text(mine, R.id.tvBindWarn)));
    }

    @Test
    public void checkInOnceADay() {
        click(mine, R.id.btnCheckin);
        assertEquals("簽到成功 +1", toast());
        assertEquals("積分 1", text(mine, R.id.tvPoints));
        // A second check-in on the same day is refused, so the balance stays at 1, not 2.
        click(mine, R.id.btnCheckin);
        assertEquals("今日已簽到", toast());
        assertEquals("積分 1", text(mine, R.id.tvPoints));
    }

    @Test
    public void savedNicknameShowsOnReturn() {
        click(mine, R.id.btnAccountSettings);
        ProfileEditActivity edit = follow(mine, ProfileEditActivity.class);
        assertEquals("會員100003", text(edit, R.id.etNickname));
        type(edit, R.id.etNickname, "阿明");
        click(edit, R.id.btnSave);
        assertEquals("已儲存", toast());
        // The header is read only after returning, so the saved nickname must reach the member
        // page when it comes back to the front.
        back(mine, edit);
        assertEquals("阿明", text(mine, R.id.tvNickname));
    }

    @Test
    public void boundEmailBringsTheSameMemberBackAfterSignOut() {
        click(mine, R.id.btnAccountSettings);
        ProfileEditActivity edit = follow(mine, ProfileEditActivity.class);
        click(edit, R.id.btnBind);
        type(edit, R.id.etBindEmail, "a@b.tw");
        type(edit, R.id.etBindPass, "abcdef");
        click(edit, R.id.btnDoBind);
        assertEquals("綁定成功，驗證信已寄至您的信箱", toast());
        click(edit, R.id.btnSignOut);
        pressOk();
        assertEquals("已登出", toast());
        // Signing out does not leave the app without a user: the current user is checked directly
        // and is a new anonymous account.
        back(mine, edit);
        assertTrue(FirebaseAuth.getInstance().getCurrentUser().isAnonymous());

        click(mine, R.id.btnAccountSettings);
        edit = follow(mine, ProfileEditActivity.class);
        // The anonymous account made after sign-out gets the next number, so the nickname field
        // shows 會員100004 before signing back in.
        assertEquals("會員100004", text(edit, R.id.etNickname));
        takeOver(edit, "a@b.tw", "abcdef");
        assertEquals("登入成功", toast());
        back(mine, edit);
        // Member number 100003 again shows that the bound account, not the later 100004, is now
        // signed in. The bind warning is hidden because that account has an email.
        assertEquals("特派員編號 100003", text(mine, R.id.tvMemberNo));
        assertEquals(android.view.View.GONE, mine.findViewById(R.id.tvBindWarn).getVisibility());
    }

    @Test
    public void wrongPasswordShowsTheSignInError() {
        click(mine, R.id.btnAccountSettings);
        ProfileEditActivity edit = follow(mine, ProfileEditActivity.class);
        click(edit, R.id.btnBind);
        type(edit, R.id.etBindEmail, "a@b.tw");
        type(edit, R.id.etBindPass, "abcdef");
        click(edit, R.id.btnDoBind);
        click(edit, R.id.btnSignOut);
        pressOk();
        back(mine, edit);

        click(mine, R.id.btnAccountSettings);
        edit = follow(mine, ProfileEditActivity.class);
        takeOver(edit, "a@b.tw", "wrong1");
        // The toast is 登入失敗： followed by the sign-in error's own message, and the anonymous
        // account from the sign-out stays current.
        assertEquals("登入失敗：The password is invalid or the user does not have a password.", toast());
        assertTrue(FirebaseAuth.getInstance().getCurrentUser().isAnonymous());
    }

    @Test
    public void pointsHistoryListsTheCheckIn() {
        click(mine, R.id.btnCheckin);
        click(mine, R.id.btnRedeem);
        PointsActivity points = follow(mine, PointsActivity.class);
        assertEquals("積分 1", text(points, R.id.tvBalanceBig));
        assertTrue(texts(points).contains("每日簽到"));
        assertTrue(texts(points).contains("+1"));
        // The history row names the source (每日簽到), the change (+1) and the balance after it (餘 1).
        assertTrue(texts(points).contains("餘 1"));
    }

    /**
     * Switches the bind form to login takeover, reuses its email and password fields, submits with
     * the bind button, then presses OK on the dialog that follows.
     */
    private static void takeOver(ProfileEditActivity edit, String email, String password) {
        click(edit, R.id.btnLoginTakeover);
        type(edit, R.id.etBindEmail, email);
        type(edit, R.id.etBindPass, password);
        click(edit, R.id.btnDoBind);
        pressOk();
    }
}
