/*
 * Connects the writer to a Firebase Realtime Database for shared texts: it creates text records,
 * keeps the signed-in user's text count, and rebuilds a text's content from its stored edit
 * history. Loading is a chain of single-value reads: loadText fetches the checkpoint,
 * applyCheckpoint fetches the history from that point, and applyHistory replays the operations and
 * hands the result to the TextCallback. currentUser holds the text count and is mirrored to shared
 * preferences, so a value survives restarts. It is refreshed on sign-in and on each created text.
 */
package net.ia.iawriter.firebase;

import android.content.Intent;
import android.content.SharedPreferences;

import androidx.annotation.Keep;
import androidx.appcompat.app.AppCompatActivity;

import com.firebase.ui.auth.AuthUI;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Exclude;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.IgnoreExtraProperties;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.ia.iawriter.R;
import net.ia.iawriter.application.WriterApplication;

import unnamed.AesStringCipher;

public class CollaborationHelper implements FirebaseAuth.AuthStateListener {

    @Keep
    public static class FirebaseUser {
        public int textCount;

        public FirebaseUser() {

        }

        public FirebaseUser(int textCount) {
            this.textCount = textCount;
        }
    }

    @IgnoreExtraProperties
    @Keep
    public static class FirebaseText {
        public boolean locked;
        public String owner;
        public String source_fs;
        public String source_directory;
        public String content;
        /**
         * Neither constructor sets this field, yet loadText uses it as the key under texts, so it
         * must be set before loading.
         */
        public String id;
        public boolean changed;
        public FirebaseText() {
            locked = false;
            changed = false;
        }
        public FirebaseText(String owner, String source_fs, String source_directory, String content) {
            AesStringCipher cipher = new AesStringCipher();
            this.locked = false;
            this.changed = false;
            this.owner = owner;
            this.source_fs = cipher.encrypt(source_fs);
            this.source_directory = cipher.encrypt(source_directory);
            this.content = content;
        }
        @Exclude
        public String getSourceDirectory() {
            AesStringCipher cipher = new AesStringCipher();
            return source_directory == null? null : cipher.transform(source_directory);
        }
        @Exclude
        public String getSourceFs() {
            AesStringCipher cipher = new AesStringCipher();
            return source_fs == null? null : cipher.transform(source_fs);
        }
    }

    // Field names match the keys stored in the database.
    @Keep
    public static class FirebaseCheckpoint {
        public String a;
        public String id;
        /**
         * Only the first element is read, as the text the history replay starts from; a null or
         * empty list makes loading replay the whole history instead.
         */
        public List<String> o;
    }

    // Field names match the keys stored in the database.
    @Keep
    public static class FirebaseTransformation {
        public String a;
        /**
         * Replayed by applyHistory: whole numbers arrive as Long, and anything that is neither
         * Long nor String is ignored.
         */
        public List<Object> o;
        public long t;
    }

    private final DatabaseReference database;
    private final WriterApplication application;
    private FirebaseUser currentUser;

    /**
     * Persistence must be enabled before the database instance is used in any other way. The
     * Firebase library throws if it is set after a reference has been taken, so this constructor
     * can run only once per process.
     */
    public CollaborationHelper(WriterApplication application) {
        FirebaseDatabase.getInstance().setPersistenceEnabled(true);
        this.application = application;
        database = FirebaseDatabase.getInstance().getReference();
        // Until a profile is read after sign-in, the count comes from the preferences backup,
        // which is -1 when nothing has been saved.
        currentUser = new FirebaseUser(getTextCountBackup());
        FirebaseAuth.getInstance().addAuthStateListener(this);
    }

    private void saveTextCountBackup(int count) {
        SharedPreferences.Editor editor = application.preferences.edit();
        editor.putInt("setting.textCountBackup", count);
        editor.apply();
    }

    /**
     * Flags that another activity is opening, then launches FirebaseUI sign-in with email, Google,
     * phone and Facebook providers and a logo and theme matching day, night or abyss mode. The
     * outcome comes back to the activity under request code 125.
     */
    public static void startSignIn(WriterApplication application, AppCompatActivity activity) {
        application.otherActivityStarted = true;
        Intent signInIntent = AuthUI.getInstance()
                .createSignInIntentBuilder()
                .setLogo(application.isNightMode()? R.drawable.ia_logo_night  : R.drawable.ia_logo_day)
                .setAvailableProviders(Arrays.asList(
                        new AuthUI.IdpConfig.EmailBuilder().build(),
                        new AuthUI.IdpConfig.GoogleBuilder().build(),
                        new AuthUI.IdpConfig.PhoneBuilder().build(),
                        new AuthUI.IdpConfig.FacebookBuilder().build()))
                .setTheme(application.isNightMode()? application.isNightModeAbyss()? R.style.FirebaseUIThemeAbyss : R.style.FirebaseUIThemeNight : R.style.FirebaseUIThemeDay)
                .build();
        activity.startActivityForResult(signInIntent, 125);
    }

    public interface TextCallback {
        void onTextLoaded(FirebaseText text);
    }

