// Stand-in for the app's own backend: the /api HTTP JSON addresses on 127.0.0.1:3008 and the
// socket.io server on 127.0.0.1:3138, as the app's BackendService calls them. It keeps users,
// tokens, follow lists, queries (who looked at whom), subscriptions, products and story hiders,
// and computes every answer from them and from the social network stand-in (a direct reference).
package com.rennelio.stubs;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.AuthorizationListener;
import com.corundumstudio.socketio.AuthorizationResult;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.HandshakeData;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.Transport;
import com.corundumstudio.socketio.listener.DataListener;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.SecretKey;

import static com.rennelio.stubs.SocialNetworkStub.now;

public class BackendStub {

    public static final int DEFAULT_PORT = 3008;
    public static final int DEFAULT_SOCKET_PORT = 3138;

    /** Key of the story hider picture JWS (the backend's protocol). */
    static final SecretKey KEY = Keys.hmacShaKeyFor("REPLACE_WITH_32_BYTE_SIGNING_KEY".getBytes(StandardCharsets.UTF_8));

    /** An app user. */
    static class User {
        String id;
        String username;
        String cookie;
        String loginCode;
        boolean hideMe;
        boolean checkCompleted;
        boolean autoRenew;
        JSONArray followList;
        JSONArray checkList = new JSONArray();
        final List<Hider> hiders = new ArrayList<>();
    }

    /** One hiding: a social account hid its stories from a user between startDate and endDate (0 = still). */
    static class Hider {
        String username;
        long startDate;
        long endDate;
    }

    private final SocialNetworkStub social;
    private final int port;
    private final int socketPort;
    private final JSONObject products;
    private final JSONObject storyHidersProducts;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> tokens = new LinkedHashMap<>();
    private final Map<String, List<String>> subscriptions = new HashMap<>();
    private final List<String[]> queries = new ArrayList<>();
    private HttpServer server;
    private ExecutorService executor;
    private SocketIOServer socketServer;

    /** Reads "appUsers", "queries", "products" and "storyHidersProducts" of the data file (see Stubs). */
    public BackendStub(JSONObject data, SocialNetworkStub social, int port, int socketPort) throws JSONException {
        this.social = social;
        this.port = port;
        this.socketPort = socketPort;
        JSONArray appUsers = data.optJSONArray("appUsers");
        for (int i = 0; appUsers != null && i < appUsers.length(); i++) {
            user(appUsers.getString(i));
        }
        JSONArray list = data.optJSONArray("queries");
        for (int i = 0; list != null && i < list.length(); i++) {
            addQuery(list.getJSONObject(i).getString("from"), list.getJSONObject(i).getString("to"));
        }
        products = periods(data.optJSONObject("products"));
        storyHidersProducts = periods(data.optJSONObject("storyHidersProducts"));
    }

    private static JSONObject periods(JSONObject given) throws JSONException {
        JSONObject result = new JSONObject();
        for (String period : new String[] {"weekly", "monthly", "yearly"}) {
            JSONArray list = given == null ? null : given.optJSONArray(period);
            result.put(period, list == null ? new JSONArray() : new JSONArray(list.toString()));
        }
        return result;
    }

    public BackendStub start() throws IOException {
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

        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(socketPort);
        config.setBossThreads(1);
        config.setWorkerThreads(2);
        // Long polling only. netty-socketio answers a websocket upgrade probe with one noop on the
        // poll; when that noop reaches a poll which the client then renews, the client keeps
        // waiting on the new poll and holds its packets until the next ping, 25 s later.
        config.setTransports(Transport.POLLING);
        config.getSocketConfig().setReuseAddress(true);
        config.setAuthorizationListener(new AuthorizationListener() {
            @Override
            public AuthorizationResult getAuthorizationResult(HandshakeData data) {
                return usernameOf(data.getSingleUrlParam("token")) != null
                        ? AuthorizationResult.SUCCESSFUL_AUTHORIZATION : AuthorizationResult.FAILED_AUTHORIZATION;
            }
        });
        socketServer = new SocketIOServer(config);
        socketServer.addEventListener("save-story-hider-tasks", Object.class, new DataListener<Object>() {
            @Override
            public void onData(SocketIOClient client, Object data, AckRequest ack) throws Exception {
                String username = usernameOf(client.getHandshakeData().getSingleUrlParam("token"));
                if (username == null) {
                    client.disconnect();
                    return;
                }
                int count = saveStoryHiderTasks(username, new JSONObject(new Gson().toJson(data)));
                Map<String, Object> answer = new HashMap<>();
                answer.put("storyHiders", count);
                client.sendEvent("story-hiders-check-completed", answer);
            }
        });
        try {
            socketServer.start();
        } catch (Exception e) {
            stop();
            throw new IOException("socket.io server could not start on port " + socketPort, e);
        }
        return this;
    }

