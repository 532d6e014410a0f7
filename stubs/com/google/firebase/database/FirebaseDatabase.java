// Stand-in for Firebase Realtime Database (com.google.firebase:firebase-database, not served): one
// in-process tree of values (maps of children; leaves String, Long, Boolean), saved to a JSON
// file in the app's files dir once persistence is on. The app context comes from
// WriterApplication.getContext(), as the app never initialises a FirebaseApp itself; one instance
// per application object.
package com.google.firebase.database;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import net.ia.iawriter.application.WriterApplication;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {
    /** Keys that read as 32-bit integers come first, numerically; the others follow as strings. */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Integer x = asIndex(a);
        Integer y = asIndex(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        if (x != null) {
            return -1;
        }
        if (y != null) {
            return 1;
        }
        return a.compareTo(b);
    };

    private static FirebaseDatabase instance;

    private final Context context;
    /** Never changed in place: a write builds new maps along its path, so snapshots can share nodes. */
    private Object root;
    private File file;

    private FirebaseDatabase(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseDatabase getInstance() {
        Context context = WriterApplication.getContext();
        if (instance == null || instance.context != context) {
            instance = new FirebaseDatabase(context);
        }
        return instance;
    }

    /**
     * Can be called at any time here and reloads the tree when the file exists; Firebase throws if
     * it comes after any other use of the instance.
     */
    public synchronized void setPersistenceEnabled(boolean enabled) {
        file = enabled ? new File(context.getFilesDir(), "firebase_database.json") : null;
        if (file != null && file.exists()) {
            try {
                root = fromJson(new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
            } catch (IOException | JSONException e) {
                root = null;
            }
        }
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    static Integer asIndex(String key) {
        try {
            int value = Integer.parseInt(key);
            return String.valueOf(value).equals(key) ? value : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    static String[] segments(String path) {
        return path.isEmpty() ? new String[0] : path.split("/");
    }

    synchronized Object get(String path) {
        Object node = root;
        for (String segment : segments(path)) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(segment) : null;
        }
        return node;
    }

    synchronized void set(String path, Object value) {
        root = with(root, segments(path), 0, value);
        if (file != null) {
            try {
                Files.write(file.toPath(), toJson(root).toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("Cannot save " + file, e);
            }
        }
    }

    /** A copy of node with value at segments[index..]; empty maps vanish. */
    @SuppressWarnings("unchecked")
    private static Object with(Object node, String[] segments, int index, Object value) {
        if (index == segments.length) {
            return value;
        }
        TreeMap<String, Object> copy = new TreeMap<>(KEY_ORDER);
        if (node instanceof Map) {
            copy.putAll((Map<String, Object>) node);
        }
        Object child = with(copy.get(segments[index]), segments, index + 1, value);
        if (child == null) {
            copy.remove(segments[index]);
        } else {
            copy.put(segments[index], child);
        }
        return copy.isEmpty() ? null : copy;
    }

    private static JSONObject toJson(Object node) throws JSONException {
        JSONObject json = new JSONObject();
        if (node instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
                Object value = entry.getValue();
                json.put((String) entry.getKey(), value instanceof Map ? toJson(value) : value);
            }
        } else if (node != null) {
            json.put(".value", node);
        }
        return json;
    }

    private static Object fromJson(JSONObject json) throws JSONException {
        if (json.has(".value")) {
            return leaf(json.get(".value"));
        }
        TreeMap<String, Object> map = new TreeMap<>(KEY_ORDER);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = json.get(key);
            map.put(key, value instanceof JSONObject ? fromJson((JSONObject) value) : leaf(value));
        }
        return map.isEmpty() ? null : map;
    }

    private static Object leaf(Object value) {
        // Every number becomes a Long, so 2.5 loads as 2; Firebase keeps fractional numbers as
        // Double.
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value;
    }
}
