/*
 * Drives the account screen end to end under Robolectric. The setup starts on the report map, then
 * follows the btnMine screen and its account-settings button to ProfileEditActivity. Each test
 * then works one feature there: the avatar, the email verification, the password reset or deleting
 * the account. The ReportScreens helpers click, type, follow started activities and read the
 * latest toast. FirebaseAuth.sentMails() and ReportsHost.deviceOwner() show what the backend
 * recorded. bind() must run before the verification and reset checks, because both need a bound
 * email.
 */
package com.norrator.getweatherAPP.report;

import static com.norrator.getweatherAPP.report.ReportScreens.back;
import static com.norrator.getweatherAPP.report.ReportScreens.click;
import static com.norrator.getweatherAPP.report.ReportScreens.follow;
import static com.norrator.getweatherAPP.report.ReportScreens.pressOk;
import static com.norrator.getweatherAPP.report.ReportScreens.text;
import static com.norrator.getweatherAPP.report.ReportScreens.toast;
import static com.norrator.getweatherAPP.report.ReportScreens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.FirebaseMessaging;
import com.norrator.getweatherAPP.R;
import com.yalantis.ucrop.UCropActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import standin.ReportsHost;

/** Issue 12: the account screen (avatar, email verification, password reset, deleting the account) and push registration. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class AccountTest {
    /**
     * The three screens along the path the setup walks; each test starts on edit, and back()
     * returns to mine.
     */
    private ReportMapActivity map;
    private MyReportsActivity mine;
    private ProfileEditActivity edit;

    /**
     * follow() must come after each click, because it picks up the activity that the previous
     * screen just started.
     */
    @Before
    public void openAccount() {
        map = ReportScreens.openMap();
        click(map, R.id.btnMine);
        mine = follow(map, MyReportsActivity.class);
        click(mine, R.id.btnAccountSettings);
        edit = follow(mine, ProfileEditActivity.class);
    }

    private void bind() {
        click(edit, R.id.btnBind);
        type(edit, R.id.etBindEmail, "a@b.tw");
        type(edit, R.id.etBindPass, "abcdef");
        click(edit, R.id.btnDoBind);
    }

    @Test
    public void pickedAvatarIsCroppedUploadedAndShown() throws Exception {
        // Tapping the avatar frame opens the picker, the picked photo goes to UCrop, and backing
        // out of the crop screen returns the result to edit.
        click(edit, R.id.avatarFrame);
        ReportScreens.pick(edit, ReportScreens.photo("me"));
        UCropActivity crop = follow(edit, UCropActivity.class);
        back(edit, crop);
        click(edit, R.id.btnSave);
        assertEquals("已儲存", toast());
        // The avatar is checked on MyReportsActivity after returning, so the saved image has to
        // reach that screen, not just the editor.
        back(mine, edit);
        ImageView avatar = mine.findViewById(R.id.ivAvatar);
        assertNotNull(avatar.getDrawable());
        assertEquals(512, avatar.getDrawable().getIntrinsicHeight()); // as uploaded: cropped square, 512 a side
        assertEquals(512, avatar.getDrawable().getIntrinsicWidth());
    }

    @Test
    public void emailIsVerifiedFromTheMailedLink() {
        bind();
        assertEquals("已綁定 a@b.tw — 請點驗證信中的連結完成驗證", text(edit, R.id.tvVerifyStatus));
        click(edit, R.id.btnResendVerify);
        assertEquals("驗證信已寄出，請至信箱查收", toast());
        // The last sent mail is the one the resend just queued; applying its code here stands in
        // for the user following the link.
        List<FirebaseAuth.SentMail> mails = FirebaseAuth.sentMails();
        FirebaseAuth.getInstance().applyActionCode(mails.get(mails.size() - 1).code);
        // The status only turns to verified after btnVerified, once the action code has been
        // applied.
        click(edit, R.id.btnVerified);
        assertEquals("驗證完成！", toast());
        assertEquals("✅ a@b.tw 已驗證", text(edit, R.id.tvVerifyStatus));
    }

    @Test
    public void passwordResetIsMailed() {
        bind();
        click(edit, R.id.btnResetPassword);
        assertEquals("重設密碼信已寄至 a@b.tw，請依信中連結重設", toast());
        List<FirebaseAuth.SentMail> mails = FirebaseAuth.sentMails();
        // The last mail's kind, not just the toast, proves that a reset mail was actually
        // requested.
        assertEquals("PASSWORD_RESET", mails.get(mails.size() - 1).kind);
    }

    @Test
    public void deletingTheAccountRemovesTheMemberAndReturnsToTheMap() throws Exception {
        // getResult() is read at once, which assumes the token task has already completed by this
        // point in the setup.
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        String uid = MemberAuthManager.INSTANCE.getUid();
        // Registration happens asynchronously after sign-in, so the test polls until the token has
        // an owner before comparing uids.
        ReportScreens.await(() -> ReportsHost.deviceOwner(token) != null);
        assertEquals(uid, ReportsHost.deviceOwner(token)); // registered after the map's sign-in
        click(edit, R.id.btnDeleteAccount);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The delete dialog needs the confirmation phrase typed; findEdit finds its first EditText
        // by walking the decor view, so the test does not need the field's id.
        findEdit(dialog.getWindow().getDecorView()).setText("確認刪除");
        pressOk();
        assertEquals("帳號已刪除", toast());
        assertNull(ReportsHost.deviceOwner(token));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // After deletion the screen starts the map and finishes itself, rather than returning to
        // MyReportsActivity.
        Intent next = shadowOf(edit).getNextStartedActivity();
        assertEquals(ReportMapActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(edit.isFinishing());
    }

    /**
     * Depth-first, pre-order search that returns the first EditText found, or null when the tree
     * has none; the caller would then fail with a NullPointerException.
     */
    private static EditText findEdit(android.view.View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                EditText e = findEdit(((android.view.ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }
}
