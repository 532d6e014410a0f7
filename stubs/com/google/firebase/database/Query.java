// Stand-in for Firebase Realtime Database (com.google.firebase:firebase-database, not served): a read of
// one path of the in-process tree, children in key order, optionally from a start key on.
package com.google.firebase.database;

import java.util.Map;
import java.util.TreeMap;

public class Query {
    final FirebaseDatabase database;
    final String path;
    private final String startKey;

    Query(FirebaseDatabase database, String path, String startKey) {
        this.database = database;
        this.path = path;
        this.startKey = startKey;
    }

    /** Children are always kept in key order, so this only narrows the type. */
    public Query orderByKey() {
        // Firebase throws on a second orderBy call; this just copies the query.
        return new Query(database, path, startKey);
    }

    /** Keeps the children whose key is at or after key. */
    public Query startAt(String key) {
        // Always compares keys; without orderByKey Firebase compares priorities.
        return new Query(database, path, key);
    }

    /** Calls the listener once, later on the main thread, with the data as it is now. */
    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        Object value = database.get(path);
        if (startKey != null && value instanceof Map) {
            TreeMap<String, Object> tail = new TreeMap<>(((TreeMap<String, Object>) value).tailMap(startKey, true));
            value = tail.isEmpty() ? null : tail;
        }
        final DataSnapshot snapshot = new DataSnapshot(lastSegment(path), value);
        FirebaseDatabase.post(() -> listener.onDataChange(snapshot));
    }

    static String lastSegment(String path) {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }
}
