// Stand-in for Google Play services' GoogleSignInAccount (play-services-auth): the account a
// Google sign-in gave the app, with what the sign-in options asked for (ID token, e-mail).
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String idToken;
    private final String email;

    GoogleSignInAccount(String idToken, String email) {
        this.idToken = idToken;
        this.email = email;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getEmail() {
        return email;
    }
}
