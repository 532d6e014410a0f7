// Stand-in for com.google.android.gms.auth.UserRecoverableAuthException (Google Play services auth, not to
// be had here), named by google-api-client-android's UserRecoverableAuthIOException.
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {
    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent == null ? null : new Intent(intent);
    }
}
