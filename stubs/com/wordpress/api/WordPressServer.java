// Local replacement of the WordPress.com REST API v1.1 (public-api.wordpress.com), which cannot be
// reached here. It answers the one call the app makes — POST /rest/v1.1/sites/{blogId}/posts/new
// with a form body — over plain HTTP on 127.0.0.1, for the OAuth tokens it knows with the site each
// may write to, and keeps the posts it receives. The app is pointed at it through the preference
// "setting.wordPressUrl" (see getUrl()).
package com.wordpress.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * Starts a server on a free loopback port that sends requests under /rest/v1.1/sites/ to handle,
 * which checks the site in the path against the one addToken gave the bearer token, reads the
 * urlencoded form and keeps the post; while unavailable is set, every answer is 500.
 */
public final class WordPressServer {

    /** A post as it was received, with the fields of its form. */
    public static final class Post {
        public final int id;
        public final String blogId;
        public final Map<String, String> fields;

        Post(int id, String blogId, Map<String, String> fields) {
            this.id = id;
            this.blogId = blogId;
            this.fields = fields;
        }
    }

    private final HttpServer server;
    private final Map<String, String> blogOfToken = new ConcurrentHashMap<>();
    public final List<Post> posts = new CopyOnWriteArrayList<>();
    /** While set, every call answers 500. */
    public volatile boolean unavailable;

    public WordPressServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/rest/v1.1/sites/", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    /** Lets the token write posts on the site with the given id. */
    public void addToken(String token, String blogId) {
        blogOfToken.put(token, blogId);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String[] path = exchange.getRequestURI().getPath().split("/");
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            String blogOfCaller = authorization != null && authorization.startsWith("Bearer ")
                    ? blogOfToken.get(authorization.substring(7)) : null;
            if (unavailable) {
                answer(exchange, 500, error("unknown_error", "An error occurred."));
            } else if (path.length != 7 || !path[5].equals("posts") || !path[6].equals("new")
                    || !exchange.getRequestMethod().equals("POST")) {
                answer(exchange, 404, error("unknown_post_route", "No route was found."));
            } else if (!path[4].equals(blogOfCaller)) {
                answer(exchange, 403, error("unauthorized", "User cannot publish posts"));
            } else {
                Map<String, String> fields = new HashMap<>();
                for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    }
                }
                Post post = new Post(posts.size() + 1, path[4], fields);
                posts.add(post);
                // The reply holds only ID, site_ID as a string, title and status, and omits status
                // when the form had none, whereas WordPress.com returns a numeric site_ID, many
                // more fields, and a default status of publish.
                answer(exchange, 200, new JSONObject().put("ID", post.id).put("site_ID", post.blogId)
                        .put("title", fields.get("title")).put("status", fields.get("status")));
            }
        } catch (Exception e) {
            answer(exchange, 400, new JSONObject());
        } finally {
            exchange.close();
        }
    }

    private static JSONObject error(String error, String message) {
        try {
            return new JSONObject().put("error", error).put("message", message);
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
