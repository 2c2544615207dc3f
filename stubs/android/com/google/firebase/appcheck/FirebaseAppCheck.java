// Stand-in for Firebase App Check's FirebaseAppCheck: attests this app install with a token signed per StandInTokens.
package com.google.firebase.appcheck;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.StandInTokens;

import org.json.JSONException;
import org.json.JSONObject;

/** Tokens name the app's package and live one hour; one is reused until five minutes before it expires, unless forced. */
public class FirebaseAppCheck {
    private static FirebaseAppCheck instance;
    private static FirebaseApp instanceApp;

    private final String packageName;
    private AppCheckToken token;

    private FirebaseAppCheck(String packageName) {
        this.packageName = packageName;
    }

    public static synchronized FirebaseAppCheck getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instanceApp != app) {
            instance = new FirebaseAppCheck(app.getApplicationContext().getPackageName());
            instanceApp = app;
        }
        return instance;
    }

    /**
     * No App Check provider has to be installed in this stub: the token is signed locally, while
     * the real class gets it from the provider factory installed for the app.
     */
    public synchronized Task<AppCheckToken> getAppCheckToken(boolean forceRefresh) {
        long now = System.currentTimeMillis();
        if (forceRefresh || token == null || token.getExpireTimeMillis() - 300_000 <= now) {
            long exp = now / 1000 + 3600;
            try {
                String signed = StandInTokens.sign(new JSONObject()
                        .put("typ", "appcheck").put("app", packageName).put("iat", now / 1000).put("exp", exp));
                token = new Token(signed, exp * 1000);
            } catch (JSONException e) {
                return Tasks.forException(e);
            }
        }
        return Tasks.forResult(token);
    }

    private static final class Token extends AppCheckToken {
        private final String value;
        private final long expireTimeMillis;

        Token(String value, long expireTimeMillis) {
            this.value = value;
            this.expireTimeMillis = expireTimeMillis;
        }

        @Override
        public String getToken() {
            return value;
        }

        @Override
        public long getExpireTimeMillis() {
            return expireTimeMillis;
        }
    }
}
