/*
 * Stand-in backend (see TulipServer): the rating prompt of the chat tab. A user is a candidate for
 * the prompt at a location once the user has had an open chat room (ChatRoutes) and has no prompt
 * history there yet; the prompts shown with the steps the user took, and the feedback sent from
 * FeedbackActivity, are kept here as they were posted.
 */
package standin.server;

import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PromptRoutes {

    /** A prompt shown to a user, and the steps (the buttons' types) taken in it, in order. */
    public static class History {
        public int userId;
        public int locationCode;
        public int promptStep;
        public final List<Integer> steps = new ArrayList<>();
    }

    /** Feedback sent from the prompt's negative answer. */
    public static class Feedback {
        public int userId;
        public String content;
        public String created;
    }

    public final List<History> histories = new ArrayList<>();
    public final List<Feedback> feedbacks = new ArrayList<>();

    private static final Map<Store, PromptRoutes> STATES = new HashMap<>();

    public static synchronized PromptRoutes of(Store store) {
        return STATES.computeIfAbsent(store, s -> new PromptRoutes());
    }

    static void register(TulipServer server) {
        PromptRoutes state = of(server.store);
        ChatRoutes chat = ChatRoutes.of(server.store);

        // ChatFragment: whether to prompt at the location (id) on the next visit.
        server.user("GET", "/api/prompt/get_status/", request -> {
            int me = request.user.id;
            int location = request.intParam("id", 0);
            boolean hadRoom = chat.rooms.values().stream().anyMatch(room -> room.has(me) && room.isOpened());
            boolean prompted = state.histories.stream().anyMatch(h -> h.userId == me && h.locationCode == location);
            JsonObject answer = new JsonObject();
            answer.addProperty("status", 0);
            answer.addProperty("is_prompt_candidate", hadRoom && !prompted);
            return TulipServer.Response.json(answer);
        });
        // ChatFragment shows the prompt; PromptDialog's buttons add their steps to it.
        server.user("POST", "/api/prompt/create_history/", request -> {
            History history = new History();
            history.userId = request.user.id;
            history.locationCode = request.intParam("location_code", 0);
            history.promptStep = request.intParam("prompt_step", 0);
            state.histories.add(history);
            return TulipServer.Response.status(0);
        });
        server.user("POST", "/api/prompt/update_history/", request -> {
            for (int i = state.histories.size() - 1; i >= 0; i--) {
                if (state.histories.get(i).userId == request.user.id) {
                    state.histories.get(i).steps.add(request.intParam("type", 0));
                    return TulipServer.Response.status(0);
                }
            }
            return TulipServer.Response.status(1, "no prompt shown");
        });
        // FeedbackActivity
        server.user("POST", "/api/prompt/send_feedback/", request -> {
            String content = request.param("content", "").trim();
            if (content.isEmpty()) {
                return TulipServer.Response.status(1, "no content");
            }
            Feedback feedback = new Feedback();
            feedback.userId = request.user.id;
            feedback.content = content;
            feedback.created = LocalDateTime.now().withNano(0).toString();
            state.feedbacks.add(feedback);
            return TulipServer.Response.status(0);
        });
    }
}
