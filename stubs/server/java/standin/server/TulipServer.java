/*
 * Stand-in for the app's backend server, which can't be had here. A small HTTP server on
 * 127.0.0.1 (com.sun.net.httpserver), in memory: it keeps what the app posts and answers in the
 * JSON shapes that TulipApi's callers read. It sets the `sessionid` / `csrftoken` cookies the
 * client looks for. Paths and verbs are those TulipApi sends; each area's routes are in a class of
 * its own (StartRoutes, AccountRoutes, ...), registered in start().
 *
 * Run alone: java standin.server.TulipServer [port]; the app is pointed at it with the system
 * property tulip.server=127.0.0.1:<port> (see README).
 */
package standin.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TulipServer {

    /** One request, parsed: query and form fields in params, uploaded files in files. */
    public static class Request {
        public String method;
        public String path;
        public Matcher match;
        public final Map<String, String> params = new HashMap<>();
        public final Map<String, byte[]> files = new HashMap<>();
        public JsonObject json;
        public Map<String, String> cookies = new HashMap<>();
        public Store.User user;
        /** http://host:port of this server, as the app reached it. */
        public String base;

        public String param(String name) {
            return params.get(name);
        }

        public String param(String name, String fallback) {
            String value = params.get(name);
            return value == null ? fallback : value;
        }

        public int intParam(String name, int fallback) {
            try {
                return Integer.parseInt(params.get(name));
            } catch (NumberFormatException | NullPointerException e) {
                return fallback;
            }
        }

        public int pathInt(int group) {
            return Integer.parseInt(match.group(group));
        }
    }

    /** An answer: a status code, a body and its type, and cookies to set. */
    public static class Response {
        public int code = 200;
        public String contentType = "application/json; charset=utf-8";
        public byte[] body;
        public final List<String> setCookies = new ArrayList<>();

        public static Response json(Object body) {
            Response response = new Response();
            String text = body instanceof JsonElement ? body.toString() : GSON.toJson(body);
            response.body = text.getBytes(StandardCharsets.UTF_8);
            return response;
        }

        public static Response status(int status) {
            JsonObject body = new JsonObject();
            body.addProperty("status", status);
            return json(body);
        }

        /** status 0 with the one entry the caller reads. */
        public static Response ok(String key, JsonElement value) {
            JsonObject body = new JsonObject();
            body.addProperty("status", 0);
            body.add(key, value);
            return json(body);
        }

        public static Response status(int status, String detail) {
            JsonObject body = new JsonObject();
            body.addProperty("status", status);
            body.addProperty("detail", detail);
            return json(body);
        }

        public static Response error(int code) {
            Response response = json(new JsonObject());
            response.code = code;
            return response;
        }

        public static Response text(String contentType, String text) {
            Response response = new Response();
            response.contentType = contentType;
            response.body = text.getBytes(StandardCharsets.UTF_8);
            return response;
        }

        public static Response bytes(String contentType, byte[] body) {
            Response response = new Response();
            response.contentType = contentType;
            response.body = body;
            return response;
        }
    }

    public interface Handler {
        Response handle(Request request) throws Exception;
    }

    private static class Route {
        final String method;
        final Pattern pattern;
        final boolean needsUser;
        final Handler handler;

        Route(String method, String path, boolean needsUser, Handler handler) {
            this.method = method;
            this.pattern = Pattern.compile(path);
            this.needsUser = needsUser;
            this.handler = handler;
        }
    }

    public static final Gson GSON = new Gson();

    public final Store store = new Store();
    private final List<Route> routes = new ArrayList<>();
    private HttpServer http;

    /** A route open to anyone. */
    public void anon(String method, String path, Handler handler) {
        routes.add(new Route(method, path, false, handler));
    }

    /** A route that needs the session of a logged-in user (403 without it). */
    public void user(String method, String path, Handler handler) {
        routes.add(new Route(method, path, true, handler));
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public TulipServer start(int port) throws IOException {
        StartRoutes.register(this);
        AccountRoutes.register(this);
        NiceAuthRoutes.register(this);
        SignupRoutes.register(this);
        ValueRoutes.register(this);
        PhotoRoutes.register(this);
        CardRoutes.register(this);
        SearchRoutes.register(this);
        ProfileRoutes.register(this);
        StoreRoutes.register(this);
        SettingsRoutes.register(this);
        EmailAuthRoutes.register(this);
        HelpRoutes.register(this);
        ChatRoutes.register(this);
        PromptRoutes.register(this);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newFixedThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, "tulip-server");
            thread.setDaemon(true);
            return thread;
        }));
        http.createContext("/", this::serve);
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    /** Sets a new session for the user on this response: the app keeps it as its login. */
    public void login(Response response, Store.User user) {
        String session = UUID.randomUUID().toString().replace("-", "");
        store.sessions.put(session, user.id);
        response.setCookies.add("sessionid=" + session + "; Path=/; HttpOnly");
    }

    private void serve(HttpExchange exchange) throws IOException {
        Response response;
        try {
            Request request = parse(exchange);
            response = dispatch(request);
            if (!request.cookies.containsKey("csrftoken")) {
                response.setCookies.add("csrftoken=" + UUID.randomUUID().toString().replace("-", "") + "; Path=/");
            }
        } catch (Exception e) {
            e.printStackTrace();
            response = Response.error(500);
        }
        for (String cookie : response.setCookies) {
            exchange.getResponseHeaders().add("Set-Cookie", cookie);
        }
        exchange.getResponseHeaders().set("Content-Type", response.contentType);
        byte[] body = response.body == null ? new byte[0] : response.body;
        exchange.sendResponseHeaders(response.code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private Response dispatch(Request request) throws Exception {
        for (Route route : routes) {
            if (!route.method.equals(request.method)) {
                continue;
            }
            Matcher matcher = route.pattern.matcher(request.path);
            if (!matcher.matches()) {
                continue;
            }
            request.match = matcher;
            if (route.needsUser && request.user == null) {
                return Response.error(403);
            }
            synchronized (store) {
                return route.handler.handle(request);
            }
        }
        log("no route: " + request.method + " " + request.path);
        return Response.error(404);
    }

    private Request parse(HttpExchange exchange) throws IOException {
        Request request = new Request();
        request.method = exchange.getRequestMethod();
        request.path = exchange.getRequestURI().getRawPath();
        request.base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        parseForm(exchange.getRequestURI().getRawQuery(), request.params);
        String cookieHeader = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookieHeader != null) {
            for (String part : cookieHeader.split(";")) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2) {
                    request.cookies.put(pair[0], pair[1]);
                }
            }
        }
        Integer userId = store.sessions.get(request.cookies.get("sessionid"));
        request.user = userId == null ? null : store.users.get(userId);

        byte[] body = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null || body.length == 0) {
            return request;
        }
        if (type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(body, StandardCharsets.UTF_8), request.params);
        } else if (type.startsWith("application/json")) {
            JsonElement element = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            if (element.isJsonObject()) {
                request.json = element.getAsJsonObject();
                for (Map.Entry<String, JsonElement> entry : request.json.entrySet()) {
                    if (entry.getValue().isJsonPrimitive()) {
                        request.params.put(entry.getKey(), entry.getValue().getAsString());
                    }
                }
            }
        } else if (type.startsWith("multipart/form-data")) {
            Multipart.parse(type, body, request.params, request.files);
        }
        return request;
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            into.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    /** The lines written by log(), in order, for a test to read. */
    public static final List<String> LOG = java.util.Collections.synchronizedList(new ArrayList<>());

    /** What a real server would send elsewhere (SMS, mail) is written here, for a run to read. */
    public static void log(String line) {
        LOG.add(line);
        System.out.println("[stand-in server] " + line);
    }

    public static void main(String[] args) throws Exception {
        TulipServer server = new TulipServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        log("listening on 127.0.0.1:" + server.port());
        Thread.currentThread().join();
    }
}
