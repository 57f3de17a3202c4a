/*
 * Stand-in backend (see TulipServer): checks the ID tokens that the Firebase Auth stand-in
 * (stubs/libs) issues after a phone sign-in, as the real server checks Firebase's, and the access
 * tokens of the Facebook login stand-in. Both are "<payload>:<sig>", sig being the first 16 hex
 * digits of HMAC-SHA256 over the payload with the key the stand-in signs with (FirebaseUser,
 * LoginManager); the signature is recomputed here.
 */
package standin.server;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

class IdTokens {

    private static final String FIREBASE_KEY = "tulip-standin-firebase-auth";
    private static final String FACEBOOK_KEY = "tulip-standin-facebook";

    /** The phone number a valid token was issued for ("phone:+8201012345678:sig"), or null. */
    static String phoneNumber(String token) {
        return signedValue(token, "phone:", FIREBASE_KEY);
    }

    /** The Facebook user id a valid access token was issued for ("fb:<id>:sig"), or null. */
    static String facebookUser(String token) {
        return signedValue(token, "fb:", FACEBOOK_KEY);
    }

    /**
     * Tokens here never expire, unlike Firebase ID tokens, which are JWTs whose expiry the Admin
     * SDK's verifyIdToken checks.
     */
    private static String signedValue(String token, String prefix, String key) {
        if (token == null || !token.startsWith(prefix)) {
            return null;
        }
        int split = token.lastIndexOf(':');
        if (split <= prefix.length()) {
            return null;
        }
        String payload = token.substring(0, split);
        String expected = sign(payload, key).substring(0, 16);
        byte[] given = token.substring(split + 1).getBytes(StandardCharsets.UTF_8);
        if (!MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), given)) {
            return null;
        }
        return payload.substring(prefix.length());
    }

    private static String sign(String payload, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(payload.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
