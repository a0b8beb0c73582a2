// Stand-in for the social network the app signs in to: accounts, follows, stories (each may be
// hidden from some accounts) and session cookies, served over HTTP on 127.0.0.1 (port 3010 by
// default) as the app's BackendService and screens call it. Every answer is computed from that state.
// Pictures are not served.
package com.rennelio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads accounts and stories from a JSON object, reading small times as offsets from construction
 * time, then answers HTTP on a pool of eight threads while its state methods synchronize on the
 * instance. A POST login stores a random token under the username. The tray and following routes
 * need that token's cookie and answer 403 without it; the story feed and profile routes need none.
 * The story feed lists active stories even when hidden from the caller, while the tray skips them.
 * Following comes two per page, next_max_id being the next offset. Unmatched paths get 404,
 * bodiless answers {"status":"fail"}, and any exception 400 with an empty object.
 */
public class SocialNetworkStub {

    public static final int DEFAULT_PORT = 3010;

    /** One account of the network. */
    public static class Person {
        public String id;
        public String username;
        public String password;
        public String fullName;
        public String profilePicUrl;
        public boolean isPrivate;
        public final List<String> follows = new ArrayList<>();
    }

    /** One story; times are unix seconds. */
    public static class Story {
        public String id;
        public String owner;
        public long takenAt;
        public long expireDate;
        public String imageUrl;
        public String videoUrl;
        public final List<String> hiddenFrom = new ArrayList<>();
    }

    private final Map<String, Person> people = new LinkedHashMap<>();
    private final List<Story> stories = new ArrayList<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final int port;
    private HttpServer server;
    private ExecutorService executor;

