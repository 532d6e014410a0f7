// Stand-in for Firebase Realtime Database (com.google.firebase:firebase-database, not served): receives a
// read of the in-process tree on the main thread.
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
