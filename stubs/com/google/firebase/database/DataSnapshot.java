// Stand-in for Firebase Realtime Database (com.google.firebase:firebase-database, not served): the data
// at one path when it was read.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public boolean exists() {
        return value != null;
    }

    /** The children in key order. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot((String) entry.getKey(), entry.getValue()));
            }
        }
        return children;
    }

    /** A new object of type (public no-arg constructor and public fields), a leaf, or null. */
    public <T> T getValue(Class<T> type) {
        // A value that does not fit the type throws IllegalArgumentException here, where Firebase
        // throws a DatabaseException.
        return type.cast(ValueMapper.fromTree(value, type));
    }

    public String getKey() {
        return key;
    }
}