    /** Stops the servers; call start and stop from one thread. */
    public void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
        if (socketServer != null) {
            socketServer.stop();
            socketServer = null;
        }
    }

    // ---- Java calls for tests ----

    /** Adds a subscription ("whoLooked", "hiddenMode", "allInOne", "storyHiders", ...) to a user. */
    public synchronized void giveSubscription(String username, String productId) {
        if (!subscriptions.containsKey(username)) {
            subscriptions.put(username, new ArrayList<String>());
        }
        subscriptions.get(username).add(productId);
    }

    /** Records that one account looked at another. */
    public synchronized void addQuery(String from, String to) {
        queries.add(new String[] {from, to});
    }

    /** The newest token of a user, or null before the user signed in. */
    public synchronized String token(String username) {
        String found = null;
        for (Map.Entry<String, String> e : tokens.entrySet()) {
            if (e.getValue().equals(username)) {
                found = e.getKey();
            }
        }
        return found;
    }

    /** The user as GET /api/user gives it, or null for no such app user. */
    public synchronized JSONObject userJson(String username) throws JSONException {
        return users.containsKey(username) ? userJson(users.get(username), token(username)) : null;
    }

    /** The stored follow list (a copy), or null when none is stored. */
    public synchronized JSONArray followList(String username) throws JSONException {
        User u = users.get(username);
        return u == null || u.followList == null ? null : new JSONArray(u.followList.toString());
    }

    /** The accounts of the user's last "save-story-hider-tasks" (a copy). */
    public synchronized JSONArray checkList(String username) throws JSONException {
        User u = users.get(username);
        return u == null ? null : new JSONArray(u.checkList.toString());
    }

    public synchronized boolean isStoryHidersCheckCompleted(String username) {
        return users.containsKey(username) && users.get(username).checkCompleted;
    }

    /** Usernames of the accounts that hide their stories from the user now. */
    public synchronized List<String> activeStoryHiders(String username) {
        List<String> list = new ArrayList<>();
        for (Hider h : users.containsKey(username) ? users.get(username).hiders : Collections.<Hider>emptyList()) {
            if (h.endDate == 0) {
                list.add(h.username);
            }
        }
        return list;
    }

    // ---- state ----

    private synchronized User user(String username) {
        User u = users.get(username);
        if (u == null) {
            u = new User();
            u.username = username;
            u.id = UUID.randomUUID().toString().replace("-", "").substring(0, 24);
            u.loginCode = UUID.randomUUID().toString().substring(0, 6);
            users.put(username, u);
        }
        return u;
    }

    private synchronized String usernameOf(String token) {
        return token == null ? null : tokens.get(token);
    }

    private synchronized boolean has(String username, String... productIds) {
        List<String> held = subscriptions.get(username);
        for (String id : productIds) {
            if (held != null && held.contains(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * What "save-story-hider-tasks" does: stores the check list {"accounts":[...]}, updates the
     * user's story hiders and marks the check completed; returns the count of active hiders.
     */
    public synchronized int saveStoryHiderTasks(String username, JSONObject data) throws JSONException {
        User u = user(username);
        JSONArray accounts = data.optJSONArray("accounts");
        u.checkList = accounts == null ? new JSONArray() : accounts;
        for (int i = 0; i < u.checkList.length(); i++) {
            JSONObject a = u.checkList.getJSONObject(i);
            SocialNetworkStub.Person p = social.personById(a.optString("id", ""));
            if (p == null) {
                p = social.person(a.optString("username", null));
            }
            if (p == null) {
                continue;
            }
            boolean hides = a.optBoolean("skip", false) && !social.activeStories(p.username, null).isEmpty();
            Hider active = null;
            for (Hider h : u.hiders) {
                if (h.username.equals(p.username) && h.endDate == 0) {
                    active = h;
                }
            }
            if (hides && active == null) {
                active = new Hider();
                active.username = p.username;
                active.startDate = now();
                u.hiders.add(active);
            } else if (!hides && active != null) {
                active.endDate = now();
            }
        }
        u.checkCompleted = true;
        return activeStoryHiders(username).size();
    }

    // ---- JSON ----

    private JSONObject account(SocialNetworkStub.Person p) throws JSONException {
        return new JSONObject().put("id", p.id).put("username", p.username)
                .put("fullName", p.fullName).put("full_name", p.fullName)
                .put("profilePicUrl", p.profilePicUrl).put("profile_pic_url", p.profilePicUrl)
                .put("isPrivate", p.isPrivate).put("is_private", p.isPrivate);
    }

    private JSONObject userJson(User u, String token) throws JSONException {
        SocialNetworkStub.Person p = social.person(u.username);
        JSONObject json = p == null ? new JSONObject().put("username", u.username) : account(p);
        return json.put("_id", u.id).put("token", token == null ? JSONObject.NULL : token)
                .put("valKey", u.cookie == null ? JSONObject.NULL : u.cookie)
                .put("loginCode", u.loginCode).put("hideMe", u.hideMe)
                .put("isStoryHidersCheckCompleted", u.checkCompleted).put("autoRenewStoryHiders", u.autoRenew)
                .put("followCount", social.following(u.username).size())
                .put("followerCount", social.followerCount(u.username));
    }

    private JSONArray friends(User u) throws JSONException {
        JSONArray list = new JSONArray();
        for (int i = 0; u.followList != null && i < u.followList.length(); i++) {
            String name = u.followList.getJSONObject(i).optString("username", "");
            if (!name.equals(u.username) && users.containsKey(name) && social.person(name) != null) {
                list.put(account(social.person(name)));
            }
        }
        return list;
    }

    /** Accounts looked at by me (mine = true) or that looked at me; hideMe users are not shown as lookers. */
    private JSONArray queries(String me, boolean mine) throws JSONException {
        JSONArray list = new JSONArray();
        List<String> seen = new ArrayList<>();
        for (int i = queries.size() - 1; i >= 0; i--) {
            String[] q = queries.get(i);
            String other = mine ? q[1] : q[0];
            boolean hidden = !mine && users.containsKey(other) && users.get(other).hideMe;
            if (q[mine ? 0 : 1].equals(me) && !hidden && !seen.contains(other) && social.person(other) != null) {
                seen.add(other);
                list.put(account(social.person(other)));
            }
        }
        return list;
    }

    private JSONObject storyHiders(User u) throws JSONException {
        boolean hide = !has(u.username, "storyHiders");
        JSONArray list = new JSONArray();
        for (Hider h : u.hiders) {
            SocialNetworkStub.Person p = social.person(h.username);
            String picture = Jwts.builder().setPayload(p.profilePicUrl).signWith(KEY).compact();
            list.put(new JSONObject().put("id", p.id).put("username", p.username).put("fullName", p.fullName)
                    .put("profilePicUrl", picture).put("startDate", h.startDate).put("endDate", h.endDate)
                    .put("isPrivate", p.isPrivate).put("hide", hide));
        }
        return new JSONObject().put("storyHiders", list).put("stalkerCount", activeStoryHiders(u.username).size())
                .put("isStoryHidersCheckCompleted", u.checkCompleted).put("hide", hide);
    }

    private JSONArray stories(SocialNetworkStub.Person p) throws JSONException {
        JSONArray list = new JSONArray();
        for (SocialNetworkStub.Story s : social.activeStories(p.username, null)) {
            Object video = s.videoUrl == null ? JSONObject.NULL : s.videoUrl;
            list.put(new JSONObject().put("id", s.id).put("takenAt", s.takenAt).put("expireDate", s.expireDate)
                    .put("videoUrl", video).put("video", s.videoUrl != null).put("videoSrc", video)
                    .put("displaySrc", s.imageUrl).put("url", s.imageUrl)
                    .put("account", new JSONObject().put("username", p.username).put("full_name", p.fullName)
                            .put("profile_pic_url", p.profilePicUrl))
                    .put("user", new JSONObject().put("username", p.username)));
        }
        return list;
    }

    // ---- HTTP ----

    private void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject body;
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            JSONObject in = new JSONObject(SocialNetworkStub.read(exchange.getRequestBody()));
            synchronized (this) {
                if (path.equals("/api/connect-account/v2") && method.equals("POST")) {
                    body = connect(in.optString("username", null), in.optString("password", null));
                    if (!body.has("token")) {
                        status = 401;
                    }
                } else if (!path.startsWith("/api/")) {
                    status = 404;
                    body = new JSONObject().put("message", "not found");
                } else if (usernameOf(exchange.getRequestHeaders().getFirst("Authorization")) == null) {
                    status = 401;
                    body = new JSONObject().put("message", "unauthorized");
                } else {
                    String token = exchange.getRequestHeaders().getFirst("Authorization");
                    body = route(method, path, in, users.get(usernameOf(token)), token);
                    if (body.has("status")) {
                        status = body.getInt("status");
                        body.remove("status");
                    }
                }
            }
        } catch (Exception e) {
            status = 400;
            body = new JSONObject();
        }
        SocialNetworkStub.send(exchange, status, body.toString());
    }

    private JSONObject connect(String username, String password) throws JSONException {
        JSONObject session = social.login(username, password);
        if (session == null) {
            return new JSONObject().put("message", "Wrong username or password.");
        }
        User u = user(username);
        u.cookie = session.getString("cookie");
        if (u.followList == null) {
            u.followList = new JSONArray();
            for (SocialNetworkStub.Person p : social.following(username)) {
                u.followList.put(account(p));
            }
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, username);
        return new JSONObject().put("token", token).put("user", userJson(u, token));
    }

    private JSONObject route(String method, String path, JSONObject in, User u, String token) throws JSONException {
        String me = u.username;
        boolean post = method.equals("POST");
        String[] parts = path.split("/");
        if (path.equals("/api/user")) {
            return new JSONObject().put("user", userJson(u, token));
        } else if (path.equals("/api/dashboard")) {
            SocialNetworkStub.Person p = social.person(me);
            JSONObject profile = new JSONObject().put("username", me)
                    .put("profilePicUrl", p == null ? JSONObject.NULL : p.profilePicUrl)
                    .put("fullName", p == null ? JSONObject.NULL : p.fullName)
                    .put("followerCount", social.followerCount(me)).put("followCount", social.following(me).size())
                    .put("rennelioFriends", friends(u).length()).put("queriesToMe", queries(me, false).length())
                    .put("queries", queries(me, true).length())
                    .put("storyHiders", new JSONObject().put("isCompleted", u.checkCompleted)
                            .put("active", String.valueOf(activeStoryHiders(me).size())));
            return new JSONObject().put("profile", profile);
        } else if (path.equals("/api/dashboard/rennelioFriends")) {
            return new JSONObject().put("friends", friends(u));
        } else if (path.equals("/api/dashboard/queriesToMe")) {
            if (!has(me, "whoLooked", "allInOne")) {
                return new JSONObject().put("status", 405).put("message", "whoLooked needed");
            }
            return new JSONObject().put("queries", queries(me, false));
        } else if (path.equals("/api/dashboard/queries")) {
            return new JSONObject().put("queries", queries(me, true));
        } else if (path.equals("/api/web/user/hidden-mode")) {
            return new JSONObject().put("hiddenMode", has(me, "hiddenMode", "allInOne"));
        } else if (path.equals("/api/web/user/hide-me") && post) {
            if (in.getBoolean("hideMe") && !has(me, "allInOne")) {
                return new JSONObject().put("status", 405).put("message", "allInOne needed");
            }
            u.hideMe = in.getBoolean("hideMe");
            return new JSONObject().put("hideMe", u.hideMe);
        } else if (path.equals("/api/dashboard/story-hiders")) {
            return storyHiders(u);
        } else if (path.equals("/api/user/followList")) {
            return new JSONObject().put("followList", u.followList == null ? new JSONArray() : u.followList);
        } else if (path.equals("/api/update-follow-list") && post) {
            u.followList = in.getJSONArray("followList");
            return new JSONObject().put("followList", u.followList);
        } else if (path.equals("/api/user/storyHidersCheckListWithDetails")) {
            return new JSONObject().put("storyHidersCheckList", u.checkList);
        } else if (path.equals("/api/user/changeStoryHidersRenewal") && post) {
            u.autoRenew = in.getBoolean("autoRenewStoryHiders");
            return new JSONObject().put("autoRenewStoryHiders", u.autoRenew);
        } else if (path.equals("/api/subscriptions")) {
            JSONArray subs = new JSONArray();
            List<String> held = subscriptions.get(me);
            for (String id : held == null ? Collections.<String>emptyList() : held) {
                subs.put(new JSONObject().put("title", id).put("expiresAt", LocalDate.now().plusDays(30).toString()));
            }
            return new JSONObject().put("subs", subs);
        } else if (path.equals("/api/products")) {
            return new JSONObject().put("products", products);
        } else if (path.equals("/api/products/story-hiders")) {
            return new JSONObject().put("products", storyHidersProducts);
        } else if (parts.length == 5 && parts[2].equals("story") && parts[4].equals("view")) {
            SocialNetworkStub.Person p = social.personById(parts[3]);
            if (p == null) {
                return new JSONObject().put("status", 404).put("message", "no such account");
            }
            return new JSONObject().put("stories", stories(p));
        }
        return new JSONObject().put("status", 404).put("message", "not found");
    }
}
