// Local replacement of the Medium API (api.medium.com), which cannot be reached here. It answers the
// two calls the app makes — GET /v1/me and POST /v1/users/{id}/posts — over plain HTTP on 127.0.0.1,
// for the users it knows by integration token, and keeps the drafts it receives. The app is pointed
// at it through the preference "setting.mediumUrl" (see getUrl()).
package com.medium.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Starts a JSON server on a free loopback port that sends every /v1/ request to handle, which
 * finds the caller by the bearer token given to addUser and keeps accepted drafts in posts; while
 * unavailable is set, every answer is 503.
 */
public final class MediumServer {

    /** A Medium account; a null field is left out of the /v1/me answer. */
    public static final class User {
        public final String id, username, name, url, imageUrl;
        public final boolean mayPost;

        public User(String id, String username, String name, String url, String imageUrl, boolean mayPost) {
            this.id = id;
            this.username = username;
            this.name = name;
            this.url = url;
            this.imageUrl = imageUrl;
            this.mayPost = mayPost;
        }
    }

    /** A post as it was received. */
    public static final class Post {
        public final String id, authorId, title, content, contentFormat, publishStatus;

        /**
         * Only these four fields are kept and none is required, whereas Medium's own create-post
         * call also reads tags, canonicalUrl, license and notifyFollowers and rejects a post
         * lacking title, contentFormat or content.
         */
        Post(String id, String authorId, JSONObject body) {
            this.id = id;
            this.authorId = authorId;
            this.title = body.optString("title", null);
            this.content = body.optString("content", null);
            this.contentFormat = body.optString("contentFormat", null);
            this.publishStatus = body.optString("publishStatus", null);
        }
    }

    private final HttpServer server;
    private final Map<String, User> users = new ConcurrentHashMap<>();
    public final List<Post> posts = new CopyOnWriteArrayList<>();
    /** While set, every call answers 503. */
    public volatile boolean unavailable;

    public MediumServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v1/", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public void addUser(String token, User user) {
        users.put(token, user);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            User user = authorization != null && authorization.startsWith("Bearer ")
                    ? users.get(authorization.substring(7)) : null;
            if (unavailable) {
                answer(exchange, 503, error("Service unavailable.", 503));
            } else if (user == null) {
                answer(exchange, 401, error("Token was invalid.", 6003));
            } else if (path.equals("/v1/me") && exchange.getRequestMethod().equals("GET")) {
                JSONObject data = new JSONObject().put("id", user.id).put("username", user.username)
                        .put("name", user.name).put("url", user.url).put("imageUrl", user.imageUrl);
                answer(exchange, 200, new JSONObject().put("data", data));
            } else if (path.matches("/v1/users/[^/]+/posts") && exchange.getRequestMethod().equals("POST")) {
                String authorId = path.split("/")[3];
                if (!authorId.equals(user.id) || !user.mayPost) {
                    answer(exchange, 403, error("User does not have permission to publish.", 6027));
                    return;
                }
                Post post = new Post(Integer.toHexString(posts.size() + 1), authorId, new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                posts.add(post);
                // The reply leaves out the tags, canonicalUrl and license fields that Medium's own
                // reply carries.
                answer(exchange, 201, new JSONObject().put("data", new JSONObject().put("id", post.id)
                        .put("title", post.title).put("authorId", authorId).put("publishStatus", post.publishStatus)
                        .put("url", user.url + "/" + post.id)));
            } else {
                answer(exchange, 404, error("Not found.", 404));
            }
        } catch (Exception e) {
            answer(exchange, 400, new JSONObject());
        } finally {
            exchange.close();
        }
    }

    private static JSONObject error(String message, int code) {
        try {
            return new JSONObject().put("errors", new JSONArray().put(new JSONObject().put("message", message).put("code", code)));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private static void answer(HttpExchange exchange, int code, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
