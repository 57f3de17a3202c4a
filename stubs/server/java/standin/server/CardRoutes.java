/*
 * Stand-in backend (see TulipServer): the main screen's match cards and balance. At check-in each
 * member gets a few cards a day (seed cards.json), drawn from the other members the server holds
 * (opposite gender, no match history with this user yet): a drawn member's card arrives closed,
 * and the user opens it with tulips. Star likes, requests (heart, pink heart, super chat), accepts
 * and opened cards change the match history and the balance that check_balance reports; a
 * request, its accept and a like card are noted in the other side's notifications. Also
 * here: the essay comments on a card, the feeling-lucky invitation, and the parts of check-in
 * computed from this state (the new-card count, the released app versions, the current event).
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;

public class CardRoutes {

    /** One side of a match history. Times stay null until the step happened. */
    public static class Side {
        public int user;
        /** The star rating (10..50) this side gave the other, 0 before. */
        public int like;
        public Instant likeTime;
        /** This side sent a request (or accepted the other's). */
        public boolean chat;
        public Instant chatTime;
        /** Something new for this side to see: a like card, or the other side's request or accept. */
        public boolean likeNew;
        public boolean chatNew;
        public boolean delete;
        public boolean cancel;
        public Instant cancelTime;
        /** The comment (0..6) this side chose on the other's essays 1..3. */
        public final int[] essayComments = new int[3];
    }

    /** A match history between a requestor and a respondent. */
    public static class Match {
        public int id;
        public Instant created;
        /** Drawn by the server as one of the respondent's cards of the day. */
        public boolean introduced;
        /** Made by an accepted feeling-lucky invitation. */
        public boolean lucky;
        public final Side requestor = new Side();
        public final Side respondent = new Side();
        /** The respondent opened the like card. */
        public boolean likeOpen;
        public Instant likeOpenTime;
        public boolean pinkHeart;
        public boolean superChat;
        public String superChatMessage;

        public Side side(int userId) {
            return requestor.user == userId ? requestor : respondent.user == userId ? respondent : null;
        }

        public Side other(int userId) {
            return requestor.user == userId ? respondent : requestor;
        }

        /** Both sides asked for the chat: the pair is matched and the chat takes over. */
        public boolean accepted() {
            return requestor.chat && respondent.chat;
        }

        /** A closed or opened like card of the respondent: a draw or a star like, no request yet. */
        boolean likeCard() {
            return (introduced || requestor.like > 0) && !requestor.chat && !respondent.chat;
        }
    }

    /** A feeling-lucky invitation from its host to a guest drawn like a card. */
    public static class Lucky {
        public int host;
        public int guest;
        public Instant created;
        /** The match the accept made, null while the invitation waits; its room counts as open until a side's delete is set. */
        public Match match;
    }

    /** This area's server state, one per Store. */
    public static class State {
        public final List<Match> matches = new ArrayList<>();
        public final List<Lucky> luckies = new ArrayList<>();
        /** User id -> the last free heart (white or pink) sent. */
        public final Map<Integer, Instant> lastFreeHeart = new HashMap<>();
        /** The app release the server announces (as its operator set it; from the seed check-in). */
        public String latestVersionAndroid;
        public String minVersionAndroid;
        /** The current event (seed events.json), null for none. */
        public JsonObject event;
        /** Told of every accepted match (a request accepted, a lucky invitation accepted). */
        public final List<Consumer<Match>> onAccepted = new ArrayList<>();
        final JsonObject config = Store.seed("cards");
        final Map<Integer, LocalDate> lastDraw = new HashMap<>();
        private int nextMatchId = 1;

        /** A new match history, as a search's selection or a draw makes one. */
        public Match newMatch(int requestor, int respondent) {
            Match match = new Match();
            match.id = nextMatchId++;
            match.created = now();
            match.requestor.user = requestor;
            match.respondent.user = respondent;
            matches.add(match);
            return match;
        }

        public Match match(int id) {
            for (Match match : matches) {
                if (match.id == id) {
                    return match;
                }
            }
            return null;
        }

        /** The match history of these two users, either way round; null if they have none. */
        public Match between(int user, int other) {
            for (Match match : matches) {
                if (match.side(user) != null && match.other(user).user == other) {
                    return match;
                }
            }
            return null;
        }

        boolean freeNow(Instant last, String interval) {
            return last == null || !last.plus(config.get(interval).getAsInt(), ChronoUnit.MINUTES).isAfter(now());
        }
    }

    private static final Map<Store, State> STATES = new WeakHashMap<>();

    public static synchronized State state(Store store) {
        return STATES.computeIfAbsent(store, key -> {
            State state = new State();
            JsonObject checkIn = Store.seed("check_in");
            state.latestVersionAndroid = checkIn.get("latestVersionAndroid").getAsString();
            state.minVersionAndroid = checkIn.get("minVersionAndroid").getAsString();
            JsonArray events = Store.seed("events").getAsJsonArray("events");
            if (events.size() > 0) {
                state.event = events.get(0).getAsJsonObject();
                String image = state.event.get("image").getAsString();
                key.files.put("/" + image, SeedUsers.resource("/standin/seed/" + image));
            }
            return state;
        });
    }

    static void register(TulipServer server) {
        Store store = server.store;
        State state = state(store);
        SettingsRoutes settings = SettingsRoutes.of(store);

        // MatchCardTabFragment: the like cards (closed ones show no profile) ...
        server.user("GET", "/api/like_card_list/", request -> {
            JsonArray list = new JsonArray();
            for (Match match : state.matches) {
                if (visible(store, state, match, request.user.id) && match.respondent.user == request.user.id && match.likeCard()) {
                    list.add(history(store, state, match, request.user.id, false));
                }
            }
            return TulipServer.Response.json(list);
        });

        // ... and every other history with both profiles (a closed like card's is held back).
        server.user("GET", "/api/match_history_value/", request -> {
            JsonArray list = new JsonArray();
            for (Match match : state.matches) {
                boolean closed = match.respondent.user == request.user.id && match.likeCard() && !match.likeOpen;
                if (visible(store, state, match, request.user.id) && !closed) {
                    list.add(history(store, state, match, request.user.id, true));
                }
            }
            return TulipServer.Response.json(list);
        });

        // CardDetailProfileFragment: one history; seeing it clears what was new in it.
        server.user("GET", "/api/match_history/(\\d+)/?", request -> {
            Match match = state.match(request.pathInt(1));
            if (match == null || match.side(request.user.id) == null) {
                return TulipServer.Response.error(404);
            }
            JsonObject json = history(store, state, match, request.user.id, false);
            match.side(request.user.id).likeNew = false;
            match.side(request.user.id).chatNew = false;
            return TulipServer.Response.json(json);
        });

        server.user("POST", "/api/accounts/open_like_card/", request -> {
            Match match = state.match(request.intParam("id", 0));
            Store.User user = request.user;
            if (match == null || match.respondent.user != user.id || !match.likeCard()) {
                return TulipServer.Response.status(5, "no such like card");
            }
            int price = Store.seed("check_in").get("likeOpenPrice").getAsInt();
            if (match.likeOpen) {
                return TulipServer.Response.status(2, "already opened");
            } else if (!isMember(store.users.get(match.requestor.user))) {
                return TulipServer.Response.status(3, "the other member is not active");
            } else if (!visible(store, state, match, user.id)) {
                return TulipServer.Response.status(4, "the card's time is over");
            } else if (user.tulipAmount < price) {
                return TulipServer.Response.status(1, "not enough tulips");
            }
            user.tulipAmount -= price;
            match.likeOpen = true;
            match.likeOpenTime = now();
            match.respondent.likeNew = false;
            return TulipServer.Response.status(0, "opened");
        });

        // A heart (request), a pink heart or a super chat, paid or free.
        server.user("POST", "/api/accounts/send_match_request/", request -> {
            Match match = state.match(request.intParam("id", 0));
            Store.User user = request.user;
            if (match == null || match.side(user.id) == null) {
                return TulipServer.Response.status(5, "no such match");
            }
            Side mine = match.side(user.id);
            Side other = match.other(user.id);
            boolean pink = "true".equals(request.param("is_pink_heart"));
            boolean superChat = "true".equals(request.param("is_super_chat"));
            JsonObject prices = Store.seed("check_in");
            Instant lastFree = state.lastFreeHeart.get(user.id);
            boolean free = false;
            int price;
            if (superChat) {
                price = prices.get("superChatPrice").getAsInt();
            } else if (pink) {
                price = prices.get("pinkHeartPrice").getAsInt();
                free = state.config.get("freePinkHeartMode").getAsBoolean() && state.freeNow(lastFree, "freePinkHeartInterval");
            } else {
                price = prices.get("requestPrice").getAsInt();
                free = state.config.get("freeChatMode").getAsBoolean() && state.freeNow(lastFree, "freeChatInterval");
            }
            if (mine.chat || other.chat) {
                return TulipServer.Response.status(2, "already requested");
            } else if (!isMember(store.users.get(other.user))) {
                return TulipServer.Response.status(3, "the other member can't take requests");
            } else if (!visible(store, state, match, user.id)) {
                return TulipServer.Response.status(4, "the card's time is over");
            } else if (!free && user.tulipAmount < price) {
                return TulipServer.Response.status(1, "not enough tulips");
            }
            if (free) {
                state.lastFreeHeart.put(user.id, now());
            } else {
                user.tulipAmount -= price;
            }
            mine.chat = true;
            mine.chatTime = now();
            other.chatNew = true;
            settings.notify(other.user, user.name + "님에게서 하트를 받았어요.");
            match.pinkHeart = pink;
            match.superChat = superChat;
            match.superChatMessage = superChat ? request.param("super_chat_message", "") : null;
            return TulipServer.Response.status(0, "sent");
        });

        // Accepting the other side's request matches the pair.
        server.user("POST", "/api/accounts/send_match_response/", request -> {
            Match match = state.match(request.intParam("id", 0));
            Store.User user = request.user;
            if (match == null || match.side(user.id) == null || !match.other(user.id).chat) {
                return TulipServer.Response.status(5, "no request to accept");
            }
            if (match.side(user.id).chat) {
                return TulipServer.Response.status(2, "already accepted");
            } else if (!isMember(store.users.get(match.other(user.id).user))) {
                return TulipServer.Response.status(3, "the other member is not active");
            } else if (!visible(store, state, match, user.id)) {
                return TulipServer.Response.status(4, "the request's time is over");
            }
            match.side(user.id).chat = true;
            match.side(user.id).chatTime = now();
            match.other(user.id).chatNew = true;
            settings.notify(match.other(user.id).user, user.name + "님이 하트를 수락했어요. 대화방에서 만나 보세요.");
            accepted(state, match);
            return TulipServer.Response.status(0, "accepted");
        });

        // The star rating; a requestor's like reaches the respondent as a like card.
        server.user("POST", "/api/accounts/send_match_like/", request -> {
            Match match = state.match(request.intParam("id", 0));
            int like = request.intParam("match_like", 0);
            if (match == null || match.side(request.user.id) == null || like < 10 || like > 50) {
                return TulipServer.Response.status(1, "no such match or rating");
            }
            Side mine = match.side(request.user.id);
            if (mine.like == 0) {
                mine.like = like;
                mine.likeTime = now();
                match.other(request.user.id).likeNew = true;
                if (mine == match.requestor) {
                    settings.notify(match.respondent.user, "좋아요 카드가 도착했어요.");
                }
            }
            return TulipServer.Response.status(0, "rated");
        });

        // EssayCommentDialog / CardDetailProfileFragment: this user's comments on the other's essays.
        server.user("GET", "/api/connects/get_essay_comment/", request -> {
            Match match = state.match(request.intParam("id", 0));
            if (match == null || match.side(request.user.id) == null) {
                return TulipServer.Response.status(1, "no such match");
            }
            JsonObject json = new JsonObject();
            json.addProperty("status", 0);
            for (int i = 0; i < 3; i++) {
                json.addProperty("comment_" + (i + 1), match.side(request.user.id).essayComments[i]);
            }
            return TulipServer.Response.json(json);
        });

        server.user("POST", "/api/connects/send_essay_comment/", request -> {
            Match match = state.match(request.intParam("id", 0));
            int essay = request.intParam("essay_number", 0);
            int comment = request.intParam("comment_type", -1);
            if (match == null || match.side(request.user.id) == null || essay < 1 || essay > 3 || comment < 0 || comment > 6) {
                return TulipServer.Response.status(1, "no such match, essay or comment");
            }
            match.side(request.user.id).essayComments[essay - 1] = comment;
            return TulipServer.Response.status(0, "saved");
        });

        // The balance and free uses: the search's (SearchRoutes), the hearts' (here) and the
        // store coupon's (StoreRoutes).
        server.user("GET", "/api/accounts/check_balance/", request -> {
            Instant lastFree = state.lastFreeHeart.get(request.user.id);
            JsonObject config = state.config;
            JsonObject json = new JsonObject();
            json.addProperty("status", 0);
            json.addProperty("tulipAmount", request.user.tulipAmount);
            SearchRoutes.freeSearch(store, request.user, json);
            json.addProperty("isFreeChat", state.freeNow(lastFree, "freeChatInterval"));
            json.addProperty("isFreePinkHeart", state.freeNow(lastFree, "freePinkHeartInterval"));
            json.addProperty("isChatOpen", true);
            json.addProperty("lastChatTime", lastFree == null ? "" : time(lastFree));
            json.addProperty("freeChatInterval", config.get("freeChatInterval").getAsInt());
            json.addProperty("freePinkHeartInterval", config.get("freePinkHeartInterval").getAsInt());
            json.addProperty("freeChatMode", config.get("freeChatMode").getAsBoolean());
            json.addProperty("freePinkHeartMode", config.get("freePinkHeartMode").getAsBoolean());
            StoreRoutes.Coupon coupon = StoreRoutes.coupons.get(request.user.id);
            json.addProperty("couponEndDate", coupon == null ? "" : coupon.endDate);
            json.addProperty("isFreeFeelingLucky", coupon != null && coupon.freeFeelingLucky);
            json.addProperty("isFreeSuperAccept", coupon != null && coupon.freeSuperAccept);
            return TulipServer.Response.json(json);
        });

        // LuckyHostDialog: invites one member drawn like a card, for tulips or a coupon.
        server.user("POST", "/api/connects/host_lucky/", request -> {
            Store.User user = request.user;
            for (Lucky lucky : state.luckies) {
                if (lucky.match == null && waiting(state, lucky) && lucky.host == user.id) {
                    return TulipServer.Response.status(1, "already hosting");
                } else if (lucky.match == null && waiting(state, lucky) && lucky.guest == user.id) {
                    return TulipServer.Response.status(2, "already invited");
                } else if (lucky.match != null && lucky.match.side(user.id) != null && !lucky.match.side(user.id).delete) {
                    return TulipServer.Response.status(3, "a lucky room is open");
                }
            }
            StoreRoutes.Coupon coupon = StoreRoutes.coupons.get(user.id);
            boolean free = coupon != null && coupon.freeFeelingLucky && coupon.endDate != null
                    && Instant.parse(coupon.endDate).isAfter(now());
            int price = Store.seed("check_in").get("feelingLuckyPrice").getAsInt();
            if (!free && user.tulipAmount < price) {
                return TulipServer.Response.status(4, "not enough tulips");
            }
            List<Store.User> guests = candidates(store, state, user);
            if (guests.isEmpty()) {
                return TulipServer.Response.status(5, "no one to invite");
            }
            if (free) {
                coupon.freeFeelingLucky = false;
            } else {
                user.tulipAmount -= price;
            }
            Lucky lucky = new Lucky();
            lucky.host = user.id;
            lucky.guest = guests.get(0).id;
            lucky.created = now();
            state.luckies.add(lucky);
            return TulipServer.Response.status(0, "hosted");
        });

        // LuckyAcceptDialog: the guest takes the invitation; the pair is matched at once.
        server.user("POST", "/api/connects/accept_lucky/", request -> {
            for (Lucky lucky : state.luckies) {
                if (lucky.guest == request.user.id && lucky.match == null && waiting(state, lucky)) {
                    lucky.match = state.newMatch(lucky.host, lucky.guest);
                    lucky.match.lucky = true;
                    lucky.match.requestor.chat = true;
                    lucky.match.requestor.chatTime = lucky.created;
                    lucky.match.respondent.chat = true;
                    lucky.match.respondent.chatTime = now();
                    lucky.match.requestor.chatNew = true;
                    accepted(state, lucky.match);
                    return TulipServer.Response.status(0, "accepted");
                }
            }
            return TulipServer.Response.status(2, "the invitation is closed");
        });

        // The current event's page (its link in the app's event popup).
        server.anon("GET", "/events/(\\d+)", request -> {
            if (state.event == null || state.event.get("id").getAsInt() != request.pathInt(1)) {
                return TulipServer.Response.error(404);
            }
            return TulipServer.Response.text("text/html; charset=utf-8",
                    "<html><body><h1>" + state.event.get("title").getAsString() + "</h1></body></html>");
        });
    }

    /**
     * Check-in's parts that come from this state (StartRoutes' check_in calls it): today's draw
     * of cards for a member, the count of histories with something new for the user, the released
     * app versions and the current event.
     */
    static void checkIn(Store store, TulipServer.Request request, JsonObject checkIn) {
        State state = state(store);
        Store.User user = request.user;
        if (isMember(user) && !LocalDate.now().equals(state.lastDraw.get(user.id))) {
            state.lastDraw.put(user.id, LocalDate.now());
            List<Store.User> drawn = candidates(store, state, user);
            for (Store.User other : drawn.subList(0, Math.min(drawn.size(), state.config.get("cardsPerDay").getAsInt()))) {
                Match match = state.newMatch(other.id, user.id);
                match.introduced = true;
                match.respondent.likeNew = true;
            }
        }
        int news = 0;
        for (Match match : state.matches) {
            Side mine = match.side(user.id);
            if (mine != null && (mine.likeNew || mine.chatNew) && visible(store, state, match, user.id)) {
                news++;
            }
        }
        checkIn.addProperty("newCardsCount", news);
        checkIn.addProperty("latestVersionAndroid", state.latestVersionAndroid);
        checkIn.addProperty("minVersionAndroid", state.minVersionAndroid);
        JsonObject event = state.event;
        if (event != null) {
            JsonObject lastEvent = new JsonObject();
            for (String item : new String[]{"id", "type", "start_date", "end_date"}) {
                lastEvent.add(item, event.get(item));
            }
            lastEvent.addProperty("target_url", request.base + event.get("page").getAsString());
            lastEvent.addProperty("event_image", "/" + event.get("image").getAsString());
            checkIn.add("last_event", lastEvent);
        }
    }

    /** Members of the other gender with no match history with the user, in random order. */
    private static List<Store.User> candidates(Store store, State state, Store.User user) {
        List<Store.User> found = new ArrayList<>();
        for (Store.User other : store.users.values()) {
            if (other.id != user.id && isMember(other) && user.genderInteger >= 0
                    && other.genderInteger == 1 - user.genderInteger && state.between(user.id, other.id) == null) {
                found.add(other);
            }
        }
        Collections.shuffle(found);
        return found;
    }

    private static boolean isMember(Store.User user) {
        return user != null && SignupRoutes.MEMBERS.contains(user.verified);
    }

    private static boolean waiting(State state, Lucky lucky) {
        return lucky.created.plus(state.config.get("luckyHours").getAsInt(), ChronoUnit.HOURS).isAfter(now());
    }

    private static void accepted(State state, Match match) {
        for (Consumer<Match> listener : state.onAccepted) {
            listener.accept(match);
        }
    }

    /**
     * Until when a history shows: a request waits remainLimit * 4 hours for its answer, a card
     * with none deleteLimit hours from its making (a like card from its opening); an accepted one
     * has left the cards for the chat.
     */
    private static Instant showLimit(State state, Match match) {
        Instant start;
        long hours;
        if (match.requestor.chat || match.respondent.chat) {
            start = match.requestor.chat ? match.requestor.chatTime : match.respondent.chatTime;
            hours = state.config.get("remainLimit").getAsInt() * 4L;
        } else {
            start = match.likeOpenTime != null ? match.likeOpenTime : match.created;
            hours = state.config.get("deleteLimit").getAsInt();
        }
        return start.plus(hours, ChronoUnit.HOURS);
    }

    private static boolean visible(Store store, State state, Match match, int userId) {
        Side mine = match.side(userId);
        return mine != null && !mine.delete && !match.accepted() && store.users.get(match.other(userId).user) != null
                && showLimit(state, match).isAfter(now());
    }

    /** A MatchHistory as the viewer reads it; with values, a MatchHistoryValue (profiles inside). */
    private static JsonObject history(Store store, State state, Match match, int viewer, boolean values) {
        JsonObject json = new JsonObject();
        json.addProperty("id", match.id);
        json.addProperty("created", time(match.created));
        json.addProperty("likeAvailable", match.side(viewer).like == 0);
        json.addProperty("showLimitTime", time(showLimit(state, match)));
        json.addProperty("remainLimit", state.config.get("remainLimit").getAsInt());
        json.addProperty("deleteLimit", state.config.get("deleteLimit").getAsInt());
        side(store, json, "requestor", match.requestor, values);
        side(store, json, "respondent", match.respondent, values);
        json.addProperty("respondentLikeOpen", match.likeOpen);
        json.addProperty("respondentLikeOpenTime", time(match.likeOpenTime));
        json.addProperty("noRequestorReturn", match.requestor.chat && !match.respondent.chat);
        json.addProperty("isPinkHeart", match.pinkHeart);
        json.addProperty("isSuperChat", match.superChat);
        json.addProperty("superChatMessageValue", match.superChatMessage);
        if (!values) {
            json.addProperty("mutualType", 0);
            json.addProperty("mutualFriends", "");
        }
        return json;
    }

    private static void side(Store store, JsonObject json, String name, Side side, boolean values) {
        if (values) {
            JsonObject user = new JsonObject();
            user.addProperty("id", side.user);
            user.add("profile", profileValue(store.users.get(side.user)));
            json.add(name, user);
            json.addProperty(name + "CancelTime", time(side.cancelTime));
        } else {
            json.addProperty(name, "/api/users/" + side.user);
        }
        json.addProperty(name + "Like", side.like);
        json.addProperty(name + "LikeTime", time(side.likeTime));
        json.addProperty(name + "Chat", side.chat);
        json.addProperty(name + "ChatTime", time(side.chatTime));
        json.addProperty(name + "LikeNew", side.likeNew);
        json.addProperty(name + "ChatNew", side.chatNew);
        json.addProperty(name + "Delete", side.delete);
        json.addProperty(name + "Cancel", side.cancel);
    }

    /** A user's UserProfileValue, as cards, search results and chat profiles show it. */
    public static JsonObject profileValue(Store.User user) {
        JsonObject profile = new JsonObject();
        profile.addProperty("user", user.id);
        profile.addProperty("name", user.name);
        profile.addProperty("genderInteger", user.genderInteger);
        profile.addProperty("age", user.age());
        profile.addProperty("verified", user.verified);
        profile.addProperty("regionText", user.regionText);
        if (user.job != null) {
            JsonObject job = new JsonObject();
            job.addProperty("name", user.job);
            profile.add("job", job);
        }
        if (user.university != null) {
            JsonObject university = new JsonObject();
            university.addProperty("name", user.university);
            profile.add("university", university);
        }
        for (int i = 0; i < 3; i++) {
            profile.addProperty("question" + (i + 1), user.essay == null ? "" : user.essay[i]);
        }
        profile.addProperty("comment", "");
        // text fields never filled are sent as empty text: the profiles put them into their texts
        for (String key : new String[]{"regionText", "placeOfWork", "tempJob", "tempUniversity", "tempMajor"}) {
            if (!profile.has(key) || profile.get(key).isJsonNull()) {
                profile.addProperty(key, "");
            }
        }
        return profile;
    }

    static Instant now() {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS);
    }

    /** The server's time form, "2024-05-01T03:04:05Z"; null stays null. */
    static String time(Instant instant) {
        return instant == null ? null : instant.truncatedTo(ChronoUnit.SECONDS).toString();
    }
}
