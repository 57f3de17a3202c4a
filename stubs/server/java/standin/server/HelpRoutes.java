/*
 * Stand-in backend (see TulipServer): the help centre and reports. The old FAQ groups and the help
 * centre's articles, tags, problem tree and solutions are plain seed files (faq.json,
 * help_centre.json); inquiries, feedback, support requests with their uploaded images, and profile
 * reports are kept here as they were posted (reports about a chat partner are ChatRoutes').
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HelpRoutes {

    /** An inquiry, feedback or support request, as posted. */
    public static class Request {
        public int id;
        public int userId;
        /** 7/8 support requests (8 with images), 9 feedback, 1-6 the old inquiry's reasons. */
        public int type;
        public String title;
        public String content;
        public String returnEmail;
        public String problemPath;
        /** The uploaded images the request names, in its order. */
        public final List<byte[]> images = new ArrayList<>();
        public String created;
    }

    /** A report about another member's profile. */
    public static class Report {
        public int reporter;
        public int target;
        public int type;
        public String created;
    }

    public final List<Request> requests = new ArrayList<>();
    public final List<Report> reports = new ArrayList<>();
    /** Images uploaded for a request: file id -> {owner id, bytes}. */
    final Map<Integer, Object[]> uploads = new HashMap<>();

    private static final Map<Store, HelpRoutes> STATES = new HashMap<>();

    public static synchronized HelpRoutes of(Store store) {
        return STATES.computeIfAbsent(store, s -> new HelpRoutes());
    }

    static void register(TulipServer server) {
        Store store = server.store;
        HelpRoutes state = of(store);

        // FAQActivity: a bare array of groups.
        server.anon("GET", "/api/faq_groups/", request ->
                TulipServer.Response.json(Store.seed("faq").getAsJsonArray("groups")));

        // FAQ2MainActivity: every article with its tags, and the tag list.
        server.anon("GET", "/api/faq2/get_entire_articles/", request -> {
            JsonObject help = Store.seed("help_centre");
            JsonArray articles = new JsonArray();
            for (JsonElement element : help.getAsJsonArray("articles")) {
                JsonObject article = element.getAsJsonObject();
                JsonArray tags = new JsonArray();
                for (JsonElement tagId : article.getAsJsonArray("tag_ids")) {
                    JsonObject tag = byId(help.getAsJsonArray("tags"), tagId.getAsInt());
                    if (tag != null) {
                        tags.add(tag);
                    }
                }
                article.remove("tag_ids");
                if ("1".equals(request.param("with_tags"))) {
                    article.add("tags", tags);
                }
                articles.add(article);
            }
            return TulipServer.Response.ok("articles", articles);
        });
        server.anon("GET", "/api/faq2/get_tag_list/", request -> {
            return TulipServer.Response.ok("tags", Store.seed("help_centre").getAsJsonArray("tags"));
        });

        // FAQ2ProblemActivity: a problem with its children, from the root (id 0) to the leaves.
        server.anon("GET", "/api/faq2/get_problem/", request ->
                problem(request.intParam("id", -1)));
        server.anon("GET", "/api/faq2/get_problem_bug_report/", request ->
                problem(Store.seed("help_centre").get("bugReportRoot").getAsInt()));

        // FAQ2SolutionActivity
        server.anon("GET", "/api/faq2/get_solution/", request -> {
            for (JsonElement element : Store.seed("help_centre").getAsJsonArray("solutions")) {
                JsonObject solution = element.getAsJsonObject();
                if (solution.get("keyword").getAsString().equals(request.param("keyword"))) {
                    solution.addProperty("status", 0);
                    return TulipServer.Response.json(solution);
                }
            }
            return TulipServer.Response.status(1, "no such solution");
        });

        // FAQ2RequestActivity: each image is uploaded first and named by its file_id in the request.
        server.user("POST", "/api/faq2/post_qna_file/", request -> {
            byte[] image = request.files.get("image");
            if (image == null || image.length == 0) {
                return TulipServer.Response.status(1, "no image");
            }
            int id = store.nextId();
            state.uploads.put(id, new Object[]{request.user.id, image});
            JsonObject answer = new JsonObject();
            answer.addProperty("status", 0);
            answer.addProperty("file_id", id);
            return TulipServer.Response.json(answer);
        });
        // FAQ2RequestActivity (types 7, 8) and FAQ2FeedbackActivity (9).
        server.user("POST", "/api/faq2/post_qna/", request -> {
            int type = request.intParam("type", 0);
            String content = request.param("content", "").trim();
            if (content.isEmpty() || (type == 7 || type == 8) && content.length() < Store.seed("help_centre").get("minRequestLength").getAsInt()) {
                return TulipServer.Response.status(1, "the content is too short");
            }
            Request saved = state.newRequest(store, request.user, type, request.param("title"), content);
            saved.returnEmail = request.param("return_email");
            saved.problemPath = request.param("problem_path");
            for (JsonElement fileId : JsonParser.parseString(request.param("file_ids_json", "[]")).getAsJsonArray()) {
                Object[] upload = state.uploads.get(fileId.getAsInt());
                if (upload == null || (int) upload[0] != request.user.id) {
                    state.requests.remove(saved);
                    return TulipServer.Response.status(2, "an image is missing, upload it again");
                }
                saved.images.add((byte[]) upload[1]);
            }
            return TulipServer.Response.status(0);
        });
        // QnaActivity: the old 1:1 inquiry.
        server.user("POST", "/api/qnas/", request -> {
            Request saved = state.newRequest(store, request.user, request.intParam("type", 0),
                    request.param("title"), request.param("content", "").trim());
            JsonObject answer = new JsonObject();
            answer.addProperty("url", request.base + "/api/qnas/" + saved.id);
            answer.addProperty("title", saved.title);
            answer.addProperty("content", saved.content);
            answer.addProperty("created", saved.created);
            return TulipServer.Response.json(answer);
        });

        // ProfileReportActivity: the reasons of a category, and a report (1 if made before).
        server.user("POST", "/api/accounts/profile_report_list/", request -> {
            JsonArray list = Store.seed("report_reasons").getAsJsonArray(request.param("report_category", "0"));
            JsonObject answer = new JsonObject();
            answer.addProperty("status", list == null ? 1 : 0);
            answer.add("report_list", list == null ? new JsonArray() : list);
            return TulipServer.Response.json(answer);
        });
        server.user("POST", "/api/accounts/send_profile_report/", request -> {
            int target = request.intParam("target_id", 0);
            if (!store.users.containsKey(target)) {
                return TulipServer.Response.status(-1, "no such member");
            }
            for (Report report : state.reports) {
                if (report.reporter == request.user.id && report.target == target) {
                    return TulipServer.Response.status(1, "reported already");
                }
            }
            state.newReport(request.user, target, request.intParam("report_type", 0));
            return TulipServer.Response.status(0);
        });
    }

    private Request newRequest(Store store, Store.User user, int type, String title, String content) {
        Request saved = new Request();
        saved.id = store.nextId();
        saved.userId = user.id;
        saved.type = type;
        saved.title = title;
        saved.content = content;
        saved.created = LocalDateTime.now().withNano(0).toString();
        requests.add(saved);
        return saved;
    }

    private Report newReport(Store.User user, int target, int type) {
        Report report = new Report();
        report.reporter = user.id;
        report.target = target;
        report.type = type;
        report.created = LocalDateTime.now().withNano(0).toString();
        reports.add(report);
        return report;
    }

    /** The problem of the seed's tree with its children; is_leaf and depth follow from the tree. */
    private static TulipServer.Response problem(int id) {
        JsonArray problems = Store.seed("help_centre").getAsJsonArray("problems");
        JsonObject problem = node(problems, id);
        if (problem == null) {
            return TulipServer.Response.status(1, "no such problem");
        }
        JsonArray children = new JsonArray();
        for (JsonElement element : problems) {
            if (element.getAsJsonObject().get("parent_id").getAsInt() == id) {
                children.add(node(problems, element.getAsJsonObject().get("id").getAsInt()));
            }
        }
        problem.add("children", children);
        problem.addProperty("status", 0);
        return TulipServer.Response.json(problem);
    }

    private static JsonObject node(JsonArray problems, int id) {
        JsonObject problem = byId(problems, id);
        if (problem == null) {
            return null;
        }
        boolean leaf = true;
        for (JsonElement element : problems) {
            leaf &= element.getAsJsonObject().get("parent_id").getAsInt() != id;
        }
        int depth = 0;
        for (JsonObject up = byId(problems, problem.get("parent_id").getAsInt()); up != null;
             up = byId(problems, up.get("parent_id").getAsInt())) {
            depth++;
        }
        JsonObject json = problem.deepCopy();
        json.addProperty("is_leaf", leaf);
        json.addProperty("depth", depth);
        if (!json.has("solution_keyword")) {
            json.addProperty("solution_keyword", "");
        }
        return json;
    }

    private static JsonObject byId(JsonArray list, int id) {
        for (JsonElement element : list) {
            if (element.getAsJsonObject().get("id").getAsInt() == id) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }
}
