// Stand-in for Firebase Realtime Database (com.google.firebase:firebase-database, not served): the value a
// transaction reads and replaces.
package com.google.firebase.database;

public class MutableData {
    Object value;

    MutableData(Object value) {
        this.value = value;
    }

    /** null when nothing is stored at the path. */
    public <T> T getValue(Class<T> type) {
        return type.cast(ValueMapper.fromTree(value, type));
    }

    public void setValue(Object value) {
        this.value = ValueMapper.toTree(value);
    }
}
