// Stand-in for the Facebook SDK's AccessToken (com.facebook:facebook-android-sdk; Facebook log-in
// can't be had here): the token a Facebook log-in hands the app. There is none until a log-in
// succeeds, which needs an account a test signed in (LoginManager.signInTestAccount).
package com.facebook;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {
    private static AccessToken currentAccessToken;

    private final String token;
    /** The account's e-mail, which the Graph API hands out under the "email" permission. */
    final String email;
    final Set<String> permissions;
    private final long expirationTime;

    public AccessToken(String token, String email, Collection<String> permissions, long expirationTime) {
        this.token = token;
        this.email = email;
        this.permissions = new HashSet<>(permissions);
        this.expirationTime = expirationTime;
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        // Only sets a static field; the SDK also saves the token and broadcasts the change.
        currentAccessToken = accessToken;
    }

    public String getToken() {
        return token;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= expirationTime;
    }
}
