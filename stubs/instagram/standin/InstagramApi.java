/*
 * Runs an HTTP server on a free loopback port that answers Instagram API v1 style requests from
 * state held in memory and loaded from a JSON data file, where every "{root}" becomes the server's
 * own base URL. Each request is parsed and then routed under the object's lock, so load and the
 * follow changes made through the relationship endpoint never overlap a response.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Instagram API v1 (and its sign-in page) that the app's InstagramService calls;
 * serves a data file on 127.0.0.1 for the tests and the start command. Not the real service.
 */
public class InstagramApi {
    private final HttpServer server;
    private final ExecutorService executor;
    private final String root;

    private String token;
    private int pageSize;
    private JSONObject self;
    private JSONObject users;
    private JSONArray media;
    private List<String> followers;
    private List<String> follows;
    private List<String> requested;
    private List<String> blocksMe;

    private InstagramApi() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        root = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Binds a free port on 127.0.0.1, loads the data file and starts serving. */
    public static InstagramApi start(File dataFile) throws IOException {
        InstagramApi api = new InstagramApi();
        try {
            api.load(dataFile);
        } catch (IOException | RuntimeException e) {
            api.stop();
            throw e;
        }
        api.server.start();
        return api;
    }

    public String root() {
        return root;
    }

    public synchronized String token() {
        return token;
    }

