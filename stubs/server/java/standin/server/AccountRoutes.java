/*
 * Stand-in backend (see TulipServer): log-in, sign-up and password routes. Accounts are what was
 * posted; a phone number is proven by the ID token the Firebase Auth stand-in issues for it, or
 * by a passed check on the identity page (NiceAuthRoutes).
 */
package standin.server;

import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class AccountRoutes {

    /** verify_phone_token's status for a number with no account, and for one that has one. */
    static final int NEW_PHONE = 0;
    static final int KNOWN_PHONE = 1;
    /** verify_phone_token: the number's account was deleted less than rejoinLimitDay days ago. */
    static final int REJOIN_LIMIT = 2;

    static void register(TulipServer server) {
        Store store = server.store;

        server.anon("POST", "/api/accounts/verify_phone_token/", request -> {
            String phone = Store.localPhone(IdTokens.phoneNumber(request.param("token")));
            if (phone == null) {
                return TulipServer.Response.status(-1, "invalid token");
            }
            Store.User user = store.userByPhone(phone);
            if (user == null && store.inRejoinLimit(phone)) {
                return TulipServer.Response.status(REJOIN_LIMIT, "this number left recently and can't join again yet");
            }
            String accountToken = UUID.randomUUID().toString();
            store.accountTokens.put(accountToken, phone);
            JsonObject answer = new JsonObject();
            answer.addProperty("status", user == null ? NEW_PHONE : KNOWN_PHONE);
            answer.addProperty("phoneNumber", phone);
            answer.addProperty("accountToken", accountToken);
            answer.addProperty("usePassword", user != null && user.password != null);
            return TulipServer.Response.json(answer);
        });

        server.anon("POST", "/api/accounts/login/", request -> {
            Store.User user = store.userByPhone(request.param("phoneNumber"));
            if (user == null || user.password == null || !user.password.equals(request.param("password"))) {
                return TulipServer.Response.status(1, "wrong phone number or password");
            }
            user.fcmToken = request.param("fcmToken", user.fcmToken);
            TulipServer.Response response = TulipServer.Response.json(user.toJson());
            server.login(response, user);
            return response;
        });

        // WelcomeActivity's debug log-in: numbered test account N ("userN@mail.example") is the
        // user with id N; one that has a password of its own must be given it.
        server.anon("POST", "/accounts/login/", request -> {
            Matcher test = Pattern.compile("user(\\d+)@mail\\.example").matcher(request.param("username", ""));
            Store.User user = test.matches() ? store.users.get(Integer.parseInt(test.group(1))) : null;
            if (user == null || (user.password != null && !user.password.equals(request.param("password")))) {
                return TulipServer.Response.error(400);
            }
            user.fcmToken = request.param("gcm_token", user.fcmToken);
            TulipServer.Response response = TulipServer.Response.json(user.toJson());
            server.login(response, user);
            return response;
        });

        // SignupActivity: the password for a number proven by verify_phone_token; makes the
        // account, which starts at the first sign-up step.
        TulipServer.Handler phoneSignup = request -> {
            String phone = provenPhone(store, request);
            if (phone == null) {
                return TulipServer.Response.status(1, "the phone check has expired, verify the number again");
            }
            TulipServer.Response refused = refuseAccount(store, phone, request.param("password"));
            if (refused != null) {
                return refused;
            }
            store.accountTokens.remove(request.param("accountToken"));
            Store.User user = newAccount(store, phone, request.param("password"));
            TulipServer.Response response = TulipServer.Response.json(user.toJson());
            server.login(response, user);
            return response;
        };

        // Without an accountToken, a logged-in user's post is the basic-info step (SignupRoutes).
        server.anon("POST", "/api/accounts/signup/", request -> {
            if (request.param("accountToken") == null && request.user != null) {
                return SignupRoutes.basicInfo(store, request);
            }
            return phoneSignup.handle(request);
        });

        // SignupAccountActivity: the password for a number proven on the identity page (req_no);
        // a number proven by verify_phone_token (accountToken) is taken as on signup.
        server.anon("POST", "/api/accounts/signup2/", request -> {
            if (request.param("req_no") == null && request.param("accountToken") != null) {
                return phoneSignup.handle(request);
            }
            Store.IdentityCheck check = store.identityChecks.get(request.param("req_no", ""));
            if (check == null || check.refusal != 0 || check.used) {
                return TulipServer.Response.status(1, "the identity check is not valid, check again");
            }
            TulipServer.Response refused = refuseAccount(store, check.phoneNumber, request.param("password"));
            if (refused != null) {
                return refused;
            }
            check.used = true;
            Store.User user = newAccount(store, check.phoneNumber, request.param("password"));
            user.identity = check;
            user.birthDay = check.birthDay;
            user.genderInteger = check.genderInteger;
            user.acceptedPolicy = request.param("accepted_policy");
            TulipServer.Response response = TulipServer.Response.json(user.toJson());
            server.login(response, user);
            return response;
        });

        // SignupActivity for find_password: a new password for the account of a proven number.
        server.anon("POST", "/api/accounts/reset_password_and_login/", request -> {
            String phone = provenPhone(store, request);
            Store.User user = store.userByPhone(phone);
            if (phone == null || user == null) {
                return TulipServer.Response.status(1, "the phone check has expired, verify the number again");
            }
            if (weakPassword(request.param("password"))) {
                return TulipServer.Response.status(2, "the password is too short");
            }
            store.accountTokens.remove(request.param("accountToken"));
            user.password = request.param("password");
            TulipServer.Response response = TulipServer.Response.json(user.toJson());
            server.login(response, user);
            return response;
        });

        // Legacy Facebook log-in (WelcomeActivity): login_type "join" makes an account for a new
        // Facebook user, "login" only finds one. The checked token is handed back as the long one.
        server.anon("POST", "/api/app_login/", request -> {
            String token = request.param("access_token");
            String facebookId = IdTokens.facebookUser(token);
            if (facebookId == null) {
                return errorText(1, "Facebook login failed");
            }
            Store.User user = null;
            for (Store.User each : store.users.values()) {
                if (facebookId.equals(each.facebookId)) {
                    user = each;
                }
            }
            if (user == null) {
                if (!"join".equals(request.param("login_type"))) {
                    return errorText(2, "no account for this Facebook user, join first");
                }
                user = store.newUser();
                user.facebookId = facebookId;
                user.verified = SignupRoutes.NEW_ACCOUNT;
            }
            user.fcmToken = request.param("token", user.fcmToken);
            JsonObject answer = user.toJson();
            answer.addProperty("access_token", token);
            TulipServer.Response response = TulipServer.Response.json(answer);
            server.login(response, user);
            return response;
        });

        // BlockedActivity, SuspendActivity: deletes the account; its number may join again after
        // rejoinLimitDay days.
        server.user("PUT", "/api/quit_tulip/(\\d+)/?", request -> {
            Store.User user = request.user;
            if (request.pathInt(1) != user.id) {
                return TulipServer.Response.error(403);
            }
            store.users.remove(user.id);
            store.sessions.values().removeIf(id -> id == user.id);
            if (user.phoneNumber != null) {
                store.quitPhones.put(user.phoneNumber, LocalDate.now());
            }
            TulipServer.Response response = TulipServer.Response.status(0);
            response.setCookies.add("sessionid=; Path=/; Max-Age=0");
            return response;
        });

        // BasicInfoActivity: a logged-in user's number, proven by a phone sign-in.
        server.user("POST", "/api/verify_phone_number/", request -> {
            String phone = Store.localPhone(IdTokens.phoneNumber(request.param("token")));
            if (phone == null) {
                return TulipServer.Response.status(1, "invalid token");
            }
            Store.User holder = store.userByPhone(phone);
            if (holder != null && holder != request.user) {
                return TulipServer.Response.status(2, "the number belongs to another account");
            }
            request.user.phoneNumber = phone;
            JsonObject answer = new JsonObject();
            answer.addProperty("status", 0);
            answer.addProperty("detail", "");
            answer.addProperty("new_current_number", phone);
            return TulipServer.Response.json(answer);
        });
    }

    /** The number an accountToken from verify_phone_token proves, if it is the posted one. */
    private static String provenPhone(Store store, TulipServer.Request request) {
        String phone = store.accountTokens.get(request.param("accountToken", ""));
        if (phone == null || !phone.equals(Store.localPhone(request.param("phoneNumber")))) {
            return null;
        }
        return phone;
    }

    /** Why no account can be made for the number with this password, or null. */
    private static TulipServer.Response refuseAccount(Store store, String phone, String password) {
        if (weakPassword(password)) {
            return TulipServer.Response.status(2, "the password is too short");
        }
        if (store.userByPhone(phone) != null) {
            return TulipServer.Response.status(3, "the number already has an account, log in");
        }
        if (store.inRejoinLimit(phone)) {
            return TulipServer.Response.status(4, "this number left recently and can't join again yet");
        }
        return null;
    }

    private static boolean weakPassword(String password) {
        return password == null || password.length() < Store.seed("signup").get("minPasswordLength").getAsInt();
    }

    /** A new account starts at the first sign-up step. */
    private static Store.User newAccount(Store store, String phone, String password) {
        Store.User user = store.newUser();
        user.phoneNumber = phone;
        user.password = password;
        user.verified = SignupRoutes.NEW_ACCOUNT;
        return user;
    }

    /** app_login's failures carry their text in error_text. */
    private static TulipServer.Response errorText(int status, String text) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", status);
        answer.addProperty("error_text", text);
        return TulipServer.Response.json(answer);
    }
}
