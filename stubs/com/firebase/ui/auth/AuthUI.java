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

    public static class IdpConfig {
        private final String providerId;

        private IdpConfig(String providerId) {
            this.providerId = providerId;
        }

        public static class Builder {
            private final String providerId;

            Builder(String providerId) {
                this.providerId = providerId;
            }

            public IdpConfig build() {
                return new IdpConfig(providerId);
            }
        }

        public static final class EmailBuilder extends Builder {
            public EmailBuilder() {
                super("password");
            }
        }

        public static final class FacebookBuilder extends Builder {
            public FacebookBuilder() {
                super("facebook.com");
            }
        }

        public static final class GoogleBuilder extends Builder {
            public GoogleBuilder() {
                super("google.com");
            }
        }

        public static final class PhoneBuilder extends Builder {
            public PhoneBuilder() {
                super("phone");
            }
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
