// Stand-in for com.google.android.gms.auth.GoogleAuthUtil (Google Play services sign-in, not to be had
// here), called by google-api-client-android's GoogleAccountCredential: the picked account is given a
// token without asking a sign-in service, and clearing a token has nothing to clear.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    /**
     * Unlike the library, which fetches a token for the given OAuth scope, scope and context are
     * ignored here.
     */
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        if (accountName == null) {
            throw new GoogleAuthException("No account picked");
        }
        return "local-token-" + accountName;
    }

    public static void clearToken(Context context, String token) throws IOException, GoogleAuthException {
    }
}
