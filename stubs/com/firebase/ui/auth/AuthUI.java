// Stand-in for FirebaseUI sign-in (com.firebaseui:firebase-ui-auth, not served): the sign-in intent
// opens SignInActivity, which signs the local user in without accounts or passwords.
package com.firebase.ui.auth;

import android.content.Intent;

import net.ia.iawriter.application.WriterApplication;

import java.util.List;

public class AuthUI {
    static final String EXTRA_THEME = "com.firebase.ui.auth.THEME";

    private static final AuthUI INSTANCE = new AuthUI();

    public static AuthUI getInstance() {
        return INSTANCE;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    /** A sign-in provider; the stand-in offers no choice, so none is kept. */
    public static class IdpConfig {
        public static class Builder {
            public IdpConfig build() {
                return new IdpConfig();
            }
        }

        /**
         * Unlike FirebaseUI, where each of these builders sets up its own provider, all four share
         * this one build and give identical, empty configs.
         */
        public static final class EmailBuilder extends Builder {
        }

        public static final class FacebookBuilder extends Builder {
        }

        public static final class GoogleBuilder extends Builder {
        }

        public static final class PhoneBuilder extends Builder {
        }
    }

    /** The logo and the providers are taken but not shown: the stand-in has no screen. */
    public static class SignInIntentBuilder {
        private int theme;

        public SignInIntentBuilder setLogo(int logo) {
            return this;
        }

        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> providers) {
            return this;
        }

        public SignInIntentBuilder setTheme(int theme) {
            this.theme = theme;
            return this;
        }

        public Intent build() {
            return new Intent(WriterApplication.getContext(), SignInActivity.class).putExtra(EXTRA_THEME, theme);
        }
    }
}
