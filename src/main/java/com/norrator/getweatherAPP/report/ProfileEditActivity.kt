/*
 * Lets the user edit a member profile (nickname, bio, map visibility, avatar) and manage the
 * account: bind an email, confirm verification, reset the password, sign out or delete the
 * account. onCreate wires every button to a small click handler, and loadProfile fills the form.
 * The bind, verify and delete handlers each start a coroutine in lifecycleScope that shows
 * loadingDialog, calls MemberAuthManager or ReportApiClient, then updates the sections. The picker
 * result goes to uCrop, the crop result comes back through onActivityResult, and the cropped image
 * is only uploaded when the user saves. The flags saving, verifyPending, silentCheckRunning and
 * takeoverMode are shared between these handlers so repeated taps and lifecycle callbacks don't
 * start overlapping work.
 */
package com.norrator.getweatherAPP.report

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.norrator.base.SystemBarUtils
import com.norrator.getweatherAPP.R
import com.google.android.material.button.MaterialButton
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textfield.TextInputEditText
import com.yalantis.ucrop.UCrop
import java.io.File
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 個人資料編輯：頭像裁切上傳；綁定 Email；重設密碼 / 登出 / 刪除帳號 */
class ProfileEditActivity : AppCompatActivity() {

    internal val loadingDialog: LoadingOverlay by lazy { LoadingOverlay(this) }
    /**
     * Starts as null and is only assigned when saveProfile uploads a newly cropped avatar; the
     * value profile loading reads from the server is not copied here.
     */
    private var avatarUrl: String? = null
    /**
     * Local URI of the cropped image, set in onActivityResult; it stays on this device until
     * saveProfile uploads it.
     */
    private var pendingAvatarUri: Uri? = null
    /**
     * Makes saveProfile return early while a save is running; cleared in its finally block.
     */
    private var saving = false
    /**
     * True while the account is bound but the email is not verified (set by updateVerifySection);
     * onResume reads it to decide whether to re-check quietly.
     */
    private var verifyPending = false
    /**
     * Keeps silentVerifyCheck from starting a second check while one is still running, for example
     * one from loadProfile and another from onResume.
     */
    private var silentCheckRunning = false
    /** 綁定表單為「登入取回」模式（Email 已被註冊） */
    private var takeoverMode = false