    /**
     * Chooses the replay start. With a checkpoint whose first o entry is present, only history
     * keys from checkpoint.id onward are read, in key order, and replay starts from that entry.
     * Otherwise the whole history is replayed from an empty string. A cancelled read reports null.
     */
    private void applyCheckpoint(FirebaseText text, DatabaseReference textDB, FirebaseCheckpoint checkpoint, TextCallback callback) {
        if (checkpoint != null && checkpoint.o != null && !checkpoint.o.isEmpty() && checkpoint.o.get(0) != null) {
            textDB.child("history").orderByKey().startAt(checkpoint.id).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    applyHistory(text, checkpoint.o.get(0), dataSnapshot, true, callback);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    if (callback != null) {
                        callback.onTextLoaded(null);
                    }
                }
            });
        } else {
            textDB.child("history").orderByKey().addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    applyHistory(text, "", dataSnapshot, false, callback);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    if (callback != null) {
                        callback.onTextLoaded(null);
                    }
                }
            });
        }
    }

    /**
     * Replays the history children in key order, stores the result in text with changed cleared,
     * and passes text on. When justStartingPoint is true the first child is skipped; the startAt
     * query includes the entry keyed by checkpoint.id. With no checkpoint and no history, text is
     * returned untouched. This path calls the callback without a null check, so loadText needs a
     * non-null callback.
     */
    private void applyHistory(FirebaseText text, String initial, DataSnapshot history, boolean justStartingPoint, TextCallback callback) {
        if (justStartingPoint || history.exists()) {
            StringBuilder content = new StringBuilder(initial);
            for (DataSnapshot transformationSnapshot : history.getChildren()) {
                FirebaseTransformation transformation = transformationSnapshot.getValue(FirebaseTransformation.class);
                if (transformation != null && transformation.o != null && !justStartingPoint) {
                    // Each transformation walks a cursor from position 0. Example on "abc" with o
                    // = [1, "X", -1, 1]: the cursor moves to 1; "X" is inserted, giving "aXbc"
                    // with the cursor at 2; -1 deletes one char, giving "aXc"; and 1 moves the
                    // cursor to 3.
                    long cursorIndex = 0;
                    // Non-positive numbers delete at the cursor, positive numbers move it forward, strings are inserted
                    for (int index = 0; index < transformation.o.size(); index++) {
                        Object element = transformation.o.get(index);
                        if (element == null) {
                            continue;
                        }
                        if (element.getClass()==Long.class) {
                            long op = (Long)element;
                            if (op <= 0) {
                                if (cursorIndex < 0 || cursorIndex > content.length()) {
                                    continue;
                                }
                                // Zero deletes nothing. A count larger than the text, such as -10
                                // on a 4-char text, deletes through to the end, and no deletion
                                // passes the end.
                                long end = op < -content.length() ? content.length() : Math.min(content.length(), cursorIndex - op);
                                content.delete((int)cursorIndex, (int)end);
                                continue;
                            }
                            cursorIndex += op;
                        } else if (element.getClass()==String.class) {
                            String op = (String)element;
                            if (cursorIndex < 0 || cursorIndex > content.length()) {
                                continue;
                            }
                            content.insert((int)cursorIndex, op);
                            cursorIndex += op.length();
                        }
                    }
                    // A transformation must leave its cursor exactly at the text's end. Otherwise
                    // replay stops there and the content built so far is returned.
                    if (cursorIndex != content.length()) {
                        break;
                    }
                } else {
                    justStartingPoint = false;
                }
            }
            text.content = content.toString();
            text.changed = false;
            callback.onTextLoaded(text);
        } else {
            callback.onTextLoaded(text);
        }
    }

    private int getTextCountBackup() {
        return application.preferences.getInt("setting.textCountBackup", -1);
    }

    public int getTextCount() {
        return currentUser.textCount;
    }

    /**
     * Writes metadata under a fresh random UUID and appends that id to the owner's list under a
     * push key, which orders entries by creation time. The id is returned without waiting for any
     * write.
     */
    public String createText(final FirebaseText text) {
        String id = UUID.randomUUID().toString();
        database.child("texts").child(id).child("metadata").setValue(text);
        DatabaseReference ownerList = database.child("owners").child(text.owner);
        String key = ownerList.push().getKey();
        ownerList.child(key).setValue(id);
        // Increments profiles/<owner>.textCount, starting from 0 when no profile exists, so a
        // first text gives 1. The library may run doTransaction more than once, first on cached or
        // null data, so currentUser and the backup follow each attempt. Completion and errors are
        // not acted on.
        database.child("profiles").child(text.owner).runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                FirebaseUser profile = mutableData.getValue(FirebaseUser.class);

                if (profile == null) {
                    profile = new FirebaseUser();
                }
                profile.textCount += 1;
                currentUser = profile;
                saveTextCountBackup(profile.textCount);
                mutableData.setValue(profile);
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {}
        });
        return id;
    }

    @Override
    public void onAuthStateChanged(FirebaseAuth firebaseAuth) {
        // Only a sign-in triggers a read; after sign-out the last count stays. A missing profile
        // or a cancelled read leaves the count unchanged.
        if (firebaseAuth.getCurrentUser() != null)
        database.child("profiles").child(firebaseAuth.getCurrentUser().getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                FirebaseUser profile = snapshot.getValue(FirebaseUser.class);
                if (profile != null) {
                    currentUser = profile;
                    saveTextCountBackup(currentUser.textCount);
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });
    }

    /**
     * Reads the checkpoint once and continues in applyCheckpoint; a cancelled read reports null.
     */
    public void loadText(FirebaseText text, TextCallback callback) {
        final DatabaseReference textDB = database.child("texts").child(text.id);
        textDB.child("checkpoint").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                FirebaseCheckpoint checkpoint = dataSnapshot.getValue(FirebaseCheckpoint.class);
                applyCheckpoint(text, textDB, checkpoint, callback);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                if (callback != null) {
                    callback.onTextLoaded(null);
                }
            }
        });
    }
}
