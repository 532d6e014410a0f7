// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth, not served): one local user,
// signed in by the sign-in stand-in and kept in the app's preferences across restarts. The app context
// comes from WriterApplication.getContext(), as the app never initialises a FirebaseApp itself.
package com.google.firebase.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import net.ia.iawriter.application.WriterApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class FirebaseAuth {
    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static FirebaseAuth instance;

    private final Context context;
    private final SharedPreferences preferences;
    private final List<AuthStateListener> listeners = new ArrayList<>();

    private FirebaseAuth(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("firebase_auth", Context.MODE_PRIVATE);
    }

    public static synchronized FirebaseAuth getInstance() {
        Context context = WriterApplication.getContext();
        if (instance == null || instance.context != context) {
            instance = new FirebaseAuth(context);
        }
        return instance;
    }

    /** null until signed in. */
    public FirebaseUser getCurrentUser() {
        String uid = preferences.getString("uid", null);
        return uid == null ? null : new FirebaseUser(uid);
    }

    /** The listener hears the current state once at once, then each sign-in, on the main thread. */
    public synchronized void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        tell(listener);
    }

    /** Signs the local user in, with an id made on the first sign-in. */
    public synchronized void signInAnonymously() {
        if (getCurrentUser() == null) {
            preferences.edit().putString("uid", UUID.randomUUID().toString()).commit();
        }
        for (AuthStateListener listener : listeners) {
            tell(listener);
        }
    }

    private void tell(final AuthStateListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onAuthStateChanged(this));
    }
}