    /** Reads "accounts" and "stories" of the data file (see Stubs). */
    public SocialNetworkStub(JSONObject data, int port) throws JSONException {
        this.port = port;
        long now = now();
        JSONArray accounts = data.optJSONArray("accounts");
        for (int i = 0; accounts != null && i < accounts.length(); i++) {
            JSONObject a = accounts.getJSONObject(i);
            Person p = new Person();
            p.username = a.getString("username");
            p.id = a.optString("id", String.valueOf(1001 + i));
            p.password = a.optString("password", "");
            p.fullName = a.optString("fullName", p.username);
            p.profilePicUrl = a.optString("profilePicUrl", "http://127.0.0.1:" + port + "/pic/" + p.username + ".png");
            p.isPrivate = a.optBoolean("isPrivate", false);
            JSONArray follows = a.optJSONArray("follows");
            for (int j = 0; follows != null && j < follows.length(); j++) {
                p.follows.add(follows.getString(j));
            }
            people.put(p.username, p);
        }
        JSONArray list = data.optJSONArray("stories");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject s = list.getJSONObject(i);
            Story story = new Story();
            story.id = s.optString("id", "s" + (i + 1));
            story.owner = s.getString("owner");
            story.takenAt = time(s.optLong("takenAt", 0), now);
            story.expireDate = s.has("expireDate") ? time(s.getLong("expireDate"), now) : story.takenAt + 86400;
            story.imageUrl = s.optString("imageUrl", "http://127.0.0.1:" + port + "/pic/" + story.id + ".jpg");
            story.videoUrl = s.isNull("videoUrl") ? null : s.optString("videoUrl", null);
            JSONArray hidden = s.optJSONArray("hiddenFrom");
            for (int j = 0; hidden != null && j < hidden.length(); j++) {
                story.hiddenFrom.add(hidden.getString(j));
            }
            stories.add(story);
        }
    }

    /** A time below 10^9 counts from now: -3600 is an hour ago, 3600 an hour from now. */
    static long time(long value, long now) {
        return Math.abs(value) < 1_000_000_000L ? now + value : value;
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    public SocialNetworkStub start() throws IOException {
        server = HttpServer.create();
        server.bind(new InetSocketAddress("127.0.0.1", port), 50);
        executor = Executors.newFixedThreadPool(8);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.setExecutor(executor);
        server.start();
        return this;
    }

    /** Stops the servers; call start and stop from one thread. */
    public void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public int port() {
        return port;
    }

    // ---- state, also used directly by BackendStub ----

    public synchronized Person person(String username) {
        return username == null ? null : people.get(username);
    }

    public synchronized Person personById(String id) {
        for (Person p : people.values()) {
            if (p.id.equals(id)) {
                return p;
            }
        }
        return null;
    }

    /** Makes a session for a right password: returns {"userId","cookie"}, or null. */
    public synchronized JSONObject login(String username, String password) throws JSONException {
        Person p = person(username);
        if (p == null || password == null || !p.password.equals(password)) {
            return null;
        }
        String session = UUID.randomUUID().toString().replace("-", "");
        sessions.put(session, username);
        return new JSONObject().put("userId", p.id).put("cookie", "sessionid=" + session);
    }

    /** The signed-in username of a Cookie header, or null. */
    public synchronized String sessionUser(String cookieHeader) {
        if (cookieHeader == null) {
            return null;
        }
        for (String part : cookieHeader.split(";")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals("sessionid")) {
                return sessions.get(kv[1]);
            }
        }
        return null;
    }

    public synchronized List<Person> following(String username) {
        List<Person> list = new ArrayList<>();
        Person p = person(username);
        for (String name : p == null ? new ArrayList<String>() : p.follows) {
            if (people.containsKey(name)) {
                list.add(people.get(name));
            }
        }
        return list;
    }

    public synchronized int followerCount(String username) {
        int n = 0;
        for (Person p : people.values()) {
            if (p.follows.contains(username)) {
                n++;
            }
        }
        return n;
    }

    /** Active stories of an account, oldest first; viewer null means hidden ones count too. */
    public synchronized List<Story> activeStories(String owner, String viewer) {
        long now = now();
        List<Story> list = new ArrayList<>();
        for (Story s : stories) {
            if (s.owner.equals(owner) && s.takenAt <= now && s.expireDate > now
                    && (viewer == null || !s.hiddenFrom.contains(viewer))) {
                list.add(s);
            }
        }
        return list;
    }

    // ---- HTTP ----

    private void serve(HttpExchange exchange) throws IOException {
        int status;
        JSONObject body;
        try {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            String viewer = sessionUser(exchange.getRequestHeaders().getFirst("Cookie"));
            String[] parts = path.substring(1).split("/");
            body = null;
            status = 200;
            if (path.equals("/accounts/login/") && exchange.getRequestMethod().equals("POST")) {
                JSONObject in = new JSONObject(read(exchange.getRequestBody()));
                body = login(in.optString("username", null), in.optString("password", null));
                if (body == null) {
                    status = 400;
                    body = new JSONObject().put("message", "The password you entered is incorrect.");
                }
            } else if (path.equals("/api/v1/feed/reels_tray/")) {
                if (viewer == null) {
                    status = 403;
                } else {
                    body = new JSONObject().put("tray", tray(viewer));
                }
            } else if (parts.length == 5 && path.startsWith("/api/v1/friendships/") && parts[4].equals("following")) {
                Person p = personById(parts[3]);
                if (viewer == null) {
                    status = 403;
                } else if (p == null) {
                    status = 404;
                } else {
                    body = followingPage(p.username, param(query, "max_id"));
                }
            } else if (parts.length == 6 && path.startsWith("/api/v1/feed/user/") && parts[5].equals("story")) {
                Person p = personById(parts[4]);
                if (p == null) {
                    status = 404;
                } else {
                    body = userStories(p);
                }
            } else if (parts.length == 1 && person(parts[0]) != null) {
                body = profile(person(parts[0]));
            } else {
                status = 404;
            }
            if (body == null) {
                body = new JSONObject().put("status", "fail");
            }
        } catch (Exception e) {
            status = 400;
            body = new JSONObject();
        }
        send(exchange, status, body.toString());
    }

    private synchronized JSONArray tray(String viewer) throws JSONException {
        JSONArray tray = new JSONArray();
        for (Person p : following(viewer)) {
            if (!activeStories(p.username, viewer).isEmpty()) {
                tray.put(new JSONObject().put("id", Long.parseLong(p.id)).put("user", shortUser(p)));
            }
        }
        return tray;
    }

    private synchronized JSONObject followingPage(String username, String maxId) throws JSONException {
        List<Person> all = following(username);
        int from = maxId == null ? 0 : Integer.parseInt(maxId);
        JSONArray users = new JSONArray();
        for (int i = from; i < Math.min(from + 2, all.size()); i++) {
            users.put(shortUser(all.get(i)));
        }
        JSONObject page = new JSONObject().put("users", users);
        if (from + 2 < all.size()) {
            page.put("next_max_id", String.valueOf(from + 2));
        }
        return page;
    }

    private synchronized JSONObject userStories(Person p) throws JSONException {
        JSONArray items = new JSONArray();
        for (Story s : activeStories(p.username, null)) {
            items.put(new JSONObject().put("id", s.id).put("taken_at", s.takenAt)
                    .put("expiring_at", s.expireDate).put("image_url", s.imageUrl)
                    .put("video_url", s.videoUrl == null ? JSONObject.NULL : s.videoUrl));
        }
        JSONObject user = new JSONObject().put("username", p.username).put("full_name", p.fullName)
                .put("profile_pic_url", p.profilePicUrl);
        return new JSONObject().put("items", items).put("user", user);
    }

    private synchronized JSONObject profile(Person p) throws JSONException {
        JSONObject user = new JSONObject().put("id", p.id).put("username", p.username)
                .put("full_name", p.fullName).put("profile_pic_url_hd", p.profilePicUrl)
                .put("is_private", p.isPrivate)
                .put("edge_follow", new JSONObject().put("count", following(p.username).size()))
                .put("edge_followed_by", new JSONObject().put("count", followerCount(p.username)));
        return new JSONObject().put("graphql", new JSONObject().put("user", user));
    }

    static JSONObject shortUser(Person p) throws JSONException {
        return new JSONObject().put("pk", p.id).put("username", p.username).put("full_name", p.fullName)
                .put("profile_pic_url", p.profilePicUrl).put("is_private", p.isPrivate);
    }

    static String param(String query, String name) {
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv[0].equals(name) && kv.length == 2 && !kv[1].isEmpty()) {
                    return kv[1];
                }
            }
        }
        return null;
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
            if (out.size() > 1 << 20) {
                throw new IOException("body too large");
            }
        }
        String text = new String(out.toByteArray(), StandardCharsets.UTF_8).trim();
        return text.isEmpty() ? "{}" : text;
    }

    static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
