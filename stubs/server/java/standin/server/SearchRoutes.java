/*
 * Stand-in backend (see TulipServer): the search. A user's search filter (up to five answers of
 * the value questionnaire), the search settings (distance, partner age, ...), the search itself
 * over the members the server holds, the free search that comes back every freeSearchInterval
 * minutes (check_balance reports it through freeSearch()), and the search history with the pick of
 * one card of each pair. Prices are those check_in reports (seed check_in.json), the balance the
 * user's tulipAmount; intervals and default settings come from the seed file search.json.
 *
 * A member is found when (s)he is of the gender sought, in the age range (widened by a retry's
 * age_extra, no limit above the bar's top of 50 or past searchAgeExtraMax), within searchRange km
 * (plus distance_extra, no limit past searchDistanceExtraMax; a user without coordinates is placed at the centre of the region (s)he
 * lives in), not found by this user before, and shares at least one answer of the filter; those
 * sharing more come first, then those the preferences favour (same university, e-mail or photo
 * authenticated); blockSameWork leaves out those of the same job. This server keeps no login
 * times, religions or friend lists, so the login limit, sameReligion and avoidFriends change nothing.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SearchRoutes {

    /** One card of a search's result pair, as the searcher's history keeps it. */
    static class History {
        int id;
        int pairId;
        int searcherId;
        int matchId;
        Instant created;
        boolean selected;
        /** The match history a pick made (CardRoutes), 0 before. */
        int matchHistoryId;
    }

    /** A user's filter: filter entry id -> the id of the chosen answer option. */
    public final Map<Integer, Map<Integer, Integer>> filters = new HashMap<>();
    final Map<Integer, JsonObject> settings = new HashMap<>();
    /** When each user last used the free search. */
    public final Map<Integer, Instant> lastFreeSearch = new HashMap<>();
    final List<History> histories = new ArrayList<>();

    private static final Map<Store, SearchRoutes> STATES = new HashMap<>();
    private final Store store;
    private final JsonObject seed = Store.seed("search");
    /** option id -> the MultipleChoiceAnswer the app reads, numbered as ValueRoutes numbers them. */
    private final Map<Integer, JsonObject> options = new HashMap<>();
    private int nextPairId = 1;

    private SearchRoutes(Store store) {
        this.store = store;
        int optionId = 0;
        for (JsonElement group : Store.seed("value_questions").getAsJsonArray("groups")) {
            for (JsonElement element : group.getAsJsonObject().getAsJsonArray("questions")) {
                JsonObject seedQuestion = element.getAsJsonObject();
                JsonObject question = new JsonObject();
                question.addProperty("id", seedQuestion.get("id").getAsInt());
                question.addProperty("group", group.getAsJsonObject().get("name").getAsString());
                question.addProperty("theme", seedQuestion.get("theme").getAsString());
                question.addProperty("question", seedQuestion.get("question").getAsString());
                question.addProperty("answerType", 0);
                question.addProperty("requirement", seedQuestion.get("required").getAsBoolean());
                int number = 0;
                for (JsonElement text : seedQuestion.getAsJsonArray("options")) {
                    JsonObject option = new JsonObject();
                    option.add("question", question);
                    option.addProperty("id", ++optionId);
                    option.addProperty("optionNumber", ++number);
                    option.addProperty("optionText", text.getAsString());
                    options.put(optionId, option);
                }
            }
        }
    }

    public static synchronized SearchRoutes of(Store store) {
        return STATES.computeIfAbsent(store, SearchRoutes::new);
    }

    /** check_balance's free-search keys: free when never used or freeSearchInterval has passed. */
    public static void freeSearch(Store store, Store.User user, JsonObject balance) {
        SearchRoutes state = of(store);
        Instant last = state.lastFreeSearch.get(user.id);
        balance.addProperty("isFreeSearch", state.isFreeSearch(user));
        balance.addProperty("lastSearchTime", last == null ? "" : last.toString());
        balance.addProperty("freeSearchInterval", state.seed.get("freeSearchInterval").getAsInt());
    }

    boolean isFreeSearch(Store.User user) {
        Instant last = lastFreeSearch.get(user.id);
        return last == null || !Instant.now().isBefore(last.plus(seed.get("freeSearchInterval").getAsInt(), ChronoUnit.MINUTES));
    }

    static void register(TulipServer server) {
        SearchRoutes state = of(server.store);
        JsonObject prices = Store.seed("check_in");

        server.user("GET", "/api/user_filters_for_search_value/", request -> {
            JsonArray list = new JsonArray();
            for (Map.Entry<Integer, Integer> filter : state.filters(request.user).entrySet()) {
                list.add(state.filterValue(request.user, filter.getKey(), state.options.get(filter.getValue())));
            }
            return TulipServer.Response.json(list);
        });

        // FilterSelectActivity sends the whole filter as [i]user / [i]answer; it replaces the old one.
        server.user("POST", "/api/user_filters_for_search_list/", request -> {
            Map<Integer, Integer> chosen = new LinkedHashMap<>();
            JsonArray saved = new JsonArray();
            for (int i = 0; request.param("[" + i + "]answer") != null; i++) {
                int optionId = lastNumber(request.param("[" + i + "]answer"));
                if (!state.options.containsKey(optionId) || lastNumber(request.param("[" + i + "]user")) != request.user.id) {
                    return TulipServer.Response.error(400);
                }
                int id = server.store.nextId();
                chosen.put(id, optionId);
                JsonObject item = new JsonObject();
                item.addProperty("id", id);
                item.addProperty("user", ValueRoutes.userUrl(request.user));
                item.addProperty("answer", "/api/multiple_choice_answers/" + optionId);
                item.addProperty("url", "/api/user_filters_for_search/" + id);
                saved.add(item);
            }
            state.filters.put(request.user.id, chosen);
            return TulipServer.Response.json(saved);
        });

        // The result card compares the target's answers with the searcher's filter.
        server.user("GET", "/api/get_same_filter_answers_value/", request -> state.compare(request, true));
        server.user("GET", "/api/get_different_filter_answers_value/", request -> state.compare(request, false));

        server.user("GET", "/api/search_setting/(\\d+)/?", request -> request.pathInt(1) != request.user.id
                ? TulipServer.Response.error(403) : TulipServer.Response.json(state.settingJson(request.user)));

        // One key per call, as text: booleans "true"/"false", numbers in digits.
        server.user("PUT", "/api/search_setting/(\\d+)/?", request -> {
            if (request.pathInt(1) != request.user.id) {
                return TulipServer.Response.error(403);
            }
            JsonObject setting = state.setting(request.user);
            for (Map.Entry<String, String> param : request.params.entrySet()) {
                JsonElement old = setting.get(param.getKey());
                if (old == null) {
                    continue;
                }
                try {
                    if (old.getAsJsonPrimitive().isBoolean()) {
                        setting.addProperty(param.getKey(), Boolean.parseBoolean(param.getValue()));
                    } else {
                        setting.addProperty(param.getKey(), Integer.parseInt(param.getValue()));
                    }
                } catch (NumberFormatException e) {
                    return TulipServer.Response.error(400);
                }
            }
            return TulipServer.Response.json(state.settingJson(request.user));
        });

        // A search (or a retry: is_retry and the widening extras) counts only when it finds two
        // members: then it is charged (the free search first, else searchPrice tulips) and kept.
        server.user("POST", "/api/search/", request -> {
            Store.User user = request.user;
            boolean retry = Boolean.parseBoolean(request.param("is_retry", "false"));
            int ageExtra = retry ? request.intParam("age_extra", 0) : 0;
            int distanceExtra = retry ? request.intParam("distance_extra", 0) : 0;
            if (ageExtra > prices.get("searchAgeExtraMax").getAsInt()) {
                ageExtra = Integer.MAX_VALUE / 2;
            }
            if (distanceExtra > prices.get("searchDistanceExtraMax").getAsInt()) {
                distanceExtra = Integer.MAX_VALUE / 2;
            }
            List<Store.User> found = state.find(user, ageExtra, distanceExtra);
            JsonArray answer = new JsonArray();
            if (found.size() < 2) {
                for (Store.User match : found) {
                    answer.add(CardRoutes.profileValue(match));
                }
                return TulipServer.Response.json(answer);
            }
            if (state.isFreeSearch(user)) {
                state.lastFreeSearch.put(user.id, Instant.now().truncatedTo(ChronoUnit.SECONDS));
            } else if (user.tulipAmount >= prices.get("searchPrice").getAsInt()) {
                user.tulipAmount -= prices.get("searchPrice").getAsInt();
            } else {
                return TulipServer.Response.error(402);
            }
            state.keepPair(user, found.subList(0, 2));
            for (Store.User match : found.subList(0, 2)) {
                answer.add(CardRoutes.profileValue(match));
            }
            return TulipServer.Response.json(answer);
        });

        server.user("GET", "/api/search_history_value/", request -> {
            JsonArray list = new JsonArray();
            for (int i = state.histories.size() - 1; i >= 0; i--) {
                History history = state.histories.get(i);
                Store.User match = server.store.users.get(history.matchId);
                if (history.searcherId == request.user.id && match != null) {
                    JsonObject item = state.historyJson(history);
                    JsonObject historyUser = new JsonObject();
                    historyUser.addProperty("id", match.id);
                    historyUser.add("profile", CardRoutes.profileValue(match));
                    item.add("match", historyUser);
                    item.addProperty("showLimitTime", history.created
                            .plus(state.seed.get("historyShowDays").getAsInt(), ChronoUnit.DAYS).toString());
                    list.add(item);
                }
            }
            return TulipServer.Response.json(list);
        });

        // The searcher's history entries of one match, newest first.
        server.user("GET", "/api/search_history/", request -> {
            JsonArray list = new JsonArray();
            for (int i = state.histories.size() - 1; i >= 0; i--) {
                History history = state.histories.get(i);
                if (history.searcherId == request.user.id && lastNumber(request.param("searcher")) == request.user.id
                        && history.matchId == lastNumber(request.param("match"))) {
                    list.add(state.historyJson(history));
                }
            }
            return TulipServer.Response.json(list);
        });

        // Picking a card: the first of a pair is free, the other one costs selectPrice tulips.
        server.user("PUT", "/api/search_history/(\\d+)/?", request -> {
            History history = state.history(request.user, request.pathInt(1));
            if (history == null) {
                return TulipServer.Response.error(404);
            }
            if (Boolean.parseBoolean(request.param("selected", "false")) && !history.selected) {
                if (state.pairSelected(history)) {
                    int price = prices.get("selectPrice").getAsInt();
                    if (request.user.tulipAmount < price) {
                        return TulipServer.Response.error(402);
                    }
                    request.user.tulipAmount -= price;
                }
                history.selected = true;
                CardRoutes.State cards = CardRoutes.state(server.store);
                CardRoutes.Match match = cards.between(request.user.id, history.matchId);
                history.matchHistoryId = (match != null ? match : cards.newMatch(request.user.id, history.matchId)).id;
            }
            return TulipServer.Response.json(state.historyJson(history));
        });

        // 0 with whether a card of the pair was picked already; 2 the match is no member now.
        server.user("GET", "/api/action/is_pair_selected/", request -> {
            History history = state.history(request.user, lastNumber(request.param("history_id")));
            if (history == null) {
                return TulipServer.Response.status(1, "no such search history");
            }
            Store.User match = server.store.users.get(history.matchId);
            if (match == null || !state.isMember(match)) {
                return TulipServer.Response.status(2, "the member is suspended");
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("status", 0);
            answer.addProperty("selected", state.pairSelected(history));
            return TulipServer.Response.json(answer);
        });

        server.user("GET", "/api/user_tulip/(\\d+)/?", request -> {
            if (request.pathInt(1) != request.user.id) {
                return TulipServer.Response.error(403);
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("tulip", request.user.tulipAmount);
            return TulipServer.Response.json(answer);
        });
    }

    /** Keeps the pair a search found in the searcher's history, neither card picked yet. */
    public void keepPair(Store.User searcher, List<Store.User> pair) {
        int pairId = nextPairId++;
        for (Store.User match : pair) {
            History history = new History();
            history.id = store.nextId();
            history.pairId = pairId;
            history.searcherId = searcher.id;
            history.matchId = match.id;
            history.created = Instant.now().truncatedTo(ChronoUnit.SECONDS);
            histories.add(history);
        }
    }

    private Map<Integer, Integer> filters(Store.User user) {
        return filters.getOrDefault(user.id, new HashMap<>());
    }

    private JsonObject filterValue(Store.User user, int id, JsonObject option) {
        JsonObject item = new JsonObject();
        item.addProperty("id", id);
        item.addProperty("user", ValueRoutes.userUrl(user));
        item.add("answer", option);
        item.addProperty("url", "/api/user_filters_for_search/" + id);
        return item;
    }

    /** The target's answers to the filter's questions: the same options, or other ones. */
    private TulipServer.Response compare(TulipServer.Request request, boolean same) {
        Store.User target = store.users.get(lastNumber(request.param("target")));
        if (target == null) {
            return TulipServer.Response.error(404);
        }
        JsonArray list = new JsonArray();
        for (int optionId : filters(request.user).values()) {
            int question = options.get(optionId).getAsJsonObject("question").get("id").getAsInt();
            Store.Answer answer = target.answers.get(question);
            if (answer != null && (answer.optionId == optionId) == same) {
                list.add(filterValue(target, answer.id, options.get(answer.optionId)));
            }
        }
        return TulipServer.Response.json(list);
    }

    /** The user's search settings (searchRange, seekingAgeMin, ...), the defaults until changed. */
    public JsonObject setting(Store.User user) {
        return settings.computeIfAbsent(user.id, id -> seed.getAsJsonObject("setting").deepCopy());
    }

    private JsonObject settingJson(Store.User user) {
        JsonObject json = setting(user).deepCopy();
        EmailAuthRoutes auth = EmailAuthRoutes.of(store);
        json.addProperty("isUpdated", user.latitude != null);
        json.addProperty("regionText", user.regionText);
        json.addProperty("isUniversityAuth", auth.isVerified(user.id, 0));
        json.addProperty("isWorkAuth", auth.isVerified(user.id, 1));
        json.addProperty("isEmailAuth", auth.isVerified(user.id, 0) || auth.isVerified(user.id, 1));
        json.addProperty("isPhotoAuth", user.photo != null && user.photo.selfie);
        return json;
    }

    private boolean isMember(Store.User user) {
        return SignupRoutes.MEMBERS.contains(user.verified);
    }

    /** The members this user's search finds, best first (see the top of this file). */
    List<Store.User> find(Store.User user, int ageExtra, int distanceExtra) {
        JsonObject setting = setting(user);
        int seeking = user.seekingGenderInteger >= 0 ? user.seekingGenderInteger
                : user.genderInteger >= 0 ? 1 - user.genderInteger : -1;
        int ageMin = setting.get("seekingAgeMin").getAsInt() - ageExtra;
        int ageMax = setting.get("seekingAgeMax").getAsInt() >= 50 ? Integer.MAX_VALUE
                : setting.get("seekingAgeMax").getAsInt() + ageExtra;
        double range = setting.get("searchRange").getAsInt() + (double) distanceExtra;
        double[] here = location(user);
        Map<Integer, Integer> shared = new HashMap<>();
        for (Store.User other : store.users.values()) {
            if (other == user || !isMember(other) || (seeking >= 0 && other.genderInteger != seeking)
                    || other.age() < ageMin || other.age() > ageMax || foundBefore(user, other)) {
                continue;
            }
            if (setting.get("blockSameWork").getAsBoolean() && user.job != null && user.job.equals(other.job)) {
                continue;
            }
            double[] there = location(other);
            if (here != null && (there == null || kilometres(here, there) > range)) {
                continue;
            }
            int count = 0;
            for (int optionId : filters(user).values()) {
                Store.Answer answer = other.answers.get(options.get(optionId).getAsJsonObject("question").get("id").getAsInt());
                if (answer != null && answer.optionId == optionId) {
                    count++;
                }
            }
            if (count > 0) {
                // Shared answers first; among as many, the preferences ("... first") decide.
                shared.put(other.id, count * 10 + preferred(setting, user, other));
            }
        }
        List<Store.User> found = new ArrayList<>();
        for (int id : shared.keySet()) {
            found.add(store.users.get(id));
        }
        found.sort(Comparator.comparing((Store.User other) -> -shared.get(other.id)).thenComparing(other -> other.id));
        return found;
    }

    private int preferred(JsonObject setting, Store.User user, Store.User other) {
        EmailAuthRoutes auth = EmailAuthRoutes.of(store);
        int score = 0;
        if (setting.get("sameUniversity").getAsInt() == 1 && user.university != null && user.university.equals(other.university)) {
            score++;
        }
        if (setting.get("preferEmailAuth").getAsBoolean() && (auth.isVerified(other.id, 0) || auth.isVerified(other.id, 1))) {
            score++;
        }
        if (setting.get("preferPhotoAuth").getAsBoolean() && other.photo != null && other.photo.selfie) {
            score++;
        }
        return score;
    }

    private boolean foundBefore(Store.User user, Store.User other) {
        for (History history : histories) {
            if (history.searcherId == user.id && history.matchId == other.id) {
                return true;
            }
        }
        return false;
    }

    /** The user's coordinates, else the centre of the seed region (s)he lives in, else null. */
    private static double[] location(Store.User user) {
        try {
            return new double[]{Double.parseDouble(user.latitude), Double.parseDouble(user.longitude)};
        } catch (NumberFormatException | NullPointerException e) {
            for (JsonElement element : Store.seed("regions").getAsJsonArray("regions")) {
                JsonObject region = element.getAsJsonObject();
                if (region.get("name").getAsString().equals(user.regionText)) {
                    return new double[]{region.get("lat").getAsDouble(), region.get("lng").getAsDouble()};
                }
            }
            return null;
        }
    }

    /** Great-circle distance. */
    private static double kilometres(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(h));
    }

    private History history(Store.User searcher, int id) {
        for (History history : histories) {
            if (history.id == id && history.searcherId == searcher.id) {
                return history;
            }
        }
        return null;
    }

    private boolean pairSelected(History history) {
        for (History other : histories) {
            if (other.pairId == history.pairId && other.selected) {
                return true;
            }
        }
        return false;
    }

    /** The SearchHistory the app reads (the match as a URL). */
    private JsonObject historyJson(History history) {
        JsonObject json = new JsonObject();
        json.addProperty("pairID", history.pairId);
        json.addProperty("created", history.created.toString());
        json.addProperty("searcher", "/api/users/" + history.searcherId);
        json.addProperty("match", "/api/users/" + history.matchId);
        json.addProperty("selected", history.selected);
        json.addProperty("matchHistory", history.matchHistoryId == 0 ? "" : "/api/match_history/" + history.matchHistoryId);
        json.addProperty("deleted", false);
        json.addProperty("url", "/api/search_history/" + history.id);
        return json;
    }

    /** The numeric last segment of a URL or a plain number ("/api/users/7" -> 7), else -1. */
    private static int lastNumber(String url) {
        if (url == null) {
            return -1;
        }
        String path = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        try {
            return Integer.parseInt(path.substring(path.lastIndexOf('/') + 1));
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