    /**
     * Registered as a property initializer so it exists before the activity starts, as the
     * Activity Result API requires; a null uri means the user closed the picker without choosing,
     * so nothing happens.
     */
    private val imagePicker = registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) cropAvatar(uri)
    }

    /** 重新檢查驗證狀態：已驗證時同步後端並更新驗證區；回傳是否已驗證 */
    private suspend fun refreshAndSyncVerified(): Boolean {
        // The server is re-synced only when verification is confirmed. On false, the section is
        // left as it is.
        val verified = MemberAuthManager.refreshEmailVerification()
        if (verified) {
            // A failed memberInit is ignored so the section still switches to verified, because
            // that status came from MemberAuthManager, not the backend.
            try {
                ReportApiClient.memberInit()
            } catch (_: Exception) {
            }
            updateVerifySection(true, true, MemberAuthManager.getEmail())
        }
        return verified
    }

    private fun resendVerifyMail() {
        lifecycleScope.launch {
            loadingDialog.show()
            try {
                MemberAuthManager.sendEmailVerification()
                Toast.makeText(this@ProfileEditActivity, "驗證信已寄出，請至信箱查收", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Toast.makeText(this@ProfileEditActivity, "寄送失敗：${e.message}", Toast.LENGTH_SHORT).show()
            } finally {
                loadingDialog.hide()
            }
        }
    }

    // region 按鈕點擊
    private fun onBackClick(view: View) {
        finish()
    }

    /** 點頭像框：開啟系統相簿 */
    private fun onAvatarFrameClick(view: View) {
        try {
            imagePicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        } catch (e: Exception) {
            Toast.makeText(this, "無法開啟相簿", Toast.LENGTH_SHORT).show()
        }
    }

    private fun onVerifiedClick(view: View) {
        checkVerified()
    }

    private fun onResetPasswordClick(view: View) {
        // Uses the email of the signed-in account; if there is none it becomes "", and
        // sendPasswordReset rejects it with a toast.
        sendPasswordReset(MemberAuthManager.getEmail().orEmpty())
    }

    private fun onSignOutClick(view: View) {
        confirmSignOut()
    }

    private fun onDeleteAccountClick(view: View) {
        showDeleteAccountDialog()
    }

    private fun onSaveClick(view: View) {
        saveProfile()
    }

    private fun onBindClick(view: View) {
        showBindForm(true, takeover = false)
    }

    private fun onBindLoginTakeoverClick(view: View) {
        showBindForm(true, takeover = true)
    }

    private fun onBindSubmitClick(view: View) {
        val email = getBindEmail(); val pass = getBindPassword()
        // The same submit button either binds the anonymous account or, in takeover mode, asks for
        // confirmation before signing in to an existing account.
        if (takeoverMode) showTakeoverConfirm(email, pass) else doBind(email, pass)
    }

    private fun onTakeoverClick(view: View) {
        // Switches an open form into takeover mode without hiding it, then refreshes the title,
        // button label and takeover button.
        takeoverMode = true; updateBindFormTexts()
    }

    private fun onForgotPasswordClick(view: View) {
        // Uses the email typed into the bind form, not the account email, because an unbound user
        // has no account email yet.
        sendPasswordReset(getBindEmail())
    }

    private fun onBindCancelClick(view: View) {
        showBindForm(false)
    }

    private fun onResendVerifyClick(view: View) {
        resendVerifyMail()
    }
    // endregion

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // uCrop was started with start(this), so its result comes here with REQUEST_CROP rather
        // than through a registered launcher.
        if (requestCode == UCrop.REQUEST_CROP) {
            if (resultCode == RESULT_OK && data != null) {
                val uri = UCrop.getOutput(data)
                if (uri != null) {
                    // The image is only stored and previewed here; it is uploaded later by
                    // saveProfile, so leaving without saving discards it.
                    pendingAvatarUri = uri
                    findViewById<ImageView>(R.id.ivAvatar).setImageURI(uri)
                }
            } else if (resultCode == UCrop.RESULT_ERROR && data != null) {
                Toast.makeText(this, "裁切失敗：${UCrop.getError(data)?.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile_edit)
        SystemBarUtils.fillStatusBar(this, ContextCompat.getColor(this, R.color.report_primary_dark))

        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { onBackClick(it) }
        findViewById<View>(R.id.avatarFrame).setOnClickListener { onAvatarFrameClick(it) }
        findViewById<MaterialButton>(R.id.btnSave).setOnClickListener { onSaveClick(it) }
        findViewById<MaterialButton>(R.id.btnBind).setOnClickListener { onBindClick(it) }
        findViewById<MaterialButton>(R.id.btnLoginTakeover).setOnClickListener { onBindLoginTakeoverClick(it) }
        findViewById<MaterialButton>(R.id.btnDoBind).setOnClickListener { onBindSubmitClick(it) }
        findViewById<MaterialButton>(R.id.btnTakeover).setOnClickListener { onTakeoverClick(it) }
        findViewById<MaterialButton>(R.id.btnForgot).setOnClickListener { onForgotPasswordClick(it) }
        findViewById<MaterialButton>(R.id.btnBindCancel).setOnClickListener { onBindCancelClick(it) }
        findViewById<MaterialButton>(R.id.btnResendVerify).setOnClickListener { onResendVerifyClick(it) }
        findViewById<MaterialButton>(R.id.btnVerified).setOnClickListener { onVerifiedClick(it) }
        findViewById<MaterialButton>(R.id.btnResetPassword).setOnClickListener { onResetPasswordClick(it) }
        findViewById<MaterialButton>(R.id.btnSignOut).setOnClickListener { onSignOutClick(it) }
        findViewById<MaterialButton>(R.id.btnDeleteAccount).setOnClickListener { onDeleteAccountClick(it) }

        // Runs after every listener is attached, so the sections it toggles already have working
        // buttons.
        loadProfile()
    }

    private fun loadProfile() {
        lifecycleScope.launch {
            loadingDialog.show()
            try {
                // 讀取失敗時改以初始化取得資料
                val me = try {
                    ReportApiClient.memberProfile()
                } catch (e: Exception) {
                    ReportApiClient.memberInit()
                }
                findViewById<TextInputEditText>(R.id.etNickname).setText(me.nickname)
                findViewById<TextInputEditText>(R.id.etBio).setText(me.bio.orEmpty())
                findViewById<SwitchMaterial>(R.id.switchShowMap).isChecked = me.showOnMap
                applyAccountSections(me.bound)
                // A null server email falls back to the one MemberAuthManager holds, so the status
                // line can still name an address.
                updateVerifySection(me.bound, me.emailVerified, me.email ?: MemberAuthManager.getEmail())
                // 已綁定但尚未驗證 → 靜默檢查驗證狀態
                if (me.bound && !me.emailVerified) silentVerifyCheck()
                // The avatar loads in its own IO coroutine that this block does not wait for, so
                // the loading overlay may close before the image appears.
                me.avatarUrl?.let { url -> lifecycleScope.launch(Dispatchers.IO) { loadAvatar(this@ProfileEditActivity, url) } }
            } catch (e: Exception) {
                Log.w("ProfileEdit", "loadProfile 失敗", e)
                Toast.makeText(this@ProfileEditActivity, R.string.report_net_error, Toast.LENGTH_SHORT).show()
            } finally {
                loadingDialog.hide()
            }
        }
    }

    /**
     * 靜默刷新驗證狀態（無 loading 遮罩、不彈 Toast）：
     * 已綁定且未驗證時呼叫。已驗證時由 refreshAndSyncVerified 更新驗證區。
     */
    private fun silentVerifyCheck() {
        if (silentCheckRunning) return
        // The flag is set inside the coroutine, not before launch; errors are swallowed so this
        // background check never shows a toast.
        lifecycleScope.launch {
            silentCheckRunning = true
            try {
                refreshAndSyncVerified()
            } catch (_: Exception) {
            } finally {
                silentCheckRunning = false
            }
        }
    }

    /**
     * A bound account hides the bind form and shows reset-password and sign-out; an unbound one
     * shows only the bind form.
     */
    private fun applyAccountSections(bound: Boolean) {
        findViewById<View>(R.id.bindSection).visibility = if (bound) View.GONE else View.VISIBLE
        findViewById<View>(R.id.btnResetPassword).visibility = if (bound) View.VISIBLE else View.GONE
        findViewById<View>(R.id.btnSignOut).visibility = if (bound) View.VISIBLE else View.GONE
    }

    private fun updateVerifySection(bound: Boolean, emailVerified: Boolean, email: String?) {
        // Example: bound=true, emailVerified=false makes verifyPending true, so every onResume
        // re-checks until a later call with emailVerified=true clears it.
        verifyPending = bound && !emailVerified
        val section = findViewById<View>(R.id.verifySection)
        // Unbound accounts have no email to verify, so the whole section is hidden and the status
        // text is not touched.
        if (!bound) { section.visibility = View.GONE; return }
        section.visibility = View.VISIBLE
        val status = findViewById<TextView>(R.id.tvVerifyStatus)
        val actions = findViewById<View>(R.id.verifyActions)
        if (emailVerified) {
            status.text = if (email != null) "✅ $email 已驗證" else "✅ Email 已驗證"
            actions.visibility = View.GONE
        } else {
            status.text = if (email != null) "已綁定 $email — 請點驗證信中的連結完成驗證"
            else "尚未驗證信箱 — 請點驗證信中的連結完成驗證"
            actions.visibility = View.VISIBLE
        }
    }

    /** 裁切：1:1 比例 + 自訂 uCrop 標題 */
    private fun cropAvatar(sourceUri: Uri) {
        // A timestamp in the file name gives each crop its own file in cacheDir, so an old preview
        // URI is never overwritten.
        val destination = Uri.fromFile(File(cacheDir, "avatar_crop_${System.currentTimeMillis()}.jpg"))
        val options = UCrop.Options().apply {
            setCompressionFormat(Bitmap.CompressFormat.JPEG)
            setCompressionQuality(85)
            setFreeStyleCropEnabled(false)
            setHideBottomControls(false)
            setToolbarTitle("裁切頭像")
        }
        // A fixed 1:1 ratio with free-style cropping off and at most 512x512 pixels yields a
        // square JPEG at quality 85.
        UCrop.of(sourceUri, destination)
            .withAspectRatio(1f, 1f)
            .withMaxResultSize(512, 512)
            .withOptions(options)
            .start(this)
    }

    private fun saveProfile() {
        if (saving) return
        // Trimmed before checking, so a nickname of only spaces becomes "" and is rejected.
        val nick = findViewById<TextInputEditText>(R.id.etNickname).text?.toString()?.trim().orEmpty()
        val bio = findViewById<TextInputEditText>(R.id.etBio).text?.toString()?.trim().orEmpty()
        val showMap = findViewById<SwitchMaterial>(R.id.switchShowMap).isChecked
        // Allowed lengths are 1 to 30 characters after trimming: "A" passes, a 31-character name
        // is refused before any network call.
        if (nick.isEmpty() || nick.length > 30) {
            Toast.makeText(this, "姓名需 1–30 字", Toast.LENGTH_SHORT).show()
            return
        }
        lifecycleScope.launch {
            loadingDialog.show()
            try {
                saving = true
                // The upload runs first, so memberUpdate receives the new URL; if the upload
                // throws, the profile update is skipped.
                pendingAvatarUri?.let { avatarUrl = MediaUploader.uploadAvatar(this@ProfileEditActivity, it) }
                ReportApiClient.memberUpdate(nick, avatarUrl, bio, showMap)
                Toast.makeText(this@ProfileEditActivity, "已儲存", Toast.LENGTH_SHORT).show()
                // On success the caller gets RESULT_OK and the screen closes; on failure it stays
                // open with the typed values kept.
                setResult(RESULT_OK)
                finish()
            } catch (e: ApiException) {
                Log.w("ProfileEdit", "save API 失敗 status=${e.status}", e)
                Toast.makeText(this@ProfileEditActivity, e.message ?: getString(R.string.report_net_error), Toast.LENGTH_LONG).show()
            } catch (e: Exception) {
                Log.w("ProfileEdit", "save 失敗", e)
                Toast.makeText(this@ProfileEditActivity, R.string.report_net_error, Toast.LENGTH_SHORT).show()
            } finally {
                saving = false
                loadingDialog.hide()
            }
        }
    }

    /** 重設密碼：發送重設密碼信到 Email */
    private fun sendPasswordReset(email: String) {
        if (email.isEmpty()) {
            Toast.makeText(this, "請先輸入 Email", Toast.LENGTH_SHORT).show()
            return
        }
        lifecycleScope.launch {
            loadingDialog.show()
            try {
                MemberAuthManager.sendPasswordReset(email)
                Toast.makeText(this@ProfileEditActivity, "重設密碼信已寄至 $email，請依信中連結重設",
                    Toast.LENGTH_LONG).show()
            } catch (e: Exception) {
                Toast.makeText(this@ProfileEditActivity, "寄送失敗：${e.message}", Toast.LENGTH_LONG).show()
            } finally { loadingDialog.hide() }
        }
    }

    /** 綁定表單：takeover=false 為一般連接；true 為「Email 已註冊 → 登入取回舊帳號」。 */
    private fun showBindForm(show: Boolean, takeover: Boolean = false) {
        // Because takeover defaults to false, closing the form with showBindForm(false) also
        // leaves takeover mode.
        takeoverMode = takeover
        val form = findViewById<View>(R.id.bindForm)
        form.visibility = if (show) View.VISIBLE else View.GONE
        findViewById<View>(R.id.btnBind).visibility = if (show) View.GONE else View.VISIBLE
        findViewById<View>(R.id.btnLoginTakeover).visibility = if (show) View.GONE else View.VISIBLE
        // Scrolling is posted rather than run directly, so it happens after this click handler has
        // changed the visibility.
        if (show) { updateBindFormTexts(); form.post { scrollBindFormIntoView(form) } }
    }

    /** 展開綁定表單後捲動至可見 */
    private fun scrollBindFormIntoView(form: View) {
        form.requestRectangleOnScreen(android.graphics.Rect(0, 0, form.width, form.height), false)
    }

    private fun getBindEmail(): String {
        return findViewById<TextInputEditText>(R.id.etBindEmail).text?.toString()?.trim().orEmpty()
    }

    private fun getBindPassword(): String {
        // The password is not trimmed, unlike the email, so leading or trailing spaces are kept.
        return findViewById<TextInputEditText>(R.id.etBindPass).text?.toString().orEmpty()
    }

    private fun updateBindFormTexts() {
        findViewById<TextView>(R.id.tvBindFormTitle).text =
            if (takeoverMode) "登入取回帳號" else "綁定 Email"
        findViewById<MaterialButton>(R.id.btnDoBind).text =
            if (takeoverMode) "登入取回" else "綁定並寄驗證信"
        findViewById<View>(R.id.btnTakeover).visibility =
            if (takeoverMode) View.GONE else View.VISIBLE
    }

    /** 取回模式：確認後登入既有帳號。 */
    private fun showTakeoverConfirm(email: String, password: String) {
        // Only checks that both fields are non-empty; the six-character minimum in doBind does not
        // apply to signing in.
        if (email.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, "請先輸入 Email 與密碼", Toast.LENGTH_SHORT).show(); return
        }
        AlertDialog.Builder(this)
            .setTitle("登入取回")
            .setMessage("登入既有帳號會切換身分，目前匿名帳號的資料將無法再存取。確定繼續？")
            .setPositiveButton("確定登入") { _, _ ->
                lifecycleScope.launch { confirmSignInTakeover(this@ProfileEditActivity, email, password) }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun doBind(email: String, password: String) {
        // Example: a 5-character password is refused here; the email is only checked for being
        // non-empty.
        if (email.isEmpty() || password.length < 6) {
            Toast.makeText(this, "請輸入有效 Email 與至少 6 碼密碼", Toast.LENGTH_SHORT).show()
            return
        }
        lifecycleScope.launch {
            loadingDialog.show()
            try {
                // Only a failure of bindEmail goes to the catch; later failures of memberUpdate or
                // of sending the mail are ignored, so the bind still reports success.
                MemberAuthManager.bindEmail(email, password)
                try {
                    ReportApiClient.memberUpdate()
                } catch (_: Exception) {
                }
                try {
                    MemberAuthManager.sendEmailVerification()
                } catch (_: Exception) {
                }
                Toast.makeText(this@ProfileEditActivity, "綁定成功，驗證信已寄至您的信箱",
                    Toast.LENGTH_LONG).show()
                // RESULT_OK tells the caller the account changed, but the screen stays open so the
                // user can verify.
                setResult(RESULT_OK)
                applyAccountSections(true)
                updateVerifySection(true, false, email)
            } catch (e: Exception) {
                val msg = e.message.orEmpty()
                Toast.makeText(
                    this@ProfileEditActivity,
                    if (msg.contains("already in use", ignoreCase = true))
                        "此 Email 已被使用，請改用「登入取回」" else "綁定失敗：$msg",
                    Toast.LENGTH_LONG
                ).show()
            } finally { loadingDialog.hide() }
        }
    }

    /**
     * Unlike silentVerifyCheck this is user-triggered, so it shows the overlay and reports the
     * result in a toast.
     */
    private fun checkVerified() {
        lifecycleScope.launch {
            loadingDialog.show()
            try {
                val verified = refreshAndSyncVerified()
                Toast.makeText(this@ProfileEditActivity,
                    if (verified) "驗證完成！" else "尚未完成驗證，請先點驗證信中的連結",
                    Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Toast.makeText(this@ProfileEditActivity, R.string.report_net_error, Toast.LENGTH_SHORT).show()
            } finally { loadingDialog.hide() }
        }
    }

    override fun onResume() {
        super.onResume()
        // Re-checking on resume catches the user coming back after tapping the link in the
        // verification email.
        if (verifyPending) {
            silentVerifyCheck()
        }
    }

    private fun showDeleteAccountDialog() {
        val confirmInput = android.widget.EditText(this)
        confirmInput.hint = "請輸入「確認刪除」"
        AlertDialog.Builder(this)
            .setTitle("刪除帳號與資料")
            .setMessage("點擊「永久刪除」將從我們系統刪除您的帳號資料及您的貼文、照片、影片，並且無法復原。請輸入「確認刪除」以確認。")
            .setView(confirmInput)
            .setPositiveButton("永久刪除") { _, _ ->
                val expected = "確認刪除"
                // Trimmed text must equal the phrase exactly; anything else cancels with a toast
                // and nothing is deleted.
                val text = confirmInput.text.toString().trim()
                if (text == expected) {
                    deleteAccount()
                } else {
                    Toast.makeText(this, "未正確輸入，已取消", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun deleteAccount() {
        lifecycleScope.launch {
            loadingDialog.show()
            try {
                // 1. 刪除後端資料
                ReportApiClient.memberDelete()
            } catch (e: Exception) {
                // If the backend delete fails, nothing else runs: push registration and the local
                // session are left as they are.
                loadingDialog.hide()
                Toast.makeText(this@ProfileEditActivity, "刪除失敗：${e.message}", Toast.LENGTH_LONG).show()
                return@launch
            }

            // 2. 取消推播註冊
            PushDeviceManager.unregister()

            // 3. 刪除帳號；失敗時改為登出
            try {
                MemberAuthManager.deleteAccount()
            } catch (e: Exception) {
                try {
                    MemberAuthManager.signOut()
                } catch (_: Exception) {
                }
            }
            try {
                // Run no matter how deleting or signing out ended, so the local session is cleared
                // either way.
                MemberAuthManager.clearSession()
            } catch (_: Exception) {
            }

            // 4. 關閉頁面
            loadingDialog.hide()
            Toast.makeText(this@ProfileEditActivity, "帳號已刪除", Toast.LENGTH_SHORT).show()
            setResult(RESULT_OK)

            // 5. 回到地圖頁
            val intent = Intent(this@ProfileEditActivity, ReportMapActivity::class.java).apply {
                // CLEAR_TOP with SINGLE_TOP reuses an existing map activity in the task and
                // removes the activities above it.
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            }
            startActivity(intent)
            finish()
        }
    }

    private fun confirmSignOut() {
        AlertDialog.Builder(this)
            .setTitle("登出")
            .setMessage("登出後需重新登入才能存取此帳號。")
            .setPositiveButton("登出") { _, _ ->
                lifecycleScope.launch { signOut(this@ProfileEditActivity) }
            }
            .setNegativeButton("取消", null)
            .show()
    }
}
