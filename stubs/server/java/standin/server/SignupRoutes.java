/*
 * Stand-in backend (see TulipServer): the sign-up steps after the account is made, and the user's
 * `verified` state that routes the app between them (TulipUtils.createIntentForState):
 *   3 SignupBasicActivity -> update_basic_info -> 4 (Intro/ValueActivity)
 *   -> the app sets 20 (EssayActivity) -> the app sets 7 (PhotoActivity)
 *   -> temp photo (PhotoRoutes) -> 21 (BasicLocationActivity) -> location, complete_join
 *   -> 101 (MainActivity, profile in review) -> an operator's review (Store.confirm) -> 1.
 * Also the checks and seed data those screens ask for (nickname, promotion codes, essay questions).
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

class SignupRoutes {

    static final int BLOCKED = 0;
    static final int NEW_ACCOUNT = 3;
    static final int VALUES = 4;
    static final int SELFIE = 5;
    static final int ESSAY = 20;
    static final int PHOTO = 7;
    static final int LOCATION = 21;
    static final int BENCH = 101;
    static final int PAUSED = 11;
    static final int RESUME_REQUESTED = 17;

    /** The states the sign-up screens set themselves (ValueActivity, EssayActivity, PhotoActivity). */
    static final List<Integer> SET_BY_APP = Arrays.asList(VALUES, ESSAY, PHOTO);
    /** The sign-up steps past the basic info, from which those may be set. */
    static final List<Integer> STEPS = Arrays.asList(VALUES, 6, ESSAY, PHOTO, LOCATION);
    static final List<Integer> MEMBERS = Arrays.asList(1, 10, 13);

    static void register(TulipServer server) {
        Store store = server.store;

        // SignupBasicActivity
        server.user("POST", "/api/accounts/update_basic_info/", request -> basicInfo(store, request));

        // putUser (the sign-up screens' own steps, SuspendActivity's pause) and
        // updateUserNameAndBirthday (BasicInfoActivity). The app may only make the moves it is
        // meant to; any other `verified` is left as it is, and the answer shows the stored state.
        server.user("PUT", "/api/users/(\\d+)/?", request -> {
            Store.User user = request.user;
            if (request.pathInt(1) != user.id) {
                return TulipServer.Response.error(403);
            }
            if (request.param("name") != null) {
                user.name = request.param("name");
            }
            if (request.param("birthDay") != null) {
                user.birthDay = request.param("birthDay");
            }
            if (request.param("name") != null && request.param("birthDay") != null && user.verified == NEW_ACCOUNT) {
                user.verified = VALUES;
            }
            int verified = request.intParam("verified", user.verified);
            if (appMayMove(user.verified, verified)) {
                user.verified = verified;
            }
            return TulipServer.Response.json(user.toJson());
        });

        server.anon("GET", "/api/action/is_duplicate/", request -> {
            Store.User holder = store.userByName(request.param("name"));
            JsonObject answer = new JsonObject();
            answer.addProperty("is_duplicate", holder != null && holder != request.user);
            return TulipServer.Response.json(answer);
        });

        // Nicknames must be writable in EUC-KR; the characters that are not are listed.
        server.anon("GET", "/api/action/check_euc_kr/", request -> {
            CharsetEncoder encoder = Charset.forName("EUC-KR").newEncoder();
            Set<String> invalid = new LinkedHashSet<>();
            String name = request.param("name", "");
            for (int i = 0; i < name.length(); i = name.offsetByCodePoints(i, 1)) {
                String character = new String(Character.toChars(name.codePointAt(i)));
                if (!encoder.canEncode(character)) {
                    invalid.add(character);
                }
            }
            JsonArray chars = new JsonArray();
            invalid.forEach(chars::add);
            JsonObject answer = new JsonObject();
            answer.addProperty("is_valid", invalid.isEmpty());
            answer.add("invalid_char", chars);
            return TulipServer.Response.json(answer);
        });

        // BasicInfoActivity looks a code up by its text (a list, maybe empty), then applies it by id.
        server.user("GET", "/api/promotion_code/", request -> {
            JsonArray codes = new JsonArray();
            String wanted = request.param("code", request.user.promotionCode);
            for (JsonElement code : Store.seed("promotion_codes").getAsJsonArray("codes")) {
                if (code.getAsJsonObject().get("code").getAsString().equals(wanted)) {
                    codes.add(promotionCode(code.getAsJsonObject()));
                }
            }
            return TulipServer.Response.json(codes);
        });

        server.user("PUT", "/api/promotion_code/(\\d+)/?", request -> {
            JsonObject code = findPromotionCode(request.param("code"));
            if (code == null || code.get("id").getAsInt() != request.pathInt(1)) {
                return TulipServer.Response.error(404);
            }
            applyPromotionCode(request.user, code);
            return TulipServer.Response.json(promotionCode(code));
        });

        // BasicLocationActivity (and SearchSettingActivity): a region text left empty is the
        // nearest seed region's name.
        TulipServer.Handler location = request -> {
            Store.User user = request.user;
            user.latitude = request.param("lat");
            user.longitude = request.param("lng");
            user.regionText = request.param("region_text", "");
            if (user.regionText.isEmpty()) {
                user.regionText = nearestRegion(user.latitude, user.longitude);
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("status", 0);
            answer.addProperty("region_text", user.regionText);
            return TulipServer.Response.json(answer);
        };
        server.user("POST", "/api/update_location/", location);
        server.user("POST", "/api/accounts/update_location/", location);

        // BasicLocationActivity / BasicNotificationActivity: the last step; the essay and photo go
        // to review and the user waits on the bench (MainActivity) until an operator confirms.
        TulipServer.Handler completeJoin = request -> {
            Store.User user = request.user;
            if (user.verified == LOCATION) {
                if (user.tempEssay != null) {
                    user.counts.put("essayStatus", Store.ITEM_IN_REVIEW);
                }
                if (user.tempPhoto != null || user.photo != null) {
                    user.counts.put("photoStatus", Store.ITEM_IN_REVIEW);
                }
                user.verified = BENCH;
            }
            return TulipServer.Response.json(user.toJson());
        };
        server.user("POST", "/api/complete_join/", completeJoin);
        server.user("POST", "/api/accounts/complete_join/", completeJoin);

        // The essay questions and the photo checks' settings, with the user's review statuses.
        server.user("GET", "/api/accounts/check_profile_status/", request -> {
            Store.User user = request.user;
            JsonObject answer = Store.seed("profile_status");
            answer.addProperty("status", 0);
            answer.addProperty("verified", user.verified);
            for (String item : new String[]{"essayStatus", "photoStatus", "infoStatus"}) {
                answer.addProperty(item, user.counts.getOrDefault(item, 0));
            }
            return TulipServer.Response.json(answer);
        });

        // EssayActivity: the essay written in sign-up, saved whole (POST) or by the user's id (PUT).
        server.user("GET", "/api/temp_essay/", request -> {
            JsonArray essays = new JsonArray();
            if (request.user.tempEssay != null) {
                essays.add(essay(request.user, request.user.tempEssay));
            }
            return TulipServer.Response.json(essays);
        });

        server.user("POST", "/api/temp_essay/", request -> saveEssay(request.user, request));

        server.user("PUT", "/api/temp_essay/(\\d+)/?", request -> {
            if (request.pathInt(1) != request.user.id) {
                return TulipServer.Response.error(403);
            }
            return saveEssay(request.user, request);
        });

        // EssayActivity, InfoModifyActivity: the user's own profile as others see it.
        server.user("GET", "/api/user_basic_profiles_value/", request -> {
            Store.User user = request.user;
            JsonObject profile = new JsonObject();
            profile.addProperty("user", user.id);
            profile.addProperty("name", user.name);
            profile.addProperty("age", user.age());
            profile.addProperty("genderInteger", user.genderInteger);
            profile.addProperty("verified", user.verified);
            profile.addProperty("regionText", user.regionText);
            profile.addProperty("comment", ProfileRoutes.of(store).profile(user.id).comment);
            if (user.essay != null) {
                for (int i = 0; i < user.essay.length; i++) {
                    profile.addProperty("question" + (i + 1), user.essay[i]);
                }
            }
            return TulipServer.Response.json(profile);
        });
    }

    /**
     * SignupBasicActivity's step: name, nickname, gender, birthday and maybe a promotion code.
     * Status 3 (the age is out of the seed range) blocks the account; 1 is a taken nickname, 2 an
     * unknown code. Done, the user moves on to the value questions.
     */
    static TulipServer.Response basicInfo(Store store, TulipServer.Request request) {
        Store.User user = request.user;
        JsonObject rules = Store.seed("signup");
        int age = Store.age(request.param("birthDay"));
        if (age < rules.get("minAge").getAsInt() || age > rules.get("maxAge").getAsInt()) {
            if (user.verified == NEW_ACCOUNT) {
                user.birthDay = request.param("birthDay");
                user.verified = BLOCKED;
            }
            return TulipServer.Response.status(3, "the age is out of the range that may join");
        }
        String name = request.param("name", "");
        Store.User holder = store.userByName(name);
        if (name.isEmpty() || (holder != null && holder != user)) {
            return TulipServer.Response.status(1, "the nickname is taken");
        }
        JsonObject code = null;
        if (request.param("promotionCode") != null) {
            code = findPromotionCode(request.param("promotionCode"));
            if (code == null) {
                return TulipServer.Response.status(2, "unknown promotion code");
            }
        }
        user.firstName = request.param("firstName");
        user.lastName = request.param("lastName");
        user.name = name;
        user.genderInteger = request.intParam("genderInteger", user.genderInteger);
        user.seekingGenderInteger = request.intParam("seekingGenderInteger", user.seekingGenderInteger);
        user.birthDay = request.param("birthDay");
        if (code != null) {
            applyPromotionCode(user, code);
        }
        if (user.verified == NEW_ACCOUNT) {
            user.verified = VALUES;
        }
        return TulipServer.Response.json(user.toJson());
    }

    /** Moves the app may make itself: its sign-up steps, pausing a member, asking to resume. */
    static boolean appMayMove(int from, int to) {
        if (from == to) {
            return true;
        }
        if (SET_BY_APP.contains(to)) {
            return STEPS.contains(from);
        }
        if (to == PAUSED) {
            return MEMBERS.contains(from);
        }
        if (to == RESUME_REQUESTED) {
            return from == PAUSED;
        }
        return false;
    }

    private static TulipServer.Response saveEssay(Store.User user, TulipServer.Request request) {
        user.tempEssay = new String[]{
                request.param("question1", ""), request.param("question2", ""), request.param("question3", "")};
        return TulipServer.Response.json(essay(user, user.tempEssay));
    }

    private static JsonObject essay(Store.User user, String[] questions) {
        JsonObject essay = new JsonObject();
        essay.addProperty("user", user.id);
        for (int i = 0; i < questions.length; i++) {
            essay.addProperty("question" + (i + 1), questions[i]);
        }
        essay.addProperty("essayStatus", user.counts.getOrDefault("essayStatus", 0));
        return essay;
    }

    /** A seed promotion code with this text, or null. */
    private static JsonObject findPromotionCode(String text) {
        for (JsonElement code : Store.seed("promotion_codes").getAsJsonArray("codes")) {
            if (code.getAsJsonObject().get("code").getAsString().equals(text)) {
                return code.getAsJsonObject();
            }
        }
        return null;
    }

    /** One code per user: the first one applied is recorded; it gives no tulips. */
    private static void applyPromotionCode(Store.User user, JsonObject code) {
        if (user.promotionCode == null) {
            user.promotionCode = code.get("code").getAsString();
        }
    }

    private static JsonObject promotionCode(JsonObject seed) {
        JsonObject code = new JsonObject();
        code.addProperty("id", seed.get("id").getAsInt());
        code.addProperty("url", "/api/promotion_code/" + seed.get("id").getAsInt());
        code.addProperty("code", seed.get("code").getAsString());
        return code;
    }

    private static String nearestRegion(String latitude, String longitude) {
        double lat;
        double lng;
        try {
            lat = Double.parseDouble(latitude);
            lng = Double.parseDouble(longitude);
        } catch (NumberFormatException | NullPointerException e) {
            return "";
        }
        String nearest = "";
        double best = Double.MAX_VALUE;
        for (JsonElement element : Store.seed("regions").getAsJsonArray("regions")) {
            JsonObject region = element.getAsJsonObject();
            double dLat = region.get("lat").getAsDouble() - lat;
            double dLng = region.get("lng").getAsDouble() - lng;
            if (dLat * dLat + dLng * dLng < best) {
                best = dLat * dLat + dLng * dLng;
                nearest = region.get("name").getAsString();
            }
        }
        return nearest;
    }
}
