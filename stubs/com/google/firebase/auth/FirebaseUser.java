// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth, not served): the local user.
package com.google.firebase.auth;

public class FirebaseUser {
    private final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }
}
