// Stand-in for FirebaseUI's sign-in screen (com.firebaseui:firebase-ui-auth, not served): signs the
// local user in and returns RESULT_OK at once.
package com.firebase.ui.auth;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.auth.FirebaseAuth;

public class SignInActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int theme = getIntent().getIntExtra(AuthUI.EXTRA_THEME, 0);
        if (theme != 0) {
            setTheme(theme);
        }
        super.onCreate(savedInstanceState);
        // Unlike FirebaseUI, the result carries no IdpResponse extra; only RESULT_OK is set.
        FirebaseAuth.getInstance().signInAnonymously();
        setResult(RESULT_OK);
        finish();
    }
}
