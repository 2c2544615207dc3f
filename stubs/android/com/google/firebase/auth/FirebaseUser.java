// Stand-in for Firebase Authentication's FirebaseUser: a snapshot of one stand-in account, refreshed by reload().
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.StandInTokens;

import org.json.JSONException;
import org.json.JSONObject;

/** ID tokens live one hour and are reused until five minutes before they expire, unless forced. */
public class FirebaseUser {
    private final FirebaseAuth auth;
    private final String uid;
    private String email;
    private boolean anonymous;
    private boolean emailVerified;
    private String idToken;
    private long idTokenExp;

    FirebaseUser(FirebaseAuth auth, String uid) {
        this.auth = auth;
        this.uid = uid;
    }

    synchronized void refresh(JSONObject acc) {
        String e = acc.optString("email", "");
        // As the real SDK after a link or a reload that changed the account: the next ID token tells the new state.
        if (!e.equals(email == null ? "" : email) || anonymous != acc.optBoolean("anon") || emailVerified != acc.optBoolean("verified")) {
            idToken = null;
        }
        email = e.isEmpty() ? null : e;
        anonymous = acc.optBoolean("anon");
        emailVerified = acc.optBoolean("verified");
    }

    public String getUid() {
        return uid;
    }

    public synchronized String getEmail() {
        return email;
    }

    public synchronized boolean isAnonymous() {
        return anonymous;
    }

    public synchronized boolean isEmailVerified() {
        return emailVerified;
    }

    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        if (!auth.isCurrent(this)) {
            return Tasks.forException(new FirebaseAuthException("ERROR_USER_TOKEN_EXPIRED",
                    "The user's credential is no longer valid. The user must sign in again."));
        }
        synchronized (this) {
            return token(forceRefresh);
        }
    }

    /**
     * The token is signed locally by StandInTokens and the task returned is already complete,
     * whereas Firebase fetches ID tokens from its token service.
     */
    private Task<GetTokenResult> token(boolean forceRefresh) {
        long now = System.currentTimeMillis() / 1000;
        if (forceRefresh || idToken == null || idTokenExp - 300 <= now) {
            try {
                idTokenExp = now + 3600;
                idToken = StandInTokens.sign(new JSONObject()
                        .put("typ", "id").put("uid", uid).put("email", email == null ? JSONObject.NULL : email)
                        .put("anon", anonymous).put("email_verified", emailVerified)
                        .put("iat", now).put("exp", idTokenExp));
            } catch (JSONException e) {
                return Tasks.forException(e);
            }
        }
        return Tasks.forResult(new GetTokenResult(idToken, idTokenExp * 1000));
    }

    public Task<AuthResult> linkWithCredential(AuthCredential credential) {
        // Only email credentials work in this stub: any other credential type throws
        // ClassCastException, whereas Firebase also links other sign-in providers.
        return auth.link(this, (EmailAuthCredential) credential);
    }

    public Task<Void> sendEmailVerification() {
        return auth.sendVerification(this);
    }

    public Task<Void> reload() {
        return auth.reload(this);
    }

    public Task<Void> delete() {
        return auth.delete(this);
    }
}
