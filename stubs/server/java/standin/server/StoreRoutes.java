/*
 * Stand-in backend (see TulipServer): the store. The receipts of Play purchases (a receipt counts
 * only with the signature the billing stand-in gives the purchases a test recorded, see
 * com.android.billingclient.api.BillingClient, and only once) credit the tulip balance; the store
 * coupon (free "feeling lucky" and "super accept" uses until an end date; check_balance in
 * CardRoutes reports it); and the tulip-gift invitations one user sends to a phone number and the
 * user with that number claims once. Product sizes are seed data
 * (resources/standin/seed/store_products.json), the gift and its limit those of check_in.json.
 */
package standin.server;

import com.android.billingclient.api.BillingClient;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class StoreRoutes {

    /** A user's store coupon: free uses left until its end date ("2024-05-01T03:04:05Z"). */
    public static class Coupon {
        public String endDate;
        public boolean freeFeelingLucky;
        public boolean freeSuperAccept;
    }

    /** A tulip gift one user sent to a phone number. */
    static class Invitation {
        int id;
        int senderId;
        String senderName;
        String receiverName;
        String receiverPhone;
        Instant created;
        boolean claimed;
    }

    /** Coupons by user id. */
    public static final Map<Integer, Coupon> coupons = new HashMap<>();
    static final List<Invitation> invitations = new ArrayList<>();
    /** The receipts credited, as {receipt, signature}, by purchase token. */
    public static final Map<String, String[]> credited = new LinkedHashMap<>();
    /** Receipts refused, as sent, for an operator to look into. */
    public static final List<String> refusedReceipts = new ArrayList<>();

    static void register(TulipServer server) {
        JsonObject products = Store.seed("store_products").getAsJsonObject("products");

        // A receipt is credited once, for a product of the store, when its signature is the one
        // the billing stand-in made. Anything else is refused without the balance keys.
        server.user("POST", "/api/consume_android_purchase/", request -> {
            String receipt = request.param("purchase", "");
            JsonObject purchase;
            try {
                purchase = JsonParser.parseString(receipt).getAsJsonObject();
            } catch (RuntimeException e) {
                refusedReceipts.add(receipt);
                return TulipServer.Response.status(1, "unreadable receipt");
            }
            String token = purchase.has("purchaseToken") ? purchase.get("purchaseToken").getAsString() : "";
            String product = purchase.has("productId") ? purchase.get("productId").getAsString() : "";
            if (!signed(receipt, request.param("signature", ""))) {
                refusedReceipts.add(receipt);
                return TulipServer.Response.status(2, "bad signature");
            }
            if (!products.has(product) || token.isEmpty() || credited.containsKey(token)) {
                refusedReceipts.add(receipt);
                return TulipServer.Response.status(3, "receipt already used or not a store product");
            }
            credited.put(token, new String[]{receipt, request.param("signature")});
            request.user.tulipAmount += products.get(product).getAsInt();
            JsonObject answer = new JsonObject();
            answer.addProperty("status", 0);
            answer.addProperty("current_tulip", request.user.tulipAmount);
            answer.addProperty("current_ticket", 0); // this store sells no tickets
            return TulipServer.Response.json(answer);
        });

        // The invitations a user sent (type 0) and those sent to the user's number: 2 until
        // claimed, then 1.
        server.user("GET", "/api/accounts/invite_friends/", request -> {
            JsonArray list = new JsonArray();
            Instant last = null;
            for (Invitation invitation : invitations) {
                int type;
                if (invitation.senderId == request.user.id) {
                    type = 0;
                    last = invitation.created;
                } else if (invitation.receiverPhone.equals(request.user.phoneNumber)) {
                    type = invitation.claimed ? 1 : 2;
                } else {
                    continue;
                }
                JsonObject item = new JsonObject();
                item.addProperty("id", invitation.id);
                item.addProperty("type", type);
                item.addProperty("sender_name", invitation.senderName);
                item.addProperty("receiver_name", invitation.receiverName);
                item.addProperty("receiver_phone", invitation.receiverPhone);
                item.addProperty("is_sent", type == 0);
                list.add(item);
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("status", 0);
            answer.addProperty("last_invited_time", last == null ? "" : last.toString());
            answer.add("invite_list", list);
            return TulipServer.Response.json(answer);
        });

        // 0 sent, 1 this number was already invited by the user, 2 the user's own number, 3 the
        // user sent one less than invitationCreateLimit hours ago.
        server.user("POST", "/api/accounts/invite_friends/", request -> {
            String phone = Store.localPhone(request.param("phone"));
            if (phone == null) {
                return TulipServer.Response.status(5, "no phone number");
            }
            if (phone.equals(request.user.phoneNumber)) {
                return TulipServer.Response.status(2, "own number");
            }
            int limitHours = Store.seed("check_in").get("invitationCreateLimit").getAsInt();
            for (Invitation sent : invitations) {
                if (sent.senderId == request.user.id && sent.receiverPhone.equals(phone)) {
                    return TulipServer.Response.status(1, "already invited");
                }
            }
            for (Invitation sent : invitations) {
                if (sent.senderId == request.user.id
                        && sent.created.plus(limitHours, ChronoUnit.HOURS).isAfter(Instant.now())) {
                    return TulipServer.Response.status(3, "invited lately");
                }
            }
            Invitation invitation = new Invitation();
            invitation.id = server.store.nextId();
            invitation.senderId = request.user.id;
            invitation.senderName = request.user.name;
            invitation.receiverName = request.param("name", "");
            invitation.receiverPhone = phone;
            invitation.created = Instant.now().truncatedTo(ChronoUnit.SECONDS);
            invitations.add(invitation);
            return TulipServer.Response.status(0, "sent");
        });

        // The receiver claims a gift of invitationPrice tulips once: 0 claimed, 1 already claimed,
        // 2 no such invitation to this user.
        server.user("POST", "/api/accounts/receive_invitation/", request -> {
            int id = request.intParam("id", -1);
            for (Invitation invitation : invitations) {
                if (invitation.id == id && invitation.receiverPhone.equals(request.user.phoneNumber)) {
                    if (invitation.claimed) {
                        return TulipServer.Response.status(1, "already claimed");
                    }
                    invitation.claimed = true;
                    request.user.tulipAmount += Store.seed("check_in").get("invitationPrice").getAsInt();
                    return TulipServer.Response.status(0, "claimed");
                }
            }
            return TulipServer.Response.status(2, "no such invitation");
        });

        server.user("GET", "/api/invite_list/", request -> {
            JsonArray list = new JsonArray();
            for (Invitation invitation : invitations) {
                if (invitation.senderId == request.user.id) {
                    JsonObject item = new JsonObject();
                    item.addProperty("id", invitation.id);
                    item.addProperty("name", invitation.receiverName);
                    item.addProperty("phone", invitation.receiverPhone);
                    list.add(item);
                }
            }
            return TulipServer.Response.json(list);
        });
    }

    /** Whether the signature is the billing stand-in's: Base64 of HMAC-SHA256 of the receipt. */
    private static boolean signed(String receipt, String signature) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(BillingClient.SIGNATURE_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        byte[] expected = mac.doFinal(receipt.getBytes(StandardCharsets.UTF_8));
        byte[] given;
        try {
            given = Base64.getDecoder().decode(signature);
        } catch (IllegalArgumentException e) {
            return false;
        }
        return MessageDigest.isEqual(expected, given);
    }
}
