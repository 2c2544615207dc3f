// Stand-in helper (no class of the real Firebase SDK): signs and checks the tokens the Auth and App Check stand-ins issue.
package com.google.firebase;

import android.util.Base64;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Token format, shared with the stand-in server, which checks the Bearer / X-Firebase-AppCheck
 * headers without sharing memory with the app:
 * <pre>
 *   token   = base64url(payload) "." base64url(HMAC-SHA256(KEY, base64url(payload)))
 *   payload = UTF-8 JSON; ID token:        {"typ":"id","uid":..,"email":..|null,"anon":bool,
 *                                           "email_verified":bool,"iat":sec,"exp":sec}
 *             App Check token:             {"typ":"appcheck","app":"<package>","iat":sec,"exp":sec}
 *   base64url without padding; KEY = the UTF-8 bytes of {@link #KEY}.
 * </pre>
 * A token is valid when the signature matches and "exp" (seconds since the epoch) is in the future.
 */
public final class StandInTokens {
    /** Fixed stand-in signing key; the stand-in server uses the same string. */
    public static final String KEY = "getweather-standin-firebase-token-key-v1";

    private StandInTokens() {
    }

    public static String sign(JSONObject payload) {
        String body = b64(payload.toString().getBytes(StandardCharsets.UTF_8));
        return body + "." + b64(hmac(body));
    }

    /** The payload of a well-signed, unexpired token, else null. */
    public static JSONObject verify(String token) {
        if (token == null) return null;
        int dot = token.indexOf('.');
        if (dot <= 0) return null;
        String body = token.substring(0, dot);
        byte[] sig = Base64.decode(token.substring(dot + 1), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        if (!MessageDigest.isEqual(sig, hmac(body))) return null;
        try {
            JSONObject payload = new JSONObject(new String(
                    Base64.decode(body, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING), StandardCharsets.UTF_8));
            return payload.optLong("exp") > System.currentTimeMillis() / 1000 ? payload : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] hmac(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String b64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
