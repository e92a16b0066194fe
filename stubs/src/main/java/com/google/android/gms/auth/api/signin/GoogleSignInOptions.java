// Stand-in for Google Play services' GoogleSignInOptions (play-services-auth): what a Google
// sign-in asks for (the e-mail, an ID token for a server client id).
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(false, false, null);

    final boolean requestEmail;
    final boolean requestIdToken;
    final String serverClientId;

    private GoogleSignInOptions(boolean requestEmail, boolean requestIdToken, String serverClientId) {
        this.requestEmail = requestEmail;
        this.requestIdToken = requestIdToken;
        this.serverClientId = serverClientId;
    }

    public static final class Builder {
        private boolean requestEmail;
        private boolean requestIdToken;
        private String serverClientId;

        public Builder(GoogleSignInOptions options) {
            requestEmail = options.requestEmail;
            requestIdToken = options.requestIdToken;
            serverClientId = options.serverClientId;
        }

        public Builder requestEmail() {
            requestEmail = true;
            return this;
        }

        public Builder requestIdToken(String serverClientId) {
            requestIdToken = true;
            this.serverClientId = serverClientId;
            return this;
        }

        /**
         * Only records the client id and ignores forceCodeForRefreshToken, unlike Play services,
         * where this option makes the signed-in account carry a server auth code.
         */
        public Builder requestServerAuthCode(String serverClientId, boolean forceCodeForRefreshToken) {
            this.serverClientId = serverClientId;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(requestEmail, requestIdToken, serverClientId);
        }
    }
}
