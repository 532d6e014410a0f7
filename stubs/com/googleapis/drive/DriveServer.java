// Local replacement of the Google Drive v3 REST API (www.googleapis.com/drive/v3/ and its upload endpoint
// upload/drive/v3/), which cannot be reached here. It answers the calls the app's Drive client makes —
// files list (q with parents, name, mimeType, trashed and fullText terms; pages), get (fields, alt=media),
// create (folders, and resumable uploads with content), update (name, trashed, addParents/removeParents,
// new content; PATCH or POST with X-HTTP-Method-Override) — over plain HTTP on 127.0.0.1, in the JSON the
// Drive client parses. It keeps the files' bytes in a temporary folder it owns, with ids, parents,
// revisions and modified times in memory, and accepts the bearer token the account sign-in stand-in gives
// its account. The app is pointed at it through the preference "setting.driveUrl" (see getUrl()).
package com.googleapis.drive;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DriveServer {
    public static final String FOLDER = "application/vnd.google-apps.folder";

    /** One Drive item: a folder, or a file whose bytes are kept in the server's folder under its id. */
    public static final class Item {
        public final String id;
        public String name, mimeType, headRevisionId;
        public List<String> parents = new ArrayList<>();
        public boolean trashed;
        public long modifiedTime;

        Item(String id, String name, String mimeType) {
            this.id = id;
            this.name = name;
            this.mimeType = mimeType;
            this.modifiedTime = System.currentTimeMillis();
        }
    }

    private static final String QUOTED = "'((?:[^'\\\\]|\\\\.)*)'";
    private static final Pattern TRASHED = Pattern.compile("trashed\\s*=\\s*(true|false)");
    private static final Pattern IN_PARENTS = Pattern.compile(QUOTED + "\\s+in\\s+parents");
    private static final Pattern FIELD = Pattern.compile("(name|mimeType)\\s*(=|!=)\\s*" + QUOTED);
    private static final Pattern FULL_TEXT = Pattern.compile("fullText\\s+contains\\s+" + QUOTED);

    private final HttpServer server;
    private final File folder;
    private final String token;
    private final Map<String, Item> items = new LinkedHashMap<>();
    private final Map<String, String[]> uploads = new HashMap<>();
    private int counter;
    public final String rootId;

    /** Serves the Drive of the account whose name the account sign-in stand-in turns into a token. */
    public DriveServer(String accountName) throws IOException {
        token = "local-token-" + accountName;
        folder = Files.createTempDirectory("drive").toFile();
        folder.deleteOnExit();
        rootId = newId();
        items.put(rootId, new Item(rootId, "My Drive", FOLDER));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The root URL the Drive client is given (its services live under drive/v3/ and upload/drive/v3/). */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        for (File file : folder.listFiles()) {
            file.delete();
        }
        folder.delete();
    }

    public synchronized String addFolder(String parentId, String name) {
        return add(parentId, name, FOLDER, null).id;
    }

    public synchronized String addFile(String parentId, String name, String text) throws IOException {
        return add(parentId, name, "text/plain", text.getBytes(StandardCharsets.UTF_8)).id;
    }

    /** A change made elsewhere: new content, a new head revision. */
    public synchronized void setText(String id, String text) throws IOException {
        write(items.get(id), text.getBytes(StandardCharsets.UTF_8));
    }

    public synchronized String text(String id) throws IOException {
        return new String(Files.readAllBytes(new File(folder, id).toPath()), StandardCharsets.UTF_8);
    }

    public synchronized Item item(String id) {
        return items.get(id.equals("root") ? rootId : id);
    }

    /** The names of the items in a folder that are not trashed. */
    public synchronized List<String> names(String parentId) {
        List<String> names = new ArrayList<>();
        for (Item item : items.values()) {
            if (!item.trashed && item.parents.contains(item(parentId).id)) {
                names.add(item.name);
            }
        }
        return names;
    }

    /** The item that is not trashed at a path such as "/Notes/a.md", or null. */
    public synchronized Item find(String path) {
        Item current = items.get(rootId);
        for (String name : path.substring(1).split("/")) {
            Item next = null;
            for (Item item : items.values()) {
                if (!item.trashed && item.name.equals(name) && item.parents.contains(current.id)) {
                    next = item;
                }
            }
            if (next == null) {
                return null;
            }
            current = next;
        }
        return current;
    }

    private String newId() {
        return String.format(Locale.ROOT, "1d%04dXq", ++counter);
    }

    private Item add(String parentId, String name, String mimeType, byte[] content) {
        Item item = new Item(newId(), name, mimeType);
        item.parents.add(item(parentId).id);
        items.put(item.id, item);
        if (content != null) {
            write(item, content);
        }
        return item;
    }

    private void write(Item item, byte[] content) {
        try {
            Files.write(new File(folder, item.id).toPath(), content);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        item.headRevisionId = "0B" + item.id + "r" + (++counter);
        item.modifiedTime = System.currentTimeMillis();
    }

    private JSONObject json(Item item) throws Exception {
        SimpleDateFormat rfc3339 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        rfc3339.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONObject json = new JSONObject().put("kind", "drive#file").put("id", item.id).put("name", item.name)
                .put("mimeType", item.mimeType).put("parents", new JSONArray(item.parents))
                .put("trashed", item.trashed).put("modifiedTime", rfc3339.format(item.modifiedTime));
        File content = new File(folder, item.id);
        if (item.headRevisionId != null) {
            json.put("headRevisionId", item.headRevisionId).put("size", String.valueOf(content.length()));
        }
        return json;
    }

    /** Keeps only the named fields, such as "nextPageToken, files(id, name)". */
    private static JSONObject select(JSONObject json, String fields) throws Exception {
        JSONObject result = new JSONObject();
        int depth = 0, start = 0;
        for (int i = 0; i <= fields.length(); i++) {
            char c = i < fields.length() ? fields.charAt(i) : ',';
            depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            if (c == ',' && depth == 0) {
                String field = fields.substring(start, i).trim();
                start = i + 1;
                int open = field.indexOf('(');
                String key = open < 0 ? field : field.substring(0, open).trim();
                if (!json.has(key)) {
                    continue;
                }
                if (open < 0) {
                    result.put(key, json.get(key));
                } else {
                    JSONArray all = json.getJSONArray(key), some = new JSONArray();
                    for (int n = 0; n < all.length(); n++) {
                        some.put(select(all.getJSONObject(n), field.substring(open + 1, field.length() - 1)));
                    }
                    result.put(key, some);
                }
            }
        }
        return result;
    }

    private static String unquote(String value) {
        return value.replaceAll("\\\\(.)", "$1");
    }

    /** Whether an item meets every "and" term of a files.list query; an unknown term is refused. */
    private boolean matches(Item item, String q) throws IOException {
        List<String> terms = new ArrayList<>();
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < q.length(); i++) {
            if (quoted && q.charAt(i) == '\\') {
                i++;
            } else if (q.charAt(i) == '\'') {
                quoted = !quoted;
            } else if (!quoted && q.startsWith(" and ", i)) {
                terms.add(q.substring(start, i));
                start = i + 5;
            }
        }
        terms.add(q.substring(start));
        for (String term : terms) {
            term = term.trim();
            Matcher m;
            if ((m = TRASHED.matcher(term)).matches()) {
                if (item.trashed != Boolean.parseBoolean(m.group(1))) {
                    return false;
                }
            } else if ((m = IN_PARENTS.matcher(term)).matches()) {
                if (!item.parents.contains(item(unquote(m.group(1))).id)) {
                    return false;
                }
            } else if ((m = FIELD.matcher(term)).matches()) {
                String value = m.group(1).equals("name") ? item.name : item.mimeType;
                if (value.equals(unquote(m.group(3))) != m.group(2).equals("=")) {
                    return false;
                }
            } else if ((m = FULL_TEXT.matcher(term)).matches()) {
                // Matches any case-insensitive substring of the name or content, so "ote" finds
                // "Notes"; Drive's full-text search matches words instead.
                String word = unquote(m.group(1)).toLowerCase(Locale.ROOT);
                if (!item.name.toLowerCase(Locale.ROOT).contains(word) && (item.headRevisionId == null
                        || !text(item.id).toLowerCase(Locale.ROOT).contains(word))) {
                    return false;
                }
            } else {
                // An "or", "not", "name contains" or date comparison lands here and gets 400,
                // though Drive accepts those terms.
                throw new IllegalArgumentException("Invalid Value: " + term);
            }
        }
        return true;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            synchronized (this) {
                serve(exchange);
            }
        } catch (Exception e) {
            try {
                fail(exchange, e instanceof IllegalArgumentException ? 400 : 500, e.toString());
            } catch (Exception ignored) {
            }
        } finally {
            exchange.close();
        }
    }

    private void serve(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        String method = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        method = method != null ? method : exchange.getRequestMethod();
        if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            fail(exchange, 401, "Invalid Credentials");
            return;
        }
        InputStream body = exchange.getRequestBody();
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            body = new GZIPInputStream(body);
        }
        byte[] content = body.readAllBytes();
        String fields = query.get("fields");
        Matcher file = Pattern.compile("/(upload/)?drive/v3/files(?:/([^/]+))?").matcher(path);
        if (!file.matches()) {
            fail(exchange, 404, "Not Found");
            return;
        }
        Item item = file.group(2) == null ? null : item(file.group(2));
        if (file.group(2) != null && item == null) {
            fail(exchange, 404, "File not found: " + file.group(2));
        } else if (file.group(1) != null && method.equals("PUT")) {
            // The content of a resumable upload, sent to the session URL the initiation gave.
            String[] session = uploads.remove(query.get("upload_id"));
            if (session == null) {
                fail(exchange, 404, "Upload session not found");
                return;
            }
            Item target = session[0] != null ? item(session[0]) : add("root", "Untitled", "application/octet-stream", null);
            update(target, new JSONObject(session[1]), query);
            // The body is taken as the whole content in one request; Content-Range chunks and the
            // 308 reply Drive gives between them are not handled.
            write(target, content);
            answer(exchange, 200, respond(json(target), session[2]));
        } else if (file.group(1) != null) {
            if (!"resumable".equals(query.get("uploadType"))) {
                // uploadType media or multipart gets 400 here, though Drive accepts both.
                throw new IllegalArgumentException("Unsupported uploadType " + query.get("uploadType"));
            }
            String id = String.valueOf(++counter);
            uploads.put(id, new String[]{item == null ? null : item.id,
                    content.length == 0 ? "{}" : new String(content, StandardCharsets.UTF_8), fields});
            exchange.getResponseHeaders().set("Location", getUrl() + "upload/drive/v3/files?uploadType=resumable&upload_id=" + id);
            answer(exchange, 200, null);
        } else if (item == null && method.equals("GET")) {
            list(exchange, query, fields);
        } else if (item == null && method.equals("POST")) {
            JSONObject metadata = new JSONObject(new String(content, StandardCharsets.UTF_8));
            Item created = add("root", "Untitled", metadata.optString("mimeType", "application/octet-stream"),
                    metadata.optString("mimeType").equals(FOLDER) ? null : new byte[0]);
            update(created, metadata, query);
            answer(exchange, 200, respond(json(created), fields));
        } else if (method.equals("GET") && "media".equals(query.get("alt"))) {
            byte[] bytes = item.headRevisionId == null ? null : Files.readAllBytes(new File(folder, item.id).toPath());
            if (bytes == null) {
                fail(exchange, 403, "Only files with binary content can be downloaded.");
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", item.mimeType);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } else if (method.equals("GET")) {
            answer(exchange, 200, respond(json(item), fields));
        } else if (method.equals("PATCH")) {
            update(item, new JSONObject(content.length == 0 ? "{}" : new String(content, StandardCharsets.UTF_8)), query);
            answer(exchange, 200, respond(json(item), fields));
        } else {
            // DELETE, which Drive serves by removing the item for good, gets 405 here.
            fail(exchange, 405, "Method not allowed");
        }
    }

    private static JSONObject respond(JSONObject json, String fields) throws Exception {
        return select(json, fields != null ? fields : "kind, id, name, mimeType");
    }

    private void list(HttpExchange exchange, Map<String, String> query, String fields) throws Exception {
        String q = query.get("q");
        List<Item> found = new ArrayList<>();
        for (Item item : items.values()) {
            if (!item.id.equals(rootId) && (q == null || matches(item, q))) {
                found.add(item);
            }
        }
        int size = query.containsKey("pageSize") ? Math.min(Integer.parseInt(query.get("pageSize")), 1000) : 100;
        // The page token is just the index of the page's first item, such as "100" for the second
        // page of 100; Drive's tokens are opaque.
        int from = query.containsKey("pageToken") ? Integer.parseInt(query.get("pageToken")) : 0;
        JSONArray page = new JSONArray();
        for (int i = from; i < Math.min(from + size, found.size()); i++) {
            page.put(json(found.get(i)));
        }
        JSONObject result = new JSONObject().put("kind", "drive#fileList").put("incompleteSearch", false).put("files", page);
        if (from + size < found.size()) {
            result.put("nextPageToken", String.valueOf(from + size));
        }
        answer(exchange, 200, select(result, fields != null ? fields
                : "kind, incompleteSearch, nextPageToken, files(kind, id, name, mimeType)"));
    }

    /** Applies name, mimeType, parents and trashed from the metadata, and addParents/removeParents. */
    private void update(Item item, JSONObject metadata, Map<String, String> query) throws Exception {
        if (metadata.has("name")) {
            item.name = metadata.getString("name");
        }
        if (metadata.has("mimeType")) {
            item.mimeType = metadata.getString("mimeType");
        }
        // Drive refuses parents in an update body and takes it only on create; here it replaces
        // the parents either way.
        if (metadata.has("parents")) {
            item.parents.clear();
            for (int i = 0; i < metadata.getJSONArray("parents").length(); i++) {
                item.parents.add(item(metadata.getJSONArray("parents").getString(i)).id);
            }
        }
        if (metadata.has("trashed")) {
            item.trashed = metadata.getBoolean("trashed");
        }
        if (query.containsKey("removeParents")) {
            item.parents.removeAll(Arrays.asList(query.get("removeParents").split(",")));
        }
        if (query.containsKey("addParents")) {
            for (String parent : query.get("addParents").split(",")) {
                item.parents.add(item(parent).id);
            }
        }
    }

    private static void fail(HttpExchange exchange, int code, String message) throws IOException {
        try {
            answer(exchange, code, new JSONObject().put("error", new JSONObject().put("code", code).put("message", message)
                    .put("errors", new JSONArray().put(new JSONObject().put("domain", "global").put("message", message)))));
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
    }

    private static void answer(HttpExchange exchange, int code, JSONObject body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
