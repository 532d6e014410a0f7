// Stand-in for Firebase Realtime Database (com.google.firebase:firebase-database, not served): a path in
// the in-process tree; writes take effect at once (and are saved when persistence is on).
package com.google.firebase.database;

import java.util.Locale;

public class DatabaseReference extends Query {
    private static long lastPushTime;
    private static int pushCount;

    DatabaseReference(FirebaseDatabase database, String path) {
        super(database, path, null);
    }

    /** path may hold several segments separated by "/". */
    public DatabaseReference child(String path) {
        String child = path.replaceAll("^/+|/+$", "").replaceAll("/+", "/");
        return new DatabaseReference(database, this.path.isEmpty() ? child : this.path + "/" + child);
    }

    /** A new child whose key sorts after every key pushed before it. */
    public DatabaseReference push() {
        String key;
        synchronized (DatabaseReference.class) {
            long now = System.currentTimeMillis();
            if (now > lastPushTime) {
                lastPushTime = now;
                pushCount = 0;
            } else {
                pushCount++;
            }
            // Keys here are "P", 13 time digits and a 6-digit count, unlike Firebase's
            // 20-character push ids with random characters.
            key = String.format(Locale.ROOT, "P%013d%06d", lastPushTime, pushCount);
        }
        return child(key);
    }

    public String getKey() {
        return lastSegment(path);
    }

    /** Public fields of objects are written, lists as children "0".."n"; null removes the subtree. */
    public void setValue(Object value) {
        database.set(path, ValueMapper.toTree(value));
    }

    public void removeValue() {
        database.set(path, null);
    }

    /** Runs the handler on the current value; a successful result is written before onComplete. */
    public void runTransaction(final Transaction.Handler handler) {
        final Transaction.Result result;
        final Object committed;
        synchronized (database) {
            MutableData data = new MutableData(database.get(path));
            // Runs exactly once, under the database lock; Firebase may call doTransaction again
            // when the stored value changes meanwhile.
            result = handler.doTransaction(data);
            if (result.success) {
                database.set(path, result.data.value);
            }
            committed = database.get(path);
        }
        final DataSnapshot snapshot = new DataSnapshot(getKey(), committed);
        FirebaseDatabase.post(() -> handler.onComplete(null, result.success, snapshot));
    }
}
