/*
 * Stand-in backend (see TulipServer): chat. Rooms between two users: a match of the cards (a
 * request and its accept, CardRoutes) opens a waiting room that each side accepts (or declines)
 * before its deadline (requestLimitHours of the seed file chat.json); once both sides accepted, the
 * room is open for messages (text, or an image sent as multipart) until a side closes it. An
 * accepted feeling-lucky invitation opens a lucky room at once, its profiles hidden for
 * luckyProfileOpenLimit hours (check_in.json). Also the exit emojis (seed), the photo comments of a
 * waiting room, manner comments and scores, reports, the SMS to a partner (written to the log),
 * the web app's error log, and the chat web page (/chat/web) with the routes its script polls,
 * authenticated by the JWT of /api/nest/get_token/.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ChatRoutes {

    /** The last digit of a side's status: its answer to the request. */
    static final int ACCEPTED = 1;
    static final int DECLINED = 2;
    /** chat_opened_type of a room opened by a request, and of a lucky room before and after unlocking. */
    static final int REQUESTED = 1;
    static final int LUCKY = 4;
    static final int LUCKY_OPENED = 5;

    public static class Message {
        public int id;
        public int userId;
        public String content = "";
        public String image = "";
        public Instant time = Instant.now();
    }

    public static class Room {
        public int id;
        public int requestUser;
        public int responseUser;
        public int requestStatus;
        public int responseStatus;
        public Instant created = Instant.now();
        public boolean requestClose;
        public boolean responseClose;
        public int superAcceptUser;
        public int chatOpenedType = REQUESTED;
        /** Whether the responder has not looked at the request yet. */
        public boolean responseNew = true;
        public final List<Message> messages = new ArrayList<>();
        /** user id -> the id of the last message that user has seen. */
        final Map<Integer, Integer> lastRead = new HashMap<>();
        /** user id -> the photo comment that user left on the other's photo. */
        final Map<Integer, Integer> photoComments = new HashMap<>();

        public boolean isOpened() {
            return requestStatus % 10 == ACCEPTED && responseStatus % 10 == ACCEPTED;
        }

        boolean isDeclined() {
            return requestStatus % 10 == DECLINED || responseStatus % 10 == DECLINED;
        }

        boolean has(int userId) {
            return userId == requestUser || userId == responseUser;
        }

        int partner(int userId) {
            return userId == requestUser ? responseUser : requestUser;
        }

        public boolean isClosedBy(int userId) {
            return userId == requestUser ? requestClose : responseClose;
        }
    }

    public static class MannerComment {
        public int id;
        public int reviewer;
        public int reviewee;
        public int manner;
        public String comment;
        public Instant created = Instant.now();
        public boolean deleted;
    }

    public static class Report {
        public int reporter;
        public int target;
        public int reportType;
        public String comment;
        public Instant created = Instant.now();
    }

    public final Map<Integer, Room> rooms = new LinkedHashMap<>();
    public final List<MannerComment> mannerComments = new ArrayList<>();
    public final List<Report> reports = new ArrayList<>();
    /** Hours a request waits for its answer. */
    public final int requestLimitHours;
    /** Exit emoji id -> its file under /static. */
    final Map<Integer, String> exitEmojis = new LinkedHashMap<>();
    private final Store store;

    private static final Map<Store, ChatRoutes> STATES = new HashMap<>();

    private ChatRoutes(Store store) {
        this.store = store;
        JsonObject seed = Store.seed("chat");
        requestLimitHours = seed.get("requestLimitHours").getAsInt();
        for (JsonElement element : seed.getAsJsonArray("exitEmojis")) {
            JsonObject emoji = element.getAsJsonObject();
            String path = "/exit_emojis/" + emoji.get("file").getAsString();
            store.files.put(path, resource("/standin/seed/exit_emojis/" + emoji.get("file").getAsString()));
            exitEmojis.put(emoji.get("id").getAsInt(), path);
        }
    }

    public static synchronized ChatRoutes of(Store store) {
        return STATES.computeIfAbsent(store, ChatRoutes::new);
    }

    /** The waiting room of a match between a requestor and a respondent, as an accept opens it. */
    public Room room(Store.User requestor, Store.User respondent) {
        synchronized (store) {
            return matched(requestor.id, respondent.id, false);
        }
    }

    Room matched(int requestor, int respondent, boolean lucky) {
        Room room = new Room();
        room.id = store.nextId();
        room.requestUser = requestor;
        room.responseUser = respondent;
        if (lucky) {
            room.chatOpenedType = LUCKY;
            room.requestStatus = ACCEPTED;
            room.responseStatus = ACCEPTED;
        }
        rooms.put(room.id, room);
        count(room);
        return room;
    }

    /**
     * Check-in's newChatCount of both sides, kept as the chat tab counts its badge: the waiting
     * rooms, and the partner's unread messages in the open rooms.
     */
    void count(Room room) {
        for (int userId : new int[]{room.requestUser, room.responseUser}) {
            int count = 0;
            for (Room each : rooms.values()) {
                if (!each.has(userId)) {
                    continue;
                }
                if (!each.isOpened() && !each.isDeclined() && !isExpired(each)) {
                    count++;
                } else if (each.isOpened() && !each.isClosedBy(userId)) {
                    int seen = each.lastRead.getOrDefault(userId, 0);
                    for (Message message : each.messages) {
                        if (message.userId != userId && message.id > seen) {
                            count++;
                        }
                    }
                }
            }
            Store.User user = store.users.get(userId);
            if (user != null) {
                user.counts.put("newChatCount", count);
            }
        }
    }

    /** A message the user sends from another device (the web page, a second phone). */
    public Message send(Room room, Store.User from, String text) {
        synchronized (store) {
            return add(room, from.id, text, null, "");
        }
    }

    boolean isExpired(Room room) {
        return Instant.now().isAfter(room.created.plus(requestLimitHours, ChronoUnit.HOURS));
    }

    static void register(TulipServer server) {
        Store store = server.store;
        ChatRoutes chat = of(store);
        CardRoutes.State cards = CardRoutes.state(store);
        cards.onAccepted.add(match -> chat.matched(match.requestor.user, match.respondent.user, match.lucky));

        // ChatFragment: the requests still waiting for an answer, and the open rooms
        server.user("GET", "/api/get_waiting_room/", request -> {
            JsonArray list = new JsonArray();
            for (Room room : chat.rooms.values()) {
                if (room.has(request.user.id) && !room.isOpened() && !room.isDeclined() && !chat.isExpired(room)) {
                    list.add(chat.roomJson(request, room));
                }
            }
            return TulipServer.Response.json(list);
        });

        server.user("GET", "/api/get_opened_room/", request -> {
            JsonArray list = new JsonArray();
            for (Room room : chat.rooms.values()) {
                if (room.has(request.user.id) && room.isOpened() && !room.isClosedBy(request.user.id)) {
                    list.add(chat.roomJson(request, room));
                }
            }
            return TulipServer.Response.json(list);
        });

        server.user("GET", "/api/get_room/(\\d+)/?", request -> {
            Room room = chat.member(request, request.pathInt(1));
            if (room == null) {
                return TulipServer.Response.error(404);
            }
            if (request.user.id == room.responseUser) {
                room.responseNew = false;
            }
            return TulipServer.Response.json(chat.roomJson(request, room));
        });

        // ChatAcceptDialog: 0 accepted (is_opened once both sides did), 1 already open, 3 too late
        server.user("PUT", "/api/accept_room/(\\d+)/?", request -> {
            Room room = chat.member(request, request.pathInt(1));
            Integer refused = chat.refusal(room);
            if (refused != null) {
                return TulipServer.Response.status(refused);
            }
            chat.answer(room, request.user.id, ACCEPTED);
            JsonObject answer = new JsonObject();
            answer.addProperty("status", 0);
            answer.addProperty("is_opened", room.isOpened());
            return TulipServer.Response.json(answer);
        });

        // SuperAcceptDialogFragment: an accept that opens the room without the other's, for
        // superAcceptPrice tulips (6: too few) or the store coupon's free use
        server.user("PUT", "/api/super_accept_room/(\\d+)/?", request -> {
            Room room = chat.member(request, request.pathInt(1));
            Integer refused = chat.refusal(room);
            if (refused != null) {
                return TulipServer.Response.status(refused);
            }
            StoreRoutes.Coupon coupon = StoreRoutes.coupons.get(request.user.id);
            if (coupon != null && coupon.freeSuperAccept && Instant.now().isBefore(Instant.parse(coupon.endDate))) {
                coupon.freeSuperAccept = false;
            } else {
                int price = Store.seed("check_in").get("superAcceptPrice").getAsInt();
                if (request.user.tulipAmount < price) {
                    return TulipServer.Response.status(6);
                }
                request.user.tulipAmount -= price;
            }
            chat.answer(room, room.partner(request.user.id), ACCEPTED);
            chat.answer(room, request.user.id, ACCEPTED);
            room.superAcceptUser = request.user.id;
            JsonObject answer = new JsonObject();
            answer.addProperty("status", 0);
            answer.addProperty("is_accepted", true);
            return TulipServer.Response.json(answer);
        });

        // ChatCancelDialog
        server.user("PUT", "/api/cancel_room/(\\d+)/?", request -> {
            Room room = chat.member(request, request.pathInt(1));
            if (room == null) {
                return TulipServer.Response.error(404);
            }
            chat.answer(room, request.user.id, DECLINED);
            return TulipServer.Response.status(0);
        });

        // The rooms' leave (after an exit emoji or not): the room is closed on this user's side;
        // the partner sees it as is_target_closed / request_close / response_close.
        server.user("PUT", "/api/close_room/(\\d+)/?", request -> {
            Room room = chat.member(request, request.pathInt(1));
            if (room == null) {
                return TulipServer.Response.status(1);
            }
            if (request.user.id == room.requestUser) {
                room.requestClose = true;
            } else {
                room.responseClose = true;
            }
            chat.count(room);
            return TulipServer.Response.status(0);
        });

        // ChatFragment: the user's feeling-lucky invitation while it waits (CardRoutes), then its
        // room; {} without either
        server.user("GET", "/api/connects/get_lucky_room/", request -> {
            int me = request.user.id;
            JsonObject lucky = new JsonObject();
            for (CardRoutes.Lucky invitation : cards.luckies) {
                Instant end = invitation.created.plus(cards.config.get("luckyHours").getAsInt(), ChronoUnit.HOURS);
                if (invitation.match == null && (invitation.host == me || invitation.guest == me) && end.isAfter(Instant.now())) {
                    lucky.addProperty("is_host", invitation.host == me);
                    lucky.addProperty("is_room_opened", false);
                    lucky.addProperty("host_id", invitation.host);
                    // the guest is told of the invitation; the host waits for an unknown guest
                    lucky.addProperty("guest_id", invitation.host == me ? 0 : me);
                    lucky.addProperty("created_time", CardRoutes.time(invitation.created));
                    lucky.addProperty("expiration_time", CardRoutes.time(end));
                    lucky.addProperty("remained_seconds", end.getEpochSecond() - Instant.now().getEpochSecond());
                }
            }
            for (Room room : chat.rooms.values()) {
                if (room.has(me) && (room.chatOpenedType == LUCKY || room.chatOpenedType == LUCKY_OPENED)
                        && !room.isClosedBy(me)) {
                    JsonObject json = chat.roomJson(request, room);
                    lucky.addProperty("is_host", me == room.requestUser);
                    lucky.addProperty("is_room_opened", true);
                    lucky.addProperty("host_id", room.requestUser);
                    lucky.addProperty("guest_id", room.responseUser);
                    lucky.addProperty("room_id", room.id);
                    lucky.addProperty("chat_opened_type", room.chatOpenedType);
                    lucky.add("created_time", json.get("created_time"));
                    lucky.add("room_opened_time", json.get("created_time"));
                    lucky.add("profile_open_time", json.get("profile_open_time"));
                    lucky.add("new_message_count", json.get("new_message_count"));
                    if (json.has("last_message")) {
                        lucky.add("last_message", json.get("last_message"));
                    }
                    lucky.addProperty("match_close", room.isClosedBy(room.partner(me)));
                }
            }
            return TulipServer.Response.json(lucky);
        });

        server.user("POST", "/api/connects/update_lucky_room_type/", request -> {
            Room room = chat.member(request, request.intParam("room_id", 0));
            if (room == null || room.chatOpenedType != LUCKY) {
                return TulipServer.Response.status(1);
            }
            room.chatOpenedType = LUCKY_OPENED;
            return TulipServer.Response.status(0);
        });

        // ChatRoomActivity: messages (the latest ones, those after an id, older ones) and sending
        server.user("GET", "/api/get_first_messages/(\\d+)/?", request -> {
            Room room = chat.member(request, request.pathInt(1));
            if (room == null) {
                return TulipServer.Response.error(404);
            }
            List<Message> latest = room.messages.subList(Math.max(0, room.messages.size() - 20), room.messages.size());
            return TulipServer.Response.json(chat.messagesJson(request, room, latest, 0));
        });

        server.user("GET", "/api/get_messages/(\\d+)/?", request -> {
            Room room = chat.member(request, request.pathInt(1));
            if (room == null) {
                return TulipServer.Response.error(404);
            }
            long after = Long.parseLong(request.param("latest_message_id", "0"));
            return TulipServer.Response.json(chat.messagesJson(request, room, after(room, after), 0));
        });

        // The 20 messages before the message_count newest ones up to latest_message_id
        server.user("GET", "/chat/get_old_messages/", request -> {
            Room room = chat.member(request, request.intParam("room_id", 0));
            if (room == null) {
                return TulipServer.Response.error(404);
            }
            long latest = Long.parseLong(request.param("latest_message_id", "0"));
            List<Message> upTo = new ArrayList<>();
            for (Message message : room.messages) {
                if (message.id <= latest) {
                    upTo.add(message);
                }
            }
            int end = Math.max(0, upTo.size() - request.intParam("message_count", 0));
            JsonArray list = new JsonArray();
            for (Message message : upTo.subList(Math.max(0, end - 20), end)) {
                list.add(chat.messageJson(room, message, request.user.id));
            }
            return TulipServer.Response.json(list);
        });

        // postText (form) and postImage (multipart, file "image"): the new message comes back with
        // is_send, among those after latest_message_id; none once a side has left the room
        server.user("PUT", "/api/send_message/(\\d+)/?", request -> {
            Room room = chat.member(request, request.pathInt(1));
            if (room == null || !room.isOpened() || room.requestClose || room.responseClose) {
                return TulipServer.Response.error(404);
            }
            byte[] image = request.files.get("image");
            Message message = chat.add(room, request.user.id, request.param("message", ""), image, request.base);
            long after = Long.parseLong(request.param("latest_message_id", "0"));
            List<Message> messages = after(room, after);
            if (!messages.contains(message)) {
                messages.add(message);
            }
            return TulipServer.Response.json(chat.messagesJson(request, room, messages, message.id));
        });

        // ExitEmojiDialog: the emojis, and the one sent to the partner as the user's last message
        server.user("GET", "/api/connects/get_exit_emojis/", request -> {
            JsonArray list = new JsonArray();
            for (Map.Entry<Integer, String> emoji : chat.exitEmojis.entrySet()) {
                JsonObject item = new JsonObject();
                item.addProperty("id", emoji.getKey());
                item.addProperty("image", request.base + "/static" + emoji.getValue());
                list.add(item);
            }
            return TulipServer.Response.ok("exit_emojis", list);
        });

        server.user("POST", "/api/connects/send_exit_emoji/", request -> {
            Room room = chat.member(request, request.intParam("room_id", 0));
            String emoji = chat.exitEmojis.get(request.intParam("exit_emoji_id", 0));
            if (room == null || emoji == null || !room.isOpened()) {
                return TulipServer.Response.status(1);
            }
            Message message = chat.add(room, request.user.id, "", null, request.base);
            message.image = request.base + "/static" + emoji;
            return TulipServer.Response.status(0);
        });

        // ChatDecisionActivity / CommentDialogFragment: the comment this user left on the
        // partner's photo in a waiting room (0 until one was sent)
        server.user("GET", "/api/connects/get_photo_comment/", request -> {
            Room room = chat.member(request, request.intParam("id", 0));
            if (room == null) {
                return TulipServer.Response.status(1);
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("status", 0);
            answer.addProperty("comment", room.photoComments.getOrDefault(request.user.id, 0));
            return TulipServer.Response.json(answer);
        });

        server.user("POST", "/api/connects/send_photo_comment/", request -> {
            Room room = chat.member(request, request.intParam("id", 0));
            if (room == null) {
                return TulipServer.Response.status(1);
            }
            room.photoComments.put(request.user.id, request.intParam("comment_type", 0));
            return TulipServer.Response.status(0);
        });

        // Manner: a user's comments on a partner (reviewer, reviewee filter; none: those about
        // the user), writing and deleting one, and the score (the rounded mean of the stars)
        server.user("GET", "/api/user_manner_comment/", request -> {
            int reviewer = userId(request.param("reviewer"));
            int reviewee = userId(request.param("reviewee"));
            if (reviewer == 0 && reviewee == 0) {
                reviewee = request.user.id;
            }
            JsonArray list = new JsonArray();
            for (MannerComment comment : chat.mannerComments) {
                if ((reviewer == 0 || comment.reviewer == reviewer) && (reviewee == 0 || comment.reviewee == reviewee)) {
                    list.add(mannerJson(comment));
                }
            }
            return TulipServer.Response.json(list);
        });

        server.user("POST", "/api/user_manner_comment/", request -> {
            int reviewee = userId(request.param("reviewee"));
            int manner = request.intParam("manner", 0);
            if (store.users.get(reviewee) == null || manner < 1 || manner > 5) {
                return TulipServer.Response.error(400);
            }
            MannerComment comment = new MannerComment();
            comment.id = store.nextId();
            comment.reviewer = request.user.id;
            comment.reviewee = reviewee;
            comment.manner = manner;
            comment.comment = request.param("comment", "");
            chat.mannerComments.add(comment);
            return TulipServer.Response.json(mannerJson(comment));
        });

        server.user("PUT", "/api/user_manner_comment/(\\d+)/?", request -> {
            for (MannerComment comment : chat.mannerComments) {
                if (comment.id == request.pathInt(1)
                        && (comment.reviewer == request.user.id || comment.reviewee == request.user.id)) {
                    comment.deleted = "true".equals(request.param("deleted"));
                    return TulipServer.Response.json(mannerJson(comment));
                }
            }
            return TulipServer.Response.error(404);
        });

        server.user("GET", "/api/user_manner/(\\d+)/?", request -> {
            int sum = 0;
            int count = 0;
            for (MannerComment comment : chat.mannerComments) {
                if (comment.reviewee == request.pathInt(1) && !comment.deleted) {
                    sum += comment.manner;
                    count++;
                }
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("manner", count == 0 ? 0 : Math.round((float) sum / count));
            return TulipServer.Response.json(answer);
        });

        // ChatProfileFragment: the partner's profile and photo, and whether the pair's request was
        // a super chat (CardRoutes' match) with its message and sender
        server.user("GET", "/api/user_basic_profiles_value/(\\d+)/?", request -> {
            Store.User user = store.users.get(request.pathInt(1));
            if (user == null) {
                return TulipServer.Response.error(404);
            }
            return TulipServer.Response.json(CardRoutes.profileValue(user));
        });

        server.user("GET", "/api/user_photo/(\\d+)/?", request -> {
            Store.User user = store.users.get(request.pathInt(1));
            if (user == null) {
                return TulipServer.Response.error(404);
            }
            JsonObject photo = new JsonObject();
            photo.addProperty("user", user.id);
            photo.addProperty("smallPhoto1", user.photo == null ? "" : request.base + "/static" + user.photo.small);
            photo.addProperty("photoStatus", user.counts.getOrDefault("photoStatus", 0));
            photo.addProperty("is_auth", false);
            photo.addProperty("is_selfie", user.photo != null && user.photo.selfie);
            return TulipServer.Response.json(photo);
        });

        server.user("POST", "/api/accounts/super_chat_message/", request -> {
            Room room = chat.member(request, request.intParam("room_id", 0));
            if (room == null) {
                return TulipServer.Response.status(1);
            }
            CardRoutes.Match match = cards.between(room.requestUser, room.responseUser);
            boolean superChat = match != null && match.superChat;
            JsonObject answer = new JsonObject();
            answer.addProperty("status", 0);
            answer.addProperty("isSuperChat", superChat);
            answer.addProperty("message", superChat ? match.superChatMessage : "");
            answer.addProperty("sender_id", superChat ? match.requestor.user : 0);
            return TulipServer.Response.json(answer);
        });

        // Reports: this user's report on a target, and a new one
        server.user("GET", "/api/user_report_history/", request -> {
            int target = userId(request.param("target"));
            JsonArray list = new JsonArray();
            for (Report report : chat.reports) {
                if (report.reporter == request.user.id && report.target == target) {
                    list.add(reportJson(report));
                }
            }
            return TulipServer.Response.json(list);
        });

        server.user("POST", "/api/user_report_history/", request -> {
            int target = userId(request.param("target"));
            if (store.users.get(target) == null) {
                return TulipServer.Response.error(400);
            }
            Report report = new Report();
            report.reporter = request.user.id;
            report.target = target;
            report.reportType = request.intParam("reportType", 0);
            report.comment = request.param("comment", "");
            chat.reports.add(report);
            return TulipServer.Response.json(reportJson(report));
        });

        // SendSMSActivity: no SMS can be sent here, so it is written to the log
        server.user("POST", "/api/action/sendSMS/", request -> {
            Store.User receiver = store.users.get(userId(request.param("receiver")));
            if (receiver == null) {
                return TulipServer.Response.error(400);
            }
            TulipServer.log("SMS from " + request.user.name + " to " + receiver.phoneNumber + ": " + request.param("contents", ""));
            return TulipServer.Response.status(0);
        });

        // ChatRoomWebInterface.reportUnresponsiveWebView
        server.anon("POST", "/api/log/error", request -> {
            TulipServer.log("backend log: " + request.json);
            return TulipServer.Response.status(0);
        });

        // The chat web page and what its script calls, with the JWT as "token"
        String page = new String(resource("/standin/chat/web.html"), StandardCharsets.UTF_8);
        server.anon("GET", "/chat/web/?", request -> TulipServer.Response.text("text/html; charset=utf-8", page));

        server.anon("GET", "/chat/web/rooms", request -> {
            Store.User user = chat.tokenUser(request);
            if (user == null) {
                return TulipServer.Response.error(401);
            }
            JsonArray list = new JsonArray();
            for (Room room : chat.rooms.values()) {
                if (room.has(user.id) && room.isOpened() && !room.isClosedBy(user.id)) {
                    request.user = user;
                    list.add(chat.roomJson(request, room));
                }
            }
            return TulipServer.Response.json(list);
        });

        server.anon("GET", "/chat/web/messages", request -> {
            request.user = chat.tokenUser(request);
            Room room = request.user == null ? null : chat.member(request, request.intParam("room_id", 0));
            if (room == null) {
                return TulipServer.Response.error(401);
            }
            long after = Long.parseLong(request.param("after", "0"));
            return TulipServer.Response.json(chat.messagesJson(request, room, after(room, after), 0));
        });

        server.anon("POST", "/chat/web/messages", request -> {
            request.user = chat.tokenUser(request);
            Room room = request.user == null ? null : chat.member(request, request.intParam("room_id", 0));
            if (room == null || !room.isOpened()) {
                return TulipServer.Response.error(401);
            }
            Message message = chat.add(room, request.user.id, request.param("message", ""), null, request.base);
            return TulipServer.Response.json(chat.messageJson(room, message, request.user.id));
        });
    }

    /** The room, if the requesting user is one of its two sides. */
    Room member(TulipServer.Request request, int roomId) {
        Room room = rooms.get(roomId);
        return room != null && room.has(request.user.id) ? room : null;
    }

    /** Why a room can't be accepted: 2 gone or declined, 1 already open, 3 past its deadline. */
    Integer refusal(Room room) {
        if (room == null || room.isDeclined()) {
            return 2;
        }
        if (room.isOpened()) {
            return 1;
        }
        return isExpired(room) ? 3 : null;
    }

    void answer(Room room, int userId, int answer) {
        if (userId == room.requestUser) {
            room.requestStatus = answer;
        } else {
            room.responseStatus = answer;
        }
        count(room);
    }

    Message add(Room room, int userId, String content, byte[] image, String base) {
        Message message = new Message();
        message.id = store.nextId();
        message.userId = userId;
        message.content = content;
        if (image != null && image.length > 0) {
            String path = "/chat/" + room.id + "/" + message.id + ".jpg";
            store.files.put(path, image);
            message.image = base + "/static" + path;
        }
        room.messages.add(message);
        room.lastRead.put(userId, message.id);
        count(room);
        return message;
    }

    static List<Message> after(Room room, long id) {
        List<Message> list = new ArrayList<>();
        for (Message message : room.messages) {
            if (message.id > id) {
                list.add(message);
            }
        }
        return list;
    }

    /**
     * Messages as the app reads them; the user has now seen all of the room. un_read_count and
     * last_read_id tell how far the partner has read the user's own messages.
     */
    JsonObject messagesJson(TulipServer.Request request, Room room, List<Message> messages, int sentId) {
        int me = request.user.id;
        if (!room.messages.isEmpty()) {
            room.lastRead.put(me, room.messages.get(room.messages.size() - 1).id);
            count(room);
        }
        int partnerRead = room.lastRead.getOrDefault(room.partner(me), 0);
        int unread = 0;
        int lastRead = 0;
        for (Message message : room.messages) {
            if (message.userId == me) {
                if (message.id > partnerRead) {
                    unread++;
                } else {
                    lastRead = message.id;
                }
            }
        }
        JsonArray list = new JsonArray();
        for (Message message : messages) {
            JsonObject json = messageJson(room, message, me);
            json.addProperty("is_send", message.id == sentId);
            list.add(json);
        }
        JsonObject answer = new JsonObject();
        answer.add("messages", list);
        answer.addProperty("un_read_count", unread);
        answer.addProperty("last_read_id", lastRead);
        answer.addProperty("is_target_closed", room.isClosedBy(room.partner(me)));
        return answer;
    }

    JsonObject messageJson(Room room, Message message, int me) {
        JsonObject json = new JsonObject();
        json.addProperty("message_id", message.id);
        json.addProperty("user_id", message.userId);
        json.addProperty("content", message.content);
        json.addProperty("image", message.image);
        json.addProperty("read", message.id <= room.lastRead.getOrDefault(room.partner(message.userId), 0));
        json.addProperty("date", message.time.truncatedTo(ChronoUnit.SECONDS).toString());
        return json;
    }

    /** The Room the app reads, seen from the requesting user: target_* is the other side. */
    JsonObject roomJson(TulipServer.Request request, Room room) {
        int me = request.user.id;
        Store.User target = store.users.get(room.partner(me));
        JsonObject json = new JsonObject();
        json.addProperty("id", room.id);
        json.addProperty("request_user", "/api/users/" + room.requestUser);
        json.addProperty("response_user", "/api/users/" + room.responseUser);
        json.addProperty("request_user_id", room.requestUser);
        json.addProperty("response_user_id", room.responseUser);
        json.addProperty("request_status", room.requestStatus);
        json.addProperty("response_status", room.responseStatus);
        json.addProperty("request_new", false);
        json.addProperty("response_new", room.responseNew);
        json.addProperty("remain_limit", requestLimitHours);
        long left = room.created.plus(requestLimitHours, ChronoUnit.HOURS).getEpochSecond() - Instant.now().getEpochSecond();
        json.addProperty("remain_time", Math.max(0, left));
        json.addProperty("created_time", room.created.truncatedTo(ChronoUnit.SECONDS).toString());
        Message last = room.messages.isEmpty() ? null : room.messages.get(room.messages.size() - 1);
        json.addProperty("latest_time", (last == null ? room.created : last.time).truncatedTo(ChronoUnit.SECONDS).toString());
        if (last != null) {
            json.add("last_message", messageJson(room, last, me));
        }
        int seen = room.lastRead.getOrDefault(me, 0);
        int fresh = 0;
        for (Message message : room.messages) {
            if (message.userId != me && message.id > seen) {
                fresh++;
            }
        }
        json.addProperty("new_message_count", fresh);
        json.addProperty("target_id", target.id);
        json.addProperty("target_name", target.name);
        json.addProperty("target_nickname", target.name);
        json.addProperty("target_photo", target.photo == null ? "" : request.base + "/static" + target.photo.small);
        json.addProperty("target_region", target.regionText == null ? "" : target.regionText);
        json.addProperty("target_job", target.job == null ? "" : target.job);
        json.addProperty("target_gender", target.genderInteger);
        json.addProperty("target_age", target.age());
        json.addProperty("show_photo_auth", target.photo != null && target.photo.selfie);
        json.addProperty("chat_opened_type", room.chatOpenedType);
        if (room.chatOpenedType == LUCKY || room.chatOpenedType == LUCKY_OPENED) {
            int hours = Store.seed("check_in").get("luckyProfileOpenLimit").getAsInt();
            json.addProperty("profile_open_time", CardRoutes.time(room.created.plus(hours, ChronoUnit.HOURS)));
        }
        json.addProperty("is_lucky", room.chatOpenedType == LUCKY || room.chatOpenedType == LUCKY_OPENED);
        json.addProperty("super_accept_user_id", room.superAcceptUser);
        json.addProperty("is_opened", room.isOpened());
        json.addProperty("request_close", room.requestClose);
        json.addProperty("response_close", room.responseClose);
        json.addProperty("match_close", false);
        return json;
    }

    static JsonObject mannerJson(MannerComment comment) {
        JsonObject json = new JsonObject();
        json.addProperty("url", "/api/user_manner_comment/" + comment.id);
        json.addProperty("reviewer", "/api/users/" + comment.reviewer);
        json.addProperty("reviewee", "/api/users/" + comment.reviewee);
        json.addProperty("manner", comment.manner);
        json.addProperty("comment", comment.comment);
        json.addProperty("created", comment.created.truncatedTo(ChronoUnit.SECONDS).toString());
        json.addProperty("deleted", comment.deleted);
        return json;
    }

    static JsonObject reportJson(Report report) {
        JsonObject json = new JsonObject();
        json.addProperty("reporter", "/api/users/" + report.reporter);
        json.addProperty("target", "/api/users/" + report.target);
        json.addProperty("reportType", report.reportType);
        json.addProperty("comment", report.comment);
        json.addProperty("created", report.created.truncatedTo(ChronoUnit.SECONDS).toString());
        return json;
    }

    /** A user given as an id or as its resource path ("/api/users/42"); 0 if none. */
    static int userId(String value) {
        if (value == null) {
            return 0;
        }
        String last = value.replaceAll("/+$", "");
        last = last.substring(last.lastIndexOf('/') + 1);
        return last.matches("\\d+") ? Integer.parseInt(last) : 0;
    }

    /** The user whose unexpired JWT (as StartRoutes signs it) is the "token" param, else null. */
    Store.User tokenUser(TulipServer.Request request) throws Exception {
        String token = request.param("token");
        String[] parts = token == null ? new String[0] : token.split("\\.");
        if (parts.length != 3) {
            return null;
        }
        JsonObject claims = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]),
                StandardCharsets.UTF_8)).getAsJsonObject();
        if (!StartRoutes.sign(claims).equals(token)
                || claims.get("exp").getAsLong() < Instant.now().getEpochSecond()) {
            return null;
        }
        return store.users.get(Integer.parseInt(claims.get("sub").getAsString()));
    }

    private static byte[] resource(String path) {
        try (InputStream in = ChatRoutes.class.getResourceAsStream(path)) {
            return TulipServer.readAll(in);
        } catch (IOException | NullPointerException e) {
            throw new IllegalStateException("resource " + path, e);
        }
    }
}
