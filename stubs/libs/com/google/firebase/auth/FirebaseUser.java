/*
 * Stand-in for Firebase Auth's com.google.firebase.auth.FirebaseUser (not served): the user a
 * phone sign-in gave.
 *
 * ID token format (the server stand-in checks it the same way):
 *   "phone:" + phoneNumber + ":" + sig
 * where phoneNumber is the E.164 number the code was sent to (e.g. "+8201012345678") and sig is
 * the first 16 lowercase hex digits of HMAC-SHA256 over the UTF-8 bytes of
 * "phone:" + phoneNumber, keyed with the UTF-8 bytes of TOKEN_KEY.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class FirebaseUser {

    /** The key the ID token's signature is made with, shared with the server stand-in. */
    public static final String TOKEN_KEY = "tulip-standin-firebase-auth";

    private final String phoneNumber;

    FirebaseUser(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /** Stable for a phone number. */
    public String getUid() {
        return sign("uid:" + phoneNumber).substring(0, 28);
    }

    /** forceRefresh makes no difference here: the token is computed, not cached. */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        String payload = "phone:" + phoneNumber;
        return Tasks.forResult(new GetTokenResult(payload + ":" + sign(payload).substring(0, 16)));
    }

    private static String sign(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(TOKEN_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
