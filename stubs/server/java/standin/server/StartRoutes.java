/*
 * Stand-in backend (see TulipServer): what the app's start calls: the root page that hands out
 * the cookies, app_info, the chat JWT, the user resource and logout.
 */
package standin.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

class StartRoutes {

    /** Lifetime of a chat JWT and the margin before expiry from which the app renews it. */
    static final int TOKEN_SECONDS = 3600;
    static final int TOKEN_BUFFER_SECONDS = 300;
    private static final byte[] TOKEN_KEY = "stand-in server jwt key".getBytes(StandardCharsets.UTF_8);

    static void register(TulipServer server) {
        server.anon("GET", "/", request -> TulipServer.Response.text("text/plain; charset=utf-8", "ok"));

        server.anon("GET", "/api/accounts/app_info/", request -> {
            JsonObject info = Store.seed("app_info");
            info.addProperty("status", 0);
            for (JsonElement policy : info.getAsJsonArray("policyList")) {
                JsonObject item = policy.getAsJsonObject();
                item.addProperty("url", request.base + item.get("url").getAsString());
            }
            return TulipServer.Response.json(info);
        });

        server.anon("GET", "/api/nest/get_token/", request -> {
            long now = System.currentTimeMillis() / 1000;
            JsonObject claims = new JsonObject();
            claims.addProperty("sub", String.valueOf(request.user == null ? 0 : request.user.id));
            claims.addProperty("iat", now);
            claims.addProperty("exp", now + TOKEN_SECONDS);
            claims.addProperty("limit", TOKEN_SECONDS);
            claims.addProperty("buffer", TOKEN_BUFFER_SECONDS);
            JsonObject token = new JsonObject();
            token.addProperty("encoded", sign(claims));
            token.add("decoded", claims);
            return TulipServer.Response.json(token);
        });

        server.user("GET", "/api/users/(\\d+)", request -> {
            Store.User user = server.store.users.get(request.pathInt(1));
            return user == null ? TulipServer.Response.error(404) : TulipServer.Response.json(user.toJson());
        });

        server.user("POST", "/api/check_in/", request -> {
            Store.User user = request.user;
            user.fcmToken = request.param("fcm_token", user.fcmToken);
            JsonObject checkIn = Store.seed("check_in");
            checkIn.addProperty("status", 0);
            checkIn.addProperty("verified", user.verified);
            checkIn.addProperty("age", user.age());
            checkIn.addProperty("gender", user.genderInteger);
            for (String count : new String[]{"newCardsCount", "newChatCount", "newCommentCount", "notAnsweredCount",
                    "invitationCount", "infoStatus", "photoStatus", "essayStatus"}) {
                checkIn.addProperty(count, user.counts.getOrDefault(count, 0));
            }
            CardRoutes.checkIn(server.store, request, checkIn);
            return TulipServer.Response.json(checkIn);
        });

        server.anon("GET", "/api/app_logout/", request -> {
            server.store.sessions.remove(request.cookies.get("sessionid"));
            TulipServer.Response response = TulipServer.Response.status(0);
            response.setCookies.add("sessionid=; Path=/; Max-Age=0");
            return response;
        });
    }

    /** header.payload.signature, HMAC-SHA256, base64url: the JWT the chat page authenticates with. */
    static String sign(JsonObject claims) throws Exception {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String head = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + b64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(TOKEN_KEY, "HmacSHA256"));
        return head + "." + b64.encodeToString(mac.doFinal(head.getBytes(StandardCharsets.UTF_8)));
    }
}
