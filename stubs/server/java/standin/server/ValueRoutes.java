/*
 * Stand-in backend (see TulipServer): the value questionnaire. The question groups, questions and
 * answer options are seed data (resources/standin/seed/value_questions.json); option ids are
 * numbered in the seed's order. What a user picked is kept per question; another user's profile
 * compares the two users' picks.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

class ValueRoutes {

    static void register(TulipServer server) {
        JsonArray groups = new JsonArray();
        JsonArray options = new JsonArray();
        // option id -> the MultipleChoiceAnswer the app reads (with its Question inside)
        Map<Integer, JsonObject> optionsById = new HashMap<>();
        int groupNumber = 0;
        int optionId = 0;
        for (JsonElement groupElement : Store.seed("value_questions").getAsJsonArray("groups")) {
            JsonObject seedGroup = groupElement.getAsJsonObject();
            String groupName = seedGroup.get("name").getAsString();
            JsonArray questions = new JsonArray();
            for (JsonElement questionElement : seedGroup.getAsJsonArray("questions")) {
                JsonObject seedQuestion = questionElement.getAsJsonObject();
                JsonObject question = new JsonObject();
                question.addProperty("id", seedQuestion.get("id").getAsInt());
                question.addProperty("group", groupName);
                question.addProperty("theme", seedQuestion.get("theme").getAsString());
                question.addProperty("question", seedQuestion.get("question").getAsString());
                question.addProperty("answerType", 0);
                question.addProperty("requirement", seedQuestion.get("required").getAsBoolean());
                questions.add(question);
                int optionNumber = 0;
                for (JsonElement text : seedQuestion.getAsJsonArray("options")) {
                    JsonObject option = new JsonObject();
                    option.add("question", question);
                    option.addProperty("id", ++optionId);
                    option.addProperty("optionNumber", ++optionNumber);
                    option.addProperty("optionText", text.getAsString());
                    options.add(option);
                    optionsById.put(optionId, option);
                }
            }
            JsonObject group = new JsonObject();
            group.addProperty("name", groupName);
            group.addProperty("url", "/api/question_groups/" + (++groupNumber));
            group.add("questions", questions);
            groups.add(group);
        }

        server.user("GET", "/api/question_groups_value/", request -> TulipServer.Response.json(groups));

        server.user("GET", "/api/multiple_choice_answers_value/", request -> TulipServer.Response.json(options));

        server.user("GET", "/api/user_multiple_answers_value/", request -> {
            JsonArray answers = new JsonArray();
            for (Store.Answer answer : request.user.answers.values()) {
                JsonObject item = new JsonObject();
                item.addProperty("id", answer.id);
                item.addProperty("user", userUrl(request.user));
                item.add("answer", optionsById.get(answer.optionId));
                answers.add(item);
            }
            return TulipServer.Response.json(answers);
        });

        // ValueActivity posts a group's picks as [i]user / [i]answer; a pick replaces the user's
        // earlier answer to the same question.
        server.user("POST", "/api/user_multiple_answers_list/", request -> {
            JsonArray saved = new JsonArray();
            for (int i = 0; request.param("[" + i + "]answer") != null; i++) {
                JsonObject item = saveAnswer(server.store, request.user, optionsById,
                        request.param("[" + i + "]user"), request.param("[" + i + "]answer"));
                if (item == null) {
                    return TulipServer.Response.error(400);
                }
                saved.add(item);
            }
            return TulipServer.Response.json(saved);
        });

        // The value settings answer one question at a time (user / answer), with the same rule.
        server.user("POST", "/api/user_multiple_answers/", request -> {
            JsonObject item = saveAnswer(server.store, request.user, optionsById,
                    request.param("user"), request.param("answer"));
            return item == null ? TulipServer.Response.error(400) : TulipServer.Response.json(item);
        });

        // Another user's profile compares the two users' answers: the questions both answered,
        // with the same option or with different ones. Each item is the target's answer.
        server.user("GET", "/api/get_same_answers_value/", request -> compare(request, server.store, optionsById, true));
        server.user("GET", "/api/get_different_answers_value/", request -> compare(request, server.store, optionsById, false));
    }

    /** Keeps the pick (an option URL) as the user's answer to its question; null if invalid. */
    private static JsonObject saveAnswer(Store store, Store.User user, Map<Integer, JsonObject> optionsById,
                                         String userUrl, String answerUrl) {
        JsonObject option = optionsById.get(lastNumber(answerUrl));
        if (option == null || lastNumber(userUrl) != user.id) {
            return null;
        }
        Store.Answer answer = new Store.Answer();
        answer.id = store.nextId();
        answer.optionId = option.get("id").getAsInt();
        user.answers.put(option.getAsJsonObject("question").get("id").getAsInt(), answer);
        JsonObject item = new JsonObject();
        item.addProperty("id", answer.id);
        item.addProperty("user", userUrl(user));
        item.addProperty("answer", "/api/multiple_choice_answers/" + answer.optionId);
        return item;
    }

    private static TulipServer.Response compare(TulipServer.Request request, Store store,
                                                Map<Integer, JsonObject> optionsById, boolean same) {
        Store.User target = store.users.get(lastNumber(request.param("target")));
        if (target == null) {
            return TulipServer.Response.error(404);
        }
        JsonArray answers = new JsonArray();
        for (Map.Entry<Integer, Store.Answer> entry : target.answers.entrySet()) {
            Store.Answer mine = request.user.answers.get(entry.getKey());
            if (mine != null && (mine.optionId == entry.getValue().optionId) == same) {
                JsonObject item = new JsonObject();
                item.addProperty("id", entry.getValue().id);
                item.addProperty("user", userUrl(target));
                item.add("answer", optionsById.get(entry.getValue().optionId));
                answers.add(item);
            }
        }
        return TulipServer.Response.json(answers);
    }

    static String userUrl(Store.User user) {
        return "/api/users/" + user.id;
    }

    private static String trimSlash(String url) {
        return url != null && url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /** The numeric last segment of a resource URL ("/api/multiple_choice_answers/7" -> 7), else -1. */
    private static int lastNumber(String url) {
        String path = trimSlash(url);
        try {
            return Integer.parseInt(path.substring(path.lastIndexOf('/') + 1));
        } catch (NumberFormatException | NullPointerException e) {
            return -1;
        }
    }
}
