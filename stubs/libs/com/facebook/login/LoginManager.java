/*
 * Stand-in for the Facebook SDK's com.facebook.login.LoginManager (Facebook login can't be
 * reached). A login opens no Facebook screen: it answers, on the main thread, the callback last
 * registered, as a user who logged in. The user is made once per process (a numeric id); the
 * access token is
 *   "fb:" + userId + ":" + sig
 * where sig is the first 16 lowercase hex digits of HMAC-SHA256 over the UTF-8 bytes of
 * "fb:" + userId, keyed with the UTF-8 bytes of TOKEN_KEY, so a server stand-in can check it.
 * logOut forgets the current token; the next login gives the same user again.
 */
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Collection;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class LoginManager {

    /** The key the access token's signature is made with, shared with the server stand-in. */
    public static final String TOKEN_KEY = "tulip-standin-facebook";

    private static final String TAG = "FacebookLoginStandIn";
    private static final LoginManager instance = new LoginManager();

    private final String userId = String.valueOf(100000000000000L + (new SecureRandom().nextLong() & Long.MAX_VALUE) % 900000000000000L);
    private FacebookCallback<LoginResult> callback;
    private AccessToken currentToken;

    private LoginManager() {}

    public static LoginManager getInstance() {
        return instance;
    }

    /**
     * The callbackManager is ignored in this stub; Facebook routes login results through it.
     */
    public synchronized void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /**
     * The activity and permissions are not used here; Facebook's login opens its own screen and
     * may end in onCancel or onError.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final FacebookCallback<LoginResult> answer;
        final AccessToken token;
        synchronized (this) {
            answer = callback;
            String payload = "fb:" + userId;
            currentToken = new AccessToken(payload + ":" + sign(payload).substring(0, 16), userId);
            token = currentToken;
        }
        Log.i(TAG, "logged in as Facebook user " + userId + " with permissions " + permissions);
        if (answer == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                answer.onSuccess(new LoginResult(token));
            }
        });
    }

    public synchronized void logOut() {
        currentToken = null;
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
