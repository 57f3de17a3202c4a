/*
 * Holds a decoded JSON Web Token and keeps one shared copy of it in the static field `instance`.
 * The instance methods judge that copy: whether it is loaded, expired, due for renewal, or issued
 * for the current user. `loadToken` reuses the cached copy when every check passes, and otherwise
 * asks the reporter for a new one. Either way it then runs the caller's callback.
 */
package com.alsarel.tulip.Type;

import android.util.Log;

import com.google.gson.Gson;
import com.alsarel.tulip.TULIP;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppPreferences;
import app.util.ResultCallback;
import app.util.TulipUtils;

public class JsonWebToken implements TulipType {
    private static final String TAG = "JsonWebToken";

    public String encoded;
    public DecodedToken decoded;

    /**
     * Treats an unloaded token as expired. `exp` is in seconds, so it is multiplied by 1000 to get
     * the milliseconds that `Date` expects. An `exp` of 1000 becomes 1000000 ms.
     */
    public boolean isExpired() {
        if (!isLoaded()) return true;
        // An `exp` of zero, which is also the default when the field is absent, means the token
        // never expires.
        if(decoded.exp == 0) return false;
        Date now = new Date();
        Date exp = new Date(decoded.exp * 1000);
        return now.after(exp);
    }

    public boolean isMine() {
        if (!isLoaded()) return false;
        return decoded.sub.equals(String.valueOf(AppPreferences.getUserMe()));
    }

    public boolean isLoaded() {
        return encoded != null && decoded != null && decoded.sub != null;
    }

    /**
     * Like `isExpired`, but it fires `buffer` seconds early. With exp 1000 and buffer 60, renewal
     * is due once now passes 940000 ms.
     */
    public boolean shouldRenew() {
        if (!isLoaded()) return true;
        if(decoded.exp == 0) return false;
        Date now = new Date();
        Date exp = new Date((decoded.exp - decoded.buffer) * 1000);
        return now.after(exp);
    }

    /**
     * Gson writes the public fields `encoded` and `decoded` and skips static fields. The result is
     * null when the token is not loaded or the JSON cannot be parsed.
     */
    public JSONObject toJson() {
        if (!isLoaded()) return null;
        try {
            return new JSONObject(new Gson().toJson(this));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static JsonWebToken instance;

    public static JsonWebToken getInstance() {
        return instance;
    }

    public static void loadToken() {
        loadToken(null, false);
    }

    /**
     * With `forced` false, the cached token is kept only if it is loaded, belongs to the current
     * user, is not expired and is not due for renewal. Failing any one of these checks triggers a
     * fetch.
     */
    public static void loadToken(final Runnable callback, boolean forced) {
        if (!forced
                && instance != null
                && instance.isLoaded()
                && instance.isMine()
                && !instance.isExpired()
                && !instance.shouldRenew()) {
            Log.d(TAG, "loadToken: token is valid (sub: " + instance.decoded.sub + ")");
            TulipUtils.runSafely(callback);
            return;
        }
        TULIP.getReporter().getNestToken(new ResultCallback() {
            @Override
            public void onSuccess(TulipType result) {
                // On success the shared instance is replaced by the fetched result, which is cast
                // to this type.
                instance = (JsonWebToken) result;
                Log.d(TAG, "loadToken: token loaded (sub: " + instance.decoded.sub + ")");
                TulipUtils.runSafely(callback);
            }

            @Override
            public void onFail(TulipType error) {
                // On failure `instance` is left unchanged, but the callback still runs, so callers
                // cannot tell success from failure through it.
                TulipUtils.runSafely(callback);
            }
        });
    }

    public static class DecodedToken {

        public String sub;
        public long iat;
        public long exp;
        public int limit;
        public long buffer;
    }
}
