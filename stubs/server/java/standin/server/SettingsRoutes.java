/*
 * Stand-in backend (see TulipServer): the settings tab's routes: password, phone number (the new
 * number proven by the Firebase Auth stand-in's ID token), blocked phone numbers, notification
 * settings, the user's notifications, the service notices and the policies. Notices and policy
 * pages come from the seed files notices.json and policies.json; the rest is kept per user here.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SettingsRoutes {

    /** Blocked phone numbers by user id, in the order the user listed them. */
    final Map<Integer, Set<String>> phoneFilters = new HashMap<>();
    /** Notification settings by user id, as the app's NotificationSetting reads them. */
    final Map<Integer, JsonObject> notificationSettings = new HashMap<>();
    /** The notifications sent to a user, newest first. */
    final Map<Integer, List<JsonObject>> notifications = new HashMap<>();
    /** The email an account without a password was made with (a legacy Facebook account's). */
    public final Map<Integer, String> accountEmails = new HashMap<>();

    private static final Map<Store, SettingsRoutes> STATES = new HashMap<>();

    /** This server's settings state. */
    public static synchronized SettingsRoutes of(Store store) {
        return STATES.computeIfAbsent(store, s -> new SettingsRoutes());
    }

    /** Records a notification for a user, as the server does when it sends one. */
    public synchronized void notify(int userId, String message) {
        JsonObject item = new JsonObject();
        item.addProperty("created", java.time.LocalDateTime.now().withNano(0).toString());
        item.addProperty("message", message);
        notifications.computeIfAbsent(userId, id -> new ArrayList<>()).add(0, item);
    }

    static void register(TulipServer server) {
        Store store = server.store;
        SettingsRoutes state = of(store);

        // ChangePasswordActivity: 0 changed, 1 the account's email differs (accounts without a
        // password), 2 too weak.
        server.user("POST", "/api/accounts/reset_password/", request -> {
            Store.User user = request.user;
            if (user.password == null && !request.param("email", "").equalsIgnoreCase(state.accountEmails.get(user.id))) {
                return TulipServer.Response.status(1, "the email is not the account's");
            }
            String password = request.param("password");
            if (password == null || password.length() < Store.seed("signup").get("minPasswordLength").getAsInt()) {
                return TulipServer.Response.status(2, "the password is too short");
            }
            user.password = password;
            return TulipServer.Response.status(0, "");
        });

        // ChangePhoneNumberActivity: the new number, proven by a phone sign-in; 1 if another
        // account has it.
        server.user("POST", "/api/accounts/update_phone_number/", request -> {
            String phone = Store.localPhone(IdTokens.phoneNumber(request.param("token")));
            if (phone == null) {
                return TulipServer.Response.status(-1, "invalid token");
            }
            Store.User holder = store.userByPhone(phone);
            if (holder != null && holder != request.user) {
                return TulipServer.Response.status(1, "the number belongs to another account");
            }
            request.user.phoneNumber = phone;
            JsonObject answer = new JsonObject();
            answer.addProperty("status", 0);
            answer.addProperty("phoneNumber", phone);
            return TulipServer.Response.json(answer);
        });

        // PhoneBlockActivity: the list, and its replacement by the numbers picked.
        server.user("GET", "/api/user_phone_filter/", request ->
                TulipServer.Response.json(state.filterList(request)));
        server.user("POST", "/api/user_phone_filter_list/", request -> {
            Set<String> numbers = new LinkedHashSet<>();
            for (String number : request.param("filterNumbers", "").split(",")) {
                if (!number.trim().isEmpty()) {
                    numbers.add(number.trim());
                }
            }
            state.phoneFilters.put(request.user.id, numbers);
            return TulipServer.Response.json(state.filterList(request));
        });

        // SMSSettingActivity: a PUT changes only the keys it sends.
        server.user("GET", "/api/user_notifications_setting/(\\d+)/?", request ->
                ownSetting(state, request));
        server.user("PUT", "/api/user_notifications_setting/(\\d+)/?", request -> {
            TulipServer.Response refused = ownSetting(state, request);
            if (refused.code != 200) {
                return refused;
            }
            JsonObject setting = state.notificationSettings.get(request.user.id);
            for (Map.Entry<String, String> entry : request.params.entrySet()) {
                if (setting.has(entry.getKey()) && !entry.getKey().equals("user")) {
                    setting.addProperty(entry.getKey(), Boolean.parseBoolean(entry.getValue()));
                }
            }
            return TulipServer.Response.json(setting);
        });

        // NotificationActivity and NoticeActivity: bare arrays.
        server.user("GET", "/api/user_notifications/", request -> {
            JsonArray list = new JsonArray();
            state.notifications.getOrDefault(request.user.id, new ArrayList<>()).forEach(list::add);
            return TulipServer.Response.json(list);
        });
        server.anon("GET", "/api/notices/", request ->
                TulipServer.Response.json(Store.seed("notices").getAsJsonArray("notices")));

        // PolicyListActivity, and the pages PolicyViewerActivity opens.
        server.anon("GET", "/api/accounts/policy_list/", request -> {
            JsonObject answer = new JsonObject();
            answer.addProperty("status", 0);
            JsonArray list = Store.seed("app_info").getAsJsonArray("policyList");
            for (JsonElement policy : list) {
                JsonObject item = policy.getAsJsonObject();
                item.addProperty("url", request.base + item.get("url").getAsString());
            }
            answer.add("policyList", list);
            return TulipServer.Response.json(answer);
        });
        server.anon("GET", "/policy/(\\w+)", request -> {
            JsonElement page = Store.seed("policies").get(request.match.group(1));
            if (page == null) {
                return TulipServer.Response.error(404);
            }
            return TulipServer.Response.text("text/html; charset=utf-8", page.getAsString());
        });
    }

    private JsonArray filterList(TulipServer.Request request) {
        JsonArray list = new JsonArray();
        int index = 1;
        for (String number : phoneFilters.getOrDefault(request.user.id, new LinkedHashSet<>())) {
            JsonObject item = new JsonObject();
            item.addProperty("filterNumber", number);
            item.addProperty("url", request.base + "/api/user_phone_filter/" + request.user.id + "_" + index++);
            item.addProperty("user", request.base + "/api/users/" + request.user.id);
            list.add(item);
        }
        return list;
    }

    /** The user's own setting (made from the seed defaults on first use); 403 for another's. */
    private static TulipServer.Response ownSetting(SettingsRoutes state, TulipServer.Request request) {
        if (request.pathInt(1) != request.user.id) {
            return TulipServer.Response.error(403);
        }
        JsonObject setting = state.notificationSettings.computeIfAbsent(request.user.id, id -> {
            JsonObject defaults = Store.seed("notification_setting");
            defaults.addProperty("user", id);
            return defaults;
        });
        return TulipServer.Response.json(setting);
    }
}
