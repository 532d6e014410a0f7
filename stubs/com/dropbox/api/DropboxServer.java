// Local replacement of the Dropbox API v2 servers (api.dropboxapi.com, content.dropboxapi.com) and of
// the sign-in page at www.dropbox.com/1/connect, which cannot be reached here. It serves, over plain
// HTTP on 127.0.0.1, the calls the app's Dropbox client makes: files/list_folder, search, get_metadata,
// move, delete, create_folder, upload and download. Files are real files in a folder it owns; paths
// are matched without regard to case, as Dropbox does. Every write gets a new revision, the contents
// of earlier revisions stay downloadable, and errors are HTTP 409 in the API's error form. Only the
// tokens its sign-in page issued are accepted. The app is pointed at it through the preference
// "setting.dropboxUrl" (see getUrl()).
package com.dropbox.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public final class DropboxServer {
    private final HttpServer http;
    private final File root;
    private final Set<String> tokens = new HashSet<>();
    /** Current revision and id of each file, by lower-cased path. */
    private final Map<String, String> revisions = new HashMap<>(), ids = new HashMap<>();
    /** Contents of every revision written here. */
    private final Map<String, byte[]> history = new HashMap<>();
    private long lastRevision = 0x5e1a000000L;
    /** How many calls were received, sign-in page loads included. */
    public final AtomicInteger calls = new AtomicInteger();
    /** While true, every call is dropped unanswered, as when the network is gone. */
    public volatile boolean unreachable;

    private DropboxServer() throws IOException {
        root = Files.createTempDirectory("dropbox").toFile();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static DropboxServer start() throws IOException {
        return new DropboxServer();
    }

    /** The value for "setting.dropboxUrl": it stands for both API hosts and the sign-in page's host. */
    public String getUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        deleteTree(root);
    }

    /** Signs the local user in, as the sign-in page does, and returns the access token it issued. */
    public synchronized String signIn() {
        String token = "sl." + UUID.randomUUID().toString().replace("-", "");
        tokens.add(token);
        return token;
    }

    /** Writes a file (folders are made as needed) as a new revision, which it returns. */
    public synchronized String put(String path, String text) {
        File file = find(path);
        if (file == null) {
            file = new File(makeFolders(parentOf(path)), nameOf(path));
        }
        try {
            return write(file, text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The current text of a file, or null when there is none. */
    public synchronized String read(String path) {
        File file = find(path);
        try {
            return file == null || file.isDirectory() ? null : new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public synchronized String revision(String path) {
        File file = find(path);
        return file == null || file.isDirectory() ? null : revisionOf(file);
    }

    /** True when a file or folder is at the path; the case of its name must match too. */
    public synchronized boolean exists(String path) {
        File file = find(path);
        return file != null && display(file).equals(path);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        if (unreachable) {
            exchange.close();
            return;
        }
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/1/connect")) {
                connect(exchange);
                return;
            }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !tokens.contains(auth.replaceFirst("^Bearer ", ""))) {
                JsonObject error = tag("invalid_access_token");
                send(exchange, 401, json(error("invalid_access_token/", error)), "application/json");
                return;
            }
            byte[] body = exchange.getRequestBody().readAllBytes();
            String header = exchange.getRequestHeaders().getFirst("Dropbox-API-Arg");
            JsonObject arg = JsonParser.parseString(header != null ? header : new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            String operation = path.replaceFirst("^/2/files/", "");
            calls.incrementAndGet();
            JsonElement result;
            switch (operation) {
                case "list_folder": result = listFolder(arg); break;
                case "search": result = search(arg); break;
                case "get_metadata": result = getMetadata(arg); break;
                case "move": result = move(arg); break;
                case "delete": result = delete(arg); break;
                case "create_folder": result = createFolder(arg); break;
                case "upload": result = upload(arg, body); break;
                case "download": download(exchange, arg); return;
                default: send(exchange, 404, "Unknown API function: " + operation, "text/plain"); return;
            }
            send(exchange, 200, json(result), "application/json");
        } catch (ApiError e) {
            send(exchange, 409, json(e.body), "application/json");
        } catch (RuntimeException e) {
            send(exchange, 400, "Error in call to API function: " + e, "text/plain");
        }
    }

    /** The sign-in page: the local user agrees at once and is sent back to the app with a token. */
    private void connect(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        calls.incrementAndGet();
        exchange.getResponseHeaders().set("Location", "db-" + query.get("k") + "://1/connect?oauth_token=oauth2:&oauth_token_secret="
                + signIn() + "&uid=12345&state=" + query.get("state"));
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    private JsonElement listFolder(JsonObject arg) throws ApiError {
        File folder = lookup(string(arg, "path"), "path");
        if (!folder.isDirectory()) {
            throw new ApiError(tag("path", tag("not_folder")));
        }
        JsonArray entries = new JsonArray();
        for (File child : children(folder)) {
            entries.add(metadata(child));
        }
        JsonObject result = new JsonObject();
        result.add("entries", entries);
        // The cursor is built only from the path length, and list_folder/continue falls to the 404
        // below, unlike Dropbox, which serves continue with its cursor.
        result.addProperty("cursor", "cursor-" + display(folder).length());
        // The folder is always listed whole and never recursively: has_more stays false and the
        // recursive and limit arguments are ignored. Dropbox pages large folders and lists
        // subfolders when asked.
        result.addProperty("has_more", false);
        return result;
    }

    /** Search v1 by file name: every word of the query must occur in the name. */
    private JsonElement search(JsonObject arg) throws ApiError {
        File folder = lookup(string(arg, "path"), "path");
        List<String> words = Arrays.asList(string(arg, "query").toLowerCase(Locale.ROOT).trim().split("\\s+"));
        JsonArray matches = new JsonArray();
        collect(folder, words, matches);
        JsonObject result = new JsonObject();
        result.add("matches", matches);
        result.addProperty("more", false);
        // start is the match count and more is always false. The start and max_results arguments
        // and the search mode are ignored, where Dropbox search v1 pages its results and can
        // search file contents.
        result.addProperty("start", matches.size());
        return result;
    }

    private void collect(File folder, List<String> words, JsonArray matches) {
        for (File child : children(folder)) {
            boolean all = true;
            for (String word : words) {
                all &= child.getName().toLowerCase(Locale.ROOT).contains(word);
            }
            if (all) {
                JsonObject match = new JsonObject();
                match.add("match_type", tag("filename"));
                match.add("metadata", metadata(child));
                matches.add(match);
            }
            if (child.isDirectory()) {
                collect(child, words, matches);
            }
        }
    }

    private JsonElement getMetadata(JsonObject arg) throws ApiError {
        // The root gets metadata here too, named after the temporary folder, where Dropbox refuses
        // get_metadata on the root.
        return metadata(lookup(string(arg, "path"), "path"));
    }

    /** Moves or renames a file or folder; a change of case alone is a rename too. */
    private JsonElement move(JsonObject arg) throws ApiError {
        // autorename is not read: a taken target is always a conflict here, where Dropbox picks a
        // new name when asked.
        File from = lookup(string(arg, "from_path"), "from_lookup");
        String to = string(arg, "to_path");
        File existing = find(to);
        if (existing != null && !existing.equals(from)) {
            throw new ApiError(tag("to", tag("conflict", tag(existing.isDirectory() ? "folder" : "file"))));
        }
        File parent = makeFolders(parentOf(to));
        File target = new File(parent, nameOf(to));
        String oldKey = key(from);
        if (!from.renameTo(target)) {
            throw new ApiError(tag("from_write", tag("other")));
        }
        String newKey = key(target);
        for (Map<String, String> map : Arrays.asList(revisions, ids)) {
            for (String k : new ArrayList<>(map.keySet())) {
                if (k.equals(oldKey) || k.startsWith(oldKey + "/")) {
                    map.put(newKey + k.substring(oldKey.length()), map.remove(k));
                }
            }
        }
        return metadata(target);
    }

    private JsonElement delete(JsonObject arg) throws ApiError {
        File file = lookup(string(arg, "path"), "path_lookup");
        JsonObject result = metadata(file);
        String key = key(file);
        for (Map<String, String> map : Arrays.asList(revisions, ids)) {
            map.keySet().removeIf(k -> k.equals(key) || k.startsWith(key + "/"));
        }
        deleteTree(file);
        return result;
    }

    private JsonElement createFolder(JsonObject arg) throws ApiError {
        String path = string(arg, "path");
        File existing = find(path);
        if (existing != null) {
            throw new ApiError(tag("path", tag("conflict", tag(existing.isDirectory() ? "folder" : "file"))));
        }
        JsonObject result = metadata(makeFolders(path));
        result.remove(".tag");
        return result;
    }

    /**
     * Mode "add" (the default) never replaces a file, "overwrite" always does, and "update" only
     * when the given revision is the file's current one. A conflict is refused, or with autorename
     * the text goes to a new name: "a (1).md" for add, "a (conflicted copy).md" for update.
     */
    private JsonElement upload(JsonObject arg, byte[] body) throws ApiError, IOException {
        String path = string(arg, "path");
        JsonElement mode = arg.get("mode");
        String tag = mode == null ? "add" : mode.isJsonPrimitive() ? mode.getAsString() : string(mode.getAsJsonObject(), ".tag");
        File file = find(path);
        boolean conflict = file != null && (file.isDirectory() || tag.equals("add")
                || tag.equals("update") && !string(mode.getAsJsonObject(), "update").equals(revisionOf(file)));
        if (conflict) {
            if (!arg.has("autorename") || !arg.get("autorename").getAsBoolean()) {
                JsonObject error = tag("path");
                error.add("reason", tag("conflict", tag(file.isDirectory() ? "folder" : "file")));
                error.addProperty("upload_session_id", "");
                throw new ApiError(error);
            }
            String name = nameOf(path);
            int dot = name.lastIndexOf('.') > 0 ? name.lastIndexOf('.') : name.length();
            for (int n = 1; find(path) != null; n++) {
                String suffix = tag.equals("update") ? " (conflicted copy" + (n > 1 ? " " + n : "") + ")" : " (" + n + ")";
                path = parentOf(path) + "/" + name.substring(0, dot) + suffix + name.substring(dot);
            }
            file = null;
        }
        if (file == null) {
            file = new File(makeFolders(parentOf(path)), nameOf(path));
        }
        write(file, body);
        return metadata(file);
    }

    /** Sends the asked revision (by default the current one), its metadata in Dropbox-API-Result. */
    private void download(HttpExchange exchange, JsonObject arg) throws ApiError, IOException {
        File file = lookup(string(arg, "path"), "path");
        if (file.isDirectory()) {
            throw new ApiError(tag("path", tag("not_file")));
        }
        JsonObject metadata = metadata(file);
        byte[] data = Files.readAllBytes(file.toPath());
        String rev = arg.has("rev") ? string(arg, "rev") : revisionOf(file);
        if (!rev.equals(revisionOf(file))) {
            data = history.get(rev);
            if (data == null) {
                throw new ApiError(tag("path", tag("not_found")));
            }
            metadata.addProperty("rev", rev);
            metadata.addProperty("size", data.length);
        }
        StringBuilder ascii = new StringBuilder();
        for (char c : json(metadata).toCharArray()) {
            ascii.append(c < 0x80 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        }
        exchange.getResponseHeaders().set("Dropbox-API-Result", ascii.toString());
        send(exchange, 200, data, "application/octet-stream");
    }

    private String write(File file, byte[] data) throws IOException {
        Files.write(file.toPath(), data);
        String rev = String.format("%x", ++lastRevision);
        revisions.put(key(file), rev);
        history.put(rev, data);
        return rev;
    }

    private String revisionOf(File file) {
        return revisions.computeIfAbsent(key(file), k -> String.format("%x", ++lastRevision));
    }

    private JsonObject metadata(File file) {
        JsonObject m = new JsonObject();
        String display = display(file);
        m.addProperty(".tag", file.isDirectory() ? "folder" : "file");
        m.addProperty("name", file.getName());
        m.addProperty("id", ids.computeIfAbsent(key(file), k -> "id:" + UUID.randomUUID().toString().substring(0, 12)));
        m.addProperty("path_lower", display.toLowerCase(Locale.ROOT));
        m.addProperty("path_display", display);
        if (!file.isDirectory()) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            String date = format.format(new Date(file.lastModified()));
            // Both times are the local file's modification time, where Dropbox keeps the
            // client_modified sent with an upload. No content_hash is given either, though Dropbox
            // returns one for files.
            m.addProperty("client_modified", date);
            m.addProperty("server_modified", date);
            m.addProperty("rev", revisionOf(file));
            m.addProperty("size", file.length());
        }
        return m;
    }

    /** The file at a path, found without regard to case, or a 409 "not_found" under the given error tag. */
    private File lookup(String path, String errorTag) throws ApiError {
        File file = find(path);
        if (file == null) {
            throw new ApiError(tag(errorTag, tag("not_found")));
        }
        return file;
    }

    private File find(String path) {
        File file = root;
        for (String name : path.split("/")) {
            if (name.isEmpty()) {
                continue;
            }
            File next = null;
            for (File child : children(file)) {
                if (child.getName().equalsIgnoreCase(name)) {
                    next = child;
                }
            }
            if (next == null) {
                return null;
            }
            file = next;
        }
        return file;
    }

    private File makeFolders(String path) {
        File folder = root;
        for (String name : path.split("/")) {
            if (!name.isEmpty()) {
                File existing = find(display(folder) + "/" + name);
                folder = existing != null ? existing : new File(folder, name);
                folder.mkdir();
            }
        }
        return folder;
    }

    private static File[] children(File folder) {
        File[] children = folder.listFiles();
        if (children == null) {
            return new File[0];
        }
        Arrays.sort(children);
        return children;
    }

    private String display(File file) {
        return file.equals(root) ? "" : "/" + root.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
    }

    private String key(File file) {
        return display(file).toLowerCase(Locale.ROOT);
    }

    private static String parentOf(String path) {
        return path.substring(0, Math.max(path.lastIndexOf('/'), 0));
    }

    private static String nameOf(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private static String string(JsonObject object, String name) {
        return object.has(name) ? object.get(name).getAsString() : "";
    }

    private static JsonObject tag(String tag) {
        JsonObject object = new JsonObject();
        object.addProperty(".tag", tag);
        return object;
    }

    /** {".tag": tag, tag: value}, the form of a union member that carries a value. */
    private static JsonObject tag(String tag, JsonObject value) {
        JsonObject object = tag(tag);
        object.add(tag, value);
        return object;
    }

    private static JsonObject error(String summary, JsonObject error) {
        JsonObject body = new JsonObject();
        body.addProperty("error_summary", summary);
        body.add("error", error);
        return body;
    }

    private static String json(JsonElement element) {
        return element.toString();
    }

    private static void send(HttpExchange exchange, int status, String body, String type) throws IOException {
        send(exchange, status, body.getBytes(StandardCharsets.UTF_8), type);
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void deleteTree(File file) {
        for (File child : children(file)) {
            deleteTree(child);
        }
        file.delete();
    }

    /** A 409 answer: the error union, and its summary built from the tags along the way. */
    private static final class ApiError extends Exception {
        final JsonObject body;

        ApiError(JsonObject error) {
            StringBuilder summary = new StringBuilder();
            for (JsonObject e = error; e != null; ) {
                String t = string(e, ".tag");
                summary.append(t).append('/');
                JsonElement inner = e.has(t) ? e.get(t) : e.get("reason");
                e = inner != null && inner.isJsonObject() ? inner.getAsJsonObject() : null;
            }
            body = error(summary + ".", error);
        }
    }
}
