/*
 * Stand-in backend (see TulipServer): email authentication of a member's university or workplace,
 * the old one-university flow (/api/accounts/email_auth_*) and the newer lists per type
 * (/api/email_auth/univ_* and work_*). The code is "mailed" by writing the mail to the server log
 * (TulipServer.log), as no mail can be sent here. Organisations and their mail domains, the mail
 * providers that prove nothing, and the time limits come from the seed file email_auth.json.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EmailAuthRoutes {

    static final String[] TYPES = {"univ", "work"};
    /** An authentication's status as the lists show it. */
    static final int VERIFIED = 1;
    static final int IN_REVIEW = 2;

    /** A code mailed for an address, and when; confirmed once the right code came back. */
    static class Code {
        String email;
        String code;
        long sent;
        boolean confirmed;
        long confirmedAt;
    }

    /** One authenticated address of a user. */
    static class Auth {
        int id;
        String name;
        String email;
        int status;

        JsonObject toJson() {
            JsonObject json = new JsonObject();
            json.addProperty("id", id);
            json.addProperty("name", name);
            json.addProperty("email", email);
            json.addProperty("status", status);
            return json;
        }
    }

    /** "user id:flow" -> the latest code of that flow ("old", "univ", "work"). */
    final Map<String, Code> codes = new HashMap<>();
    /** "user id:type" -> the user's authentications of that type. */
    final Map<String, List<Auth>> auths = new HashMap<>();
    /** The old flow's single university authentication, by user id. */
    final Map<Integer, Auth> oldAuths = new HashMap<>();

    private static final Map<Store, EmailAuthRoutes> STATES = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    public static synchronized EmailAuthRoutes of(Store store) {
        return STATES.computeIfAbsent(store, s -> new EmailAuthRoutes());
    }

    /** Whether the user has a verified authentication of the type (0 university, 1 workplace). */
    public synchronized boolean isVerified(int userId, int type) {
        for (Auth auth : auths.getOrDefault(userId + ":" + TYPES[type], new ArrayList<>())) {
            if (auth.status == VERIFIED) {
                return true;
            }
        }
        Auth old = oldAuths.get(userId);
        return type == 0 && old != null && old.status == VERIFIED;
    }

    static void register(TulipServer server) {
        Store store = server.store;
        EmailAuthRoutes state = of(store);

        // ---- old flow: EmailAuthActivity, AuthSelectActivity, AuthRequestActivity, migration ----
        server.user("POST", "/api/accounts/email_auth_request/", request ->
                state.sendCode(request, "old", "univ"));
        server.user("POST", "/api/accounts/email_auth_confirm/", request -> {
            JsonObject answer = state.confirm(request, "old");
            if (answer.get("status").getAsInt() == 0) {
                answer.addProperty("isSelectList", matching(request.param("email"), "univ").size() > 0);
            }
            return TulipServer.Response.json(answer);
        });
        server.user("GET", "/api/accounts/email_auth_university_list/", request -> {
            Code code = state.confirmedCode(request.user, "old");
            JsonObject answer = new JsonObject();
            answer.addProperty("status", 0);
            answer.add("university_list", code == null ? new JsonArray() : matching(code.email, "univ"));
            answer.addProperty("canAddUniversity", true);
            return TulipServer.Response.json(answer);
        });
        server.user("POST", "/api/accounts/select_email_auth_university/", request -> {
            Code code = state.confirmedCode(request.user, "old");
            JsonObject university = code == null ? null : byId(matching(code.email, "univ"), request.intParam("university_id", -1));
            if (university == null) {
                return TulipServer.Response.status(1, "authenticate the email again");
            }
            state.oldAuths.put(request.user.id, state.newAuth(store, university.get("name").getAsString(), code.email, VERIFIED));
            state.codes.remove(request.user.id + ":old");
            return TulipServer.Response.status(0);
        });
        server.user("POST", "/api/accounts/add_email_auth_university/", request -> {
            Code code = state.confirmedCode(request.user, "old");
            if (code == null) {
                return TulipServer.Response.status(1, "authenticate the email again");
            }
            String name = request.param("university_name", "").trim();
            if (name.length() < 2) {
                return TulipServer.Response.status(2, "not a university name");
            }
            state.oldAuths.put(request.user.id, state.newAuth(store, name, code.email, IN_REVIEW));
            state.codes.remove(request.user.id + ":old");
            return TulipServer.Response.status(0);
        });
        server.user("GET", "/api/accounts/email_auth_status/", request -> {
            Auth old = state.oldAuths.get(request.user.id);
            JsonObject answer = new JsonObject();
            answer.addProperty("status", 0);
            answer.addProperty("email", old == null ? "" : old.email);
            answer.addProperty("university", old == null ? "" : old.name);
            answer.addProperty("authStatus", old == null ? 0 : old.status);
            return TulipServer.Response.json(answer);
        });
        server.user("POST", "/api/accounts/email_auth_cancel/", request -> {
            Auth old = state.oldAuths.get(request.user.id);
            if (old == null || !old.email.equalsIgnoreCase(request.param("email", ""))) {
                return TulipServer.Response.status(1, "no such authentication");
            }
            state.oldAuths.remove(request.user.id);
            return TulipServer.Response.status(0);
        });
        server.user("POST", "/api/email_auth/migrate_old_univ_auth/", request -> {
            Auth old = state.oldAuths.remove(request.user.id);
            if (old == null) {
                return TulipServer.Response.status(1, "nothing to migrate");
            }
            state.list(request.user, "univ").add(old);
            return TulipServer.Response.status(0);
        });

        // ---- lists per type: EmailAuthListActivity, Verify, NameSelect, NameAdd, Detail ----
        for (String type : TYPES) {
            String base = "/api/email_auth/" + type + "_";
            server.user("GET", base + "auth_list/", request -> {
                JsonObject answer = new JsonObject();
                answer.addProperty("status", 0);
                JsonArray list = new JsonArray();
                state.list(request.user, type).forEach(auth -> list.add(auth.toJson()));
                answer.add("auth_list", list);
                answer.addProperty("auth_max_num", seed().get("maxAuths").getAsInt());
                answer.addProperty("is_migration", type.equals("univ") && state.oldAuths.containsKey(request.user.id));
                return TulipServer.Response.json(answer);
            });
            server.user("POST", base + "auth_request/", request -> state.sendCode(request, type, type));
            server.user("POST", base + "auth_verify/", request -> {
                JsonObject answer = state.confirm(request, type);
                if (answer.get("status").getAsInt() == 0) {
                    answer.addProperty("is_select_list", matching(request.param("email"), type).size() > 0);
                }
                return TulipServer.Response.json(answer);
            });
            server.user("GET", base + "name_list/", request -> {
                Code code = state.confirmedCode(request.user, type);
                JsonObject answer = new JsonObject();
                answer.addProperty("status", code == null ? 1 : 0);
                answer.add("name_list", code == null ? new JsonArray() : matching(code.email, type));
                return TulipServer.Response.json(answer);
            });
            server.user("POST", base + "name_select/", request -> {
                Code code = state.confirmedCode(request.user, type);
                JsonObject name = code == null ? null : byId(matching(code.email, type), request.intParam("name_id", -1));
                if (name == null) {
                    return TulipServer.Response.status(1, "authenticate the email again");
                }
                return state.addAuth(store, request.user, type, name.get("name").getAsString(), code, VERIFIED);
            });
            server.user("POST", base + "name_add/", request -> {
                Code code = state.confirmedCode(request.user, type);
                if (code == null) {
                    return TulipServer.Response.status(1, "authenticate the email again");
                }
                // A name that is not on the list waits for an operator's review.
                return state.addAuth(store, request.user, type, request.param("name", "").trim(), code, IN_REVIEW);
            });
            server.user("POST", base + "auth_cancel/", request -> {
                int id = request.intParam("auth_id", -1);
                boolean removed = state.list(request.user, type).removeIf(auth -> auth.id == id);
                return TulipServer.Response.status(removed ? 0 : 1);
            });
        }

        // ChatProfileFragment: a partner's verified authentications.
        server.user("GET", "/api/email_auth/match_auth_list/", request -> {
            JsonArray list = new JsonArray();
            int partner = request.intParam("match", -1);
            for (int type = 0; type < TYPES.length; type++) {
                for (Auth auth : state.auths.getOrDefault(partner + ":" + TYPES[type], new ArrayList<>())) {
                    if (auth.status == VERIFIED) {
                        JsonObject item = new JsonObject();
                        item.addProperty("type", type);
                        item.addProperty("email", auth.email);
                        item.addProperty("name", auth.name);
                        list.add(item);
                    }
                }
            }
            return TulipServer.Response.ok("auth_list", list);
        });
    }

    /** Mails a new code: 1 for a malformed address, 2 for a provider that proves no membership. */
    private TulipServer.Response sendCode(TulipServer.Request request, String flow, String type) {
        String email = request.param("email", "").trim().toLowerCase();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return TulipServer.Response.status(1, "not an email address");
        }
        for (JsonElement blocked : seed().getAsJsonArray("publicDomains")) {
            if (domain(email).equals(blocked.getAsString())) {
                return TulipServer.Response.status(2, "a public mail address proves no " + type);
            }
        }
        Code code = new Code();
        code.email = email;
        code.code = String.format("%06d", random.nextInt(1000000));
        code.sent = System.currentTimeMillis();
        codes.put(request.user.id + ":" + flow, code);
        TulipServer.log("mail to " + email + ": your Tulip verification code is " + code.code);
        return TulipServer.Response.status(0);
    }

    /** 0 for the right code of the address's latest mail, 1 for a wrong one, 2 when it ran out. */
    private JsonObject confirm(TulipServer.Request request, String flow) {
        Code code = codes.get(request.user.id + ":" + flow);
        String email = request.param("email", "").trim().toLowerCase();
        JsonObject answer = new JsonObject();
        if (code == null || !code.email.equals(email)
                || System.currentTimeMillis() - code.sent > seed().get("codeMinutes").getAsLong() * 60000) {
            answer.addProperty("status", 2);
        } else if (!code.code.equals(request.param("code"))) {
            answer.addProperty("status", 1);
        } else {
            code.confirmed = true;
            code.confirmedAt = System.currentTimeMillis();
            answer.addProperty("status", 0);
        }
        return answer;
    }

    /** The confirmed code of the flow, while its time to pick a name lasts; else null. */
    private Code confirmedCode(Store.User user, String flow) {
        Code code = codes.get(user.id + ":" + flow);
        if (code == null || !code.confirmed
                || System.currentTimeMillis() - code.confirmedAt > seed().get("nameMinutes").getAsLong() * 60000) {
            return null;
        }
        return code;
    }

    /** 2 at the limit, 3 if the user has the organisation already; else adds it (0). */
    private TulipServer.Response addAuth(Store store, Store.User user, String type, String name, Code code, int status) {
        List<Auth> list = list(user, type);
        if (list.size() >= seed().get("maxAuths").getAsInt()) {
            return TulipServer.Response.status(2, "no more authentications of this kind");
        }
        for (Auth auth : list) {
            if (auth.name.equalsIgnoreCase(name)) {
                return TulipServer.Response.status(3, "this organisation is authenticated already");
            }
        }
        list.add(newAuth(store, name, code.email, status));
        codes.remove(user.id + ":" + type);
        return TulipServer.Response.status(0);
    }

    private Auth newAuth(Store store, String name, String email, int status) {
        Auth auth = new Auth();
        auth.id = store.nextId();
        auth.name = name;
        auth.email = email;
        auth.status = status;
        return auth;
    }

    private List<Auth> list(Store.User user, String type) {
        return auths.computeIfAbsent(user.id + ":" + type, key -> new ArrayList<>());
    }

    /** The seed's organisations of the type whose mail domain the address is at: [{id, name}]. */
    private static JsonArray matching(String email, String type) {
        JsonArray list = new JsonArray();
        String domain = domain(email == null ? "" : email.trim().toLowerCase());
        for (JsonElement element : seed().getAsJsonArray(type)) {
            JsonObject organisation = element.getAsJsonObject();
            String at = organisation.get("domain").getAsString();
            if (domain.equals(at) || domain.endsWith("." + at)) {
                JsonObject item = new JsonObject();
                item.addProperty("id", organisation.get("id").getAsInt());
                item.addProperty("name", organisation.get("name").getAsString());
                list.add(item);
            }
        }
        return list;
    }

    private static JsonObject byId(JsonArray list, int id) {
        for (JsonElement element : list) {
            if (element.getAsJsonObject().get("id").getAsInt() == id) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private static String domain(String email) {
        return email.substring(email.indexOf('@') + 1);
    }

    private static JsonObject seed() {
        return Store.seed("email_auth");
    }
}
