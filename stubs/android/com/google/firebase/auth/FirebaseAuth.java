// Stand-in for Firebase Authentication's FirebaseAuth: accounts kept on the device (per app install), tokens per StandInTokens.
package com.google.firebase.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Accounts live in the app's SharedPreferences "com.google.firebase.auth.standin": "accounts" maps
 * uid to {email, pw (SHA-256 of uid+password), anon, verified}, "current" is the signed-in uid and
 * "codes" maps action codes to {kind, uid}. Calls complete at once and return finished Tasks.
 * <p>
 * Mail is not sent: {@link #sentMails()} (stand-in only) lists what would have been, each with
 * its action code, which a test hands to the real API's {@link #applyActionCode(String)} (the
 * verification link) or {@link #confirmPasswordReset(String, String)} (the reset page).
 */
public class FirebaseAuth {
    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    /** One mail the stand-in would have sent: kind is VERIFY_EMAIL or PASSWORD_RESET. */
    public static final class SentMail {
        public final String kind;
        public final String email;
        public final String code;

        SentMail(String kind, String email, String code) {
            this.kind = kind;
            this.email = email;
            this.code = code;
        }
    }

    private static FirebaseAuth instance;
    private static FirebaseApp instanceApp;
    private static final List<SentMail> outbox = Collections.synchronizedList(new ArrayList<SentMail>());

    private final SharedPreferences prefs;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    private FirebaseUser currentUser;

    private FirebaseAuth(Context context) {
        prefs = context.getSharedPreferences("com.google.firebase.auth.standin", Context.MODE_PRIVATE);
        String uid = prefs.getString("current", null);
        if (uid != null) currentUser = loadUser(uid);
    }

    public static synchronized FirebaseAuth getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instanceApp != app) {
            instance = new FirebaseAuth(app.getApplicationContext());
            instanceApp = app;
        }
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        main.post(() -> listener.onAuthStateChanged(this));
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    public synchronized Task<AuthResult> signInAnonymously() {
        // As the real one: an anonymous user already signed in is returned as is.
        if (currentUser != null && currentUser.isAnonymous()) return Tasks.forResult(new Result(currentUser));
        String uid = UUID.randomUUID().toString().replace("-", "").substring(0, 28);
        JSONObject acc = new JSONObject();
        try {
            acc.put("anon", true).put("verified", false);
        } catch (JSONException e) {
            return Tasks.forException(e);
        }
        saveAccount(uid, acc);
        return Tasks.forResult(new Result(setCurrent(uid)));
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        if (!isEmail(email)) return fail("ERROR_INVALID_EMAIL", "The email address is badly formatted.");
        String uid = uidForEmail(email);
        if (uid == null) {
            return fail("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier. The user may have been deleted.");
        }
        if (!hash(uid, password).equals(accounts().optJSONObject(uid).optString("pw"))) {
            return fail("ERROR_WRONG_PASSWORD", "The password is invalid or the user does not have a password.");
        }
        return Tasks.forResult(new Result(setCurrent(uid)));
    }

    public synchronized Task<Void> sendPasswordResetEmail(String email) {
        if (!isEmail(email)) return fail("ERROR_INVALID_EMAIL", "The email address is badly formatted.");
        String uid = uidForEmail(email);
        if (uid == null) {
            return fail("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier. The user may have been deleted.");
        }
        mail("PASSWORD_RESET", uid, email);
        return Tasks.forResult(null);
    }

    public void signOut() {
        synchronized (this) {
            currentUser = null;
            prefs.edit().remove("current").apply();
        }
        notifyListeners();
    }

    /** The verification link: marks the account's email verified (reload() shows it). */
    public synchronized Task<Void> applyActionCode(String code) {
        JSONObject c = codes().optJSONObject(code);
        if (c == null || !"VERIFY_EMAIL".equals(c.optString("kind"))) {
            return fail("ERROR_INVALID_ACTION_CODE", "The out of band code is invalid. This can happen if the code is malformed, expired, or has already been used.");
        }
        JSONObject acc = accounts().optJSONObject(c.optString("uid"));
        if (acc == null) return fail("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier. The user may have been deleted.");
        try {
            acc.put("verified", true);
        } catch (JSONException e) {
            return Tasks.forException(e);
        }
        saveAccount(c.optString("uid"), acc);
        removeCode(code);
        return Tasks.forResult(null);
    }

    /** The reset page: sets a new password for the account the code was sent for. */
    public synchronized Task<Void> confirmPasswordReset(String code, String newPassword) {
        JSONObject c = codes().optJSONObject(code);
        if (c == null || !"PASSWORD_RESET".equals(c.optString("kind"))) {
            return fail("ERROR_INVALID_ACTION_CODE", "The out of band code is invalid. This can happen if the code is malformed, expired, or has already been used.");
        }
        if (newPassword == null || newPassword.length() < 6) {
            return fail("ERROR_WEAK_PASSWORD", "The given password is invalid. [ Password should be at least 6 characters ]");
        }
        String uid = c.optString("uid");
        JSONObject acc = accounts().optJSONObject(uid);
        if (acc == null) return fail("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier. The user may have been deleted.");
        try {
            acc.put("pw", hash(uid, newPassword));
        } catch (JSONException e) {
            return Tasks.forException(e);
        }
        saveAccount(uid, acc);
        removeCode(code);
        return Tasks.forResult(null);
    }

    /** Stand-in only: the mails sent so far, oldest first. */
    public static List<SentMail> sentMails() {
        synchronized (outbox) {
            return new ArrayList<>(outbox);
        }
    }

    // ---- for FirebaseUser ----

    synchronized Task<AuthResult> link(FirebaseUser user, EmailAuthCredential cred) {
        JSONObject acc = accounts().optJSONObject(user.getUid());
        if (acc == null) return fail("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier. The user may have been deleted.");
        if (!acc.optBoolean("anon")) return fail("ERROR_PROVIDER_ALREADY_LINKED", "User has already been linked to the given provider.");
        if (!isEmail(cred.email)) return fail("ERROR_INVALID_EMAIL", "The email address is badly formatted.");
        if (cred.password == null || cred.password.length() < 6) {
            return fail("ERROR_WEAK_PASSWORD", "The given password is invalid. [ Password should be at least 6 characters ]");
        }
        if (uidForEmail(cred.email) != null) {
            return fail("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account.");
        }
        try {
            acc.put("email", cred.email).put("pw", hash(user.getUid(), cred.password)).put("anon", false).put("verified", false);
        } catch (JSONException e) {
            return Tasks.forException(e);
        }
        saveAccount(user.getUid(), acc);
        user.refresh(acc);
        return Tasks.forResult(new Result(user));
    }

    synchronized Task<Void> sendVerification(FirebaseUser user) {
        if (user.getEmail() == null) return fail("ERROR_MISSING_EMAIL", "An email address must be provided.");
        mail("VERIFY_EMAIL", user.getUid(), user.getEmail());
        return Tasks.forResult(null);
    }

    synchronized Task<Void> reload(FirebaseUser user) {
        JSONObject acc = accounts().optJSONObject(user.getUid());
        if (acc == null) return fail("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier. The user may have been deleted.");
        user.refresh(acc);
        return Tasks.forResult(null);
    }

    /**
     * This stub deletes without asking for a recent sign-in, while the real delete can fail with
     * ERROR_REQUIRES_RECENT_LOGIN.
     */
    Task<Void> delete(FirebaseUser user) {
        boolean wasCurrent;
        synchronized (this) {
            JSONObject all = accounts();
            if (all.remove(user.getUid()) == null) {
                return fail("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier. The user may have been deleted.");
            }
            prefs.edit().putString("accounts", all.toString()).apply();
            wasCurrent = currentUser != null && currentUser.getUid().equals(user.getUid());
            if (wasCurrent) {
                currentUser = null;
                prefs.edit().remove("current").apply();
            }
        }
        if (wasCurrent) notifyListeners();
        return Tasks.forResult(null);
    }

    synchronized boolean isCurrent(FirebaseUser user) {
        return currentUser == user;
    }

    // ---- storage ----

    private FirebaseUser setCurrent(String uid) {
        FirebaseUser user = loadUser(uid);
        currentUser = user;
        prefs.edit().putString("current", uid).apply();
        notifyListeners();
        return user;
    }

    private void notifyListeners() {
        for (AuthStateListener l : listeners) main.post(() -> l.onAuthStateChanged(this));
    }

    private FirebaseUser loadUser(String uid) {
        JSONObject acc = accounts().optJSONObject(uid);
        if (acc == null) return null;
        FirebaseUser user = new FirebaseUser(this, uid);
        user.refresh(acc);
        return user;
    }

    private JSONObject accounts() {
        return read("accounts");
    }

    private JSONObject codes() {
        return read("codes");
    }

    private JSONObject read(String key) {
        try {
            return new JSONObject(prefs.getString(key, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private void saveAccount(String uid, JSONObject acc) {
        JSONObject all = accounts();
        try {
            all.put(uid, acc);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        prefs.edit().putString("accounts", all.toString()).apply();
    }

    private String uidForEmail(String email) {
        JSONObject all = accounts();
        for (Iterator<String> it = all.keys(); it.hasNext(); ) {
            String uid = it.next();
            JSONObject acc = all.optJSONObject(uid);
            if (acc != null && email.equalsIgnoreCase(acc.optString("email"))) return uid;
        }
        return null;
    }

    private void mail(String kind, String uid, String email) {
        // Codes here never expire and leave the store only when applied, while real action codes
        // expire after a time.
        String code = UUID.randomUUID().toString();
        JSONObject all = codes();
        try {
            all.put(code, new JSONObject().put("kind", kind).put("uid", uid));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        prefs.edit().putString("codes", all.toString()).apply();
        outbox.add(new SentMail(kind, email, code));
    }

    private void removeCode(String code) {
        JSONObject all = codes();
        all.remove(code);
        prefs.edit().putString("codes", all.toString()).apply();
    }

    private static boolean isEmail(String email) {
        return email != null && email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    private static String hash(String uid, String password) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest((uid + ":" + password).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format(Locale.US, "%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static <T> Task<T> fail(String code, String message) {
        return Tasks.forException(new FirebaseAuthException(code, message));
    }

    private static final class Result implements AuthResult {
        private final FirebaseUser user;

        Result(FirebaseUser user) {
            this.user = user;
        }

        @Override
        public FirebaseUser getUser() {
            return user;
        }
    }
}
