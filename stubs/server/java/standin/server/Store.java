/*
 * Stand-in backend state (see TulipServer): users, sessions and the seed data loaded at start
 * from the plain files under resources/standin/seed. Nothing here is an answer to a request:
 * what the routes return is built from this state.
 */
package standin.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.Year;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Store {

    /** A user as the server keeps it; toJson() is the TulipUser the app reads. */
    public static class User {
        public int id;
        public String phoneNumber;
        public String password;
        public String name;
        public String firstName;
        public String lastName;
        public String birthDay;
        public int genderInteger = -1;
        public int seekingGenderInteger = -1;
        public int verified;
        public String fcmToken;
        public int tulipAmount;
        /** Counters and review statuses that check-in reports (newChatCount, photoStatus, ...). */
        public final Map<String, Integer> counts = new HashMap<>();
        /** The identity check an account was made from (sign-up through the identity page). */
        public IdentityCheck identity;
        /** The Facebook user id of an account made through the legacy Facebook login. */
        public String facebookId;
        public String promotionCode;
        /** Orders of the sign-up policies accepted, as the app sends them ("123"). */
        public String acceptedPolicy;
        public String latitude;
        public String longitude;
        public String regionText;
        public String job;
        public String university;
        /** The essay written in sign-up (question1..3), null before its first save. */
        public String[] tempEssay;
        /** The essay shown on the profile, once a review passed it. */
        public String[] essay;
        public Photo tempPhoto;
        public Photo photo;
        /** The value questionnaire: question id -> this user's answer to it. */
        public final Map<Integer, Answer> answers = new LinkedHashMap<>();

        public JsonObject toJson() {
            JsonObject json = new JsonObject();
            json.addProperty("status", 0);
            json.addProperty("id", id);
            json.addProperty("name", name);
            json.addProperty("phoneNumber", phoneNumber);
            json.addProperty("birthDay", birthDay);
            json.addProperty("age", age());
            json.addProperty("genderInteger", genderInteger);
            json.addProperty("usePassword", password != null);
            json.addProperty("verified", verified);
            return json;
        }

        int age() {
            return Store.age(birthDay);
        }
    }

    /** An uploaded photo: the paths under /static of its large and small files. */
    public static class Photo {
        public String large;
        public String small;
        public boolean selfie;
    }

    /** One answer of the value questionnaire: its own id and the chosen option's id. */
    public static class Answer {
        public int id;
        public int optionId;
    }

    /** An identity check on the stand-in identity page, named by its req_no. */
    public static class IdentityCheck {
        public String reqNo;
        public String name;
        public String birthDay;
        public int genderInteger = -1;
        public String phoneNumber;
        /** -1 until the result came back; then 0 (passed) or the refusal condition. */
        public int refusal = -1;
        /** Set once an account was made from it. */
        public boolean used;
    }

    /** States an operator's review moves on: awaiting confirmation (8) and the bench (101, 108). */
    static final List<Integer> AWAITING_REVIEW = Arrays.asList(8, 101, 108);
    /** A regular member. */
    static final int MEMBER = 1;
    /** essayStatus / photoStatus / infoStatus: 0 not sent, 1 rejected, 2 in review, 3 passed. */
    static final int ITEM_IN_REVIEW = 2;
    static final int ITEM_PASSED = 3;

    public final Map<Integer, User> users = new LinkedHashMap<>();
    public final Map<String, Integer> sessions = new HashMap<>();
    /** accountToken handed out by verify_phone_token -> the phone number it proves. */
    public final Map<String, String> accountTokens = new HashMap<>();
    public final Map<String, IdentityCheck> identityChecks = new HashMap<>();
    /** Phone number of a deleted account -> the day it was deleted (for the rejoin limit). */
    public final Map<String, LocalDate> quitPhones = new HashMap<>();
    /** Uploaded files by their path under /static. */
    public final Map<String, byte[]> files = new HashMap<>();
    private int nextUserId = 1;
    private int nextId = 1;

    public Store() {
        SeedUsers.load(this);
    }

    public User newUser() {
        User user = new User();
        user.id = nextUserId++;
        users.put(user.id, user);
        return user;
    }

    /** A fresh id for records other than users (answers, checks). */
    public int nextId() {
        return nextId++;
    }

    public User userByPhone(String phoneNumber) {
        String local = localPhone(phoneNumber);
        for (User user : users.values()) {
            if (local != null && local.equals(user.phoneNumber)) {
                return user;
            }
        }
        return null;
    }

    public User userByName(String name) {
        for (User user : users.values()) {
            if (name != null && name.equals(user.name)) {
                return user;
            }
        }
        return null;
    }

    /**
     * Phone numbers are kept in the local form the app's log-in takes ("01012345678"); Firebase
     * gives them with the country code ("+8201012345678" or "+821012345678").
     */
    public static String localPhone(String phoneNumber) {
        if (phoneNumber == null) {
            return null;
        }
        String digits = phoneNumber.replaceAll("[^0-9]", "");
        if (phoneNumber.trim().startsWith("+82")) {
            digits = digits.substring(2);
            if (!digits.startsWith("0")) {
                digits = "0" + digits;
            }
        }
        return digits.isEmpty() ? null : digits;
    }

    /** The age counted the Korean way (this year - birth year + 1) from "yyyy-MM-dd", else 0. */
    static int age(String birthDay) {
        if (birthDay == null || birthDay.length() < 4 || !birthDay.substring(0, 4).matches("\\d{4}")) {
            return 0;
        }
        return Year.now().getValue() - Integer.parseInt(birthDay.substring(0, 4)) + 1;
    }

    /** Whether an account with this number was deleted less than rejoinLimitDay days ago. */
    public boolean inRejoinLimit(String phoneNumber) {
        LocalDate quit = quitPhones.get(localPhone(phoneNumber));
        if (quit == null) {
            return false;
        }
        int days = seed("app_info").get("rejoinLimitDay").getAsInt();
        return LocalDate.now().isBefore(quit.plusDays(days));
    }

    /**
     * An operator's review passing a user who waits for it (AWAITING_REVIEW): the essay and photo
     * sent in sign-up become the profile's and the user a member. There is no route for this, as
     * the app can't confirm itself: tests and a run started by hand call it. False if the user
     * waits for no review.
     */
    public synchronized boolean confirm(int userId) {
        User user = users.get(userId);
        if (user == null || !AWAITING_REVIEW.contains(user.verified)) {
            return false;
        }
        if (user.tempEssay != null) {
            user.essay = user.tempEssay;
            user.tempEssay = null;
        }
        if (user.tempPhoto != null) {
            if (user.photo != null) {
                files.remove(user.photo.large);
                files.remove(user.photo.small);
            }
            user.photo = user.tempPhoto;
            user.tempPhoto = null;
        }
        for (String item : new String[]{"essayStatus", "photoStatus", "infoStatus"}) {
            if (user.counts.getOrDefault(item, 0) == ITEM_IN_REVIEW) {
                user.counts.put(item, ITEM_PASSED);
            }
        }
        user.verified = MEMBER;
        return true;
    }

    /** A seed file, resources/standin/seed/NAME.json. */
    public static JsonObject seed(String name) {
        try (InputStream in = Store.class.getResourceAsStream("/standin/seed/" + name + ".json")) {
            return JsonParser.parseString(new String(TulipServer.readAll(in), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("seed " + name, e);
        }
    }
}