    /** Replaces the whole state with the given data file; every "{root}" is replaced by root(). */
    public synchronized void load(File dataFile) throws IOException {
        String text = new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8);
        try {
            JSONObject d = new JSONObject(text.replace("{root}", root));
            token = d.getString("access_token");
            pageSize = d.optInt("page_size", 3);
            self = d.getJSONObject("self");
            users = d.optJSONObject("users") != null ? d.getJSONObject("users") : new JSONObject();
            media = d.optJSONArray("media") != null ? d.getJSONArray("media") : new JSONArray();
            followers = ids(d, "followers");
            follows = ids(d, "follows");
            requested = ids(d, "requested");
            blocksMe = ids(d, "blocks_me");
        } catch (JSONException e) {
            throw new IOException("Bad data file " + dataFile + ": " + e.getMessage(), e);
        }
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private static List<String> ids(JSONObject d, String key) throws JSONException {
        List<String> list = new ArrayList<>();
        JSONArray a = d.optJSONArray(key);
        for (int i = 0; a != null && i < a.length(); i++) list.add(a.getString(i));
        return list;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            while (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
            Map<String, String> params = parse(ex.getRequestURI().getRawQuery());
            if ("POST".equals(method)) params.putAll(parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            synchronized (this) {
                route(ex, method, path, params);
            }
        } catch (JSONException | RuntimeException e) {
            sendError(ex, 500, "APIError", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String method, String path, Map<String, String> p) throws IOException, JSONException {
        boolean get = "GET".equals(method);
        // Instagram's sign-in page asks the user to log in and checks the client; this one
        // redirects at once with the loaded token in the fragment, whatever other parameters are
        // sent.
        if (get && path.equals("/oauth/authorize")) {
            String redirect = p.get("redirect_uri");
            if (redirect == null || redirect.isEmpty()) {
                sendError(ex, 400, "OAuthException", "Missing redirect_uri");
                return;
            }
            ex.getResponseHeaders().set("Location", redirect + "#access_token=" + token);
            ex.sendResponseHeaders(302, -1);
            return;
        }
        String[] s = path.substring(1).split("/");
        if (!s[0].equals("v1")) {
            notFound(ex);
            return;
        }
        if (!token.equals(p.get("access_token"))) {
            sendError(ex, 400, "OAuthAccessTokenException", "The access_token provided is invalid.");
            return;
        }
        if (s.length < 3 || !s[1].equals("users")) {
            notFound(ex);
            return;
        }
        String id = s[2];
        String tail = String.join("/", Arrays.copyOfRange(s, 3, s.length));
        boolean isSelf = id.equals("self") || id.equals(self.getString("id"));
        if (tail.equals("relationship") && (get || "POST".equals(method))) {
            relationship(ex, id, get ? null : p.getOrDefault("action", ""));
        } else if (!get || !(tail.isEmpty() && isSelf || tail.equals("followed-by") || tail.equals("follows") || tail.equals("media/recent"))) {
            notFound(ex);
        } else if (!isSelf) {
            sendError(ex, 400, "APINotFoundError", "this user does not exist");
        } else if (tail.isEmpty()) {
            JSONObject counts = new JSONObject().put("media", self.optInt("media"))
                    .put("follows", follows.size()).put("followed_by", followers.size());
            send(ex, 200, ok(user(self.getString("id"), self).put("counts", counts)));
        } else if (tail.equals("media/recent")) {
            JSONArray out = new JSONArray();
            for (int i = 0; i < media.length(); i++) {
                JSONObject m = media.getJSONObject(i);
                JSONObject images = new JSONObject()
                        .put("thumbnail", new JSONObject().put("url", m.optString("thumbnail")))
                        .put("standard_resolution", new JSONObject().put("url", m.optString("standard")));
                out.put(new JSONObject().put("id", m.getString("id"))
                        .put("comments", new JSONObject().put("count", m.optInt("comments")))
                        .put("likes", new JSONObject().put("count", m.optInt("likes")))
                        .put("images", images));
            }
            send(ex, 200, ok(out));
        } else {
            List<String> list = tail.equals("follows") ? follows : followers;
            // The cursor here is a plain offset into the list, and next_cursor is where the page
            // ends. With page_size 3 and five followers, cursor 0 gives entries 0 to 2 and
            // next_cursor "3"; cursor 3 gives the last two and empty pagination. Instagram returns
            // an opaque cursor together with a next_url, which this leaves out.
            int offset = 0;
            try {
                offset = Math.max(0, Integer.parseInt(p.getOrDefault("cursor", "0")));
            } catch (NumberFormatException ignored) {
                // a bad cursor starts from the beginning
            }
            JSONArray out = new JSONArray();
            int end = Math.min(list.size(), offset + pageSize);
            for (int i = offset; i < end; i++) {
                JSONObject u = users.optJSONObject(list.get(i));
                out.put(user(list.get(i), u != null ? u : new JSONObject()));
            }
            JSONObject pagination = new JSONObject();
            if (end < list.size()) pagination.put("next_cursor", String.valueOf(end));
            send(ex, 200, ok(out).put("pagination", pagination));
        }
    }

    private void relationship(HttpExchange ex, String id, String action) throws IOException, JSONException {
        if (blocksMe.contains(id)) {
            sendError(ex, 400, "APINotAllowedError", "you cannot view this resource");
            return;
        }
        JSONObject u = users.optJSONObject(id);
        if (u == null) {
            sendError(ex, 400, "APINotFoundError", "this user does not exist");
            return;
        }
        if ("follow".equals(action)) {
            List<String> target = u.optBoolean("private") ? requested : follows;
            if (!target.contains(id)) target.add(id);
        } else if ("unfollow".equals(action)) {
            follows.remove(id);
            requested.remove(id);
        } else if (action != null) {
            sendError(ex, 400, "APIInvalidParametersError", "This action is not supported");
            return;
        }
        String out = follows.contains(id) ? "follows" : requested.contains(id) ? "requested" : "none";
        JSONObject data = new JSONObject().put("outgoing_status", out)
                .put("incoming_status", followers.contains(id) ? "followed_by" : "none");
        send(ex, 200, ok(data));
    }

    private static JSONObject user(String id, JSONObject u) throws JSONException {
        return new JSONObject().put("id", id).put("username", u.optString("username"))
                .put("full_name", u.optString("full_name")).put("profile_picture", u.optString("profile_picture"));
    }

    private static JSONObject ok(Object data) throws JSONException {
        return new JSONObject().put("meta", new JSONObject().put("code", 200)).put("data", data);
    }

    private static JSONObject error(int code, String type, String message) throws JSONException {
        return new JSONObject().put("meta", new JSONObject()
                .put("code", code).put("error_type", type).put("error_message", message));
    }

    private static void notFound(HttpExchange ex) throws IOException {
        sendError(ex, 404, "APINotFoundError", "this endpoint does not exist");
    }

    private static void sendError(HttpExchange ex, int code, String type, String message) throws IOException {
        try {
            send(ex, code, error(code, type, message));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static void send(HttpExchange ex, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> map = new HashMap<>();
        if (query == null || query.isEmpty()) return map;
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }
}
