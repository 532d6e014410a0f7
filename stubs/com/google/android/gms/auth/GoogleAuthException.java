// Stand-in for com.google.android.gms.auth.GoogleAuthException (Google Play services auth, not to be had
// here), named by google-api-client-android's GoogleAccountCredential and its exceptions.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
