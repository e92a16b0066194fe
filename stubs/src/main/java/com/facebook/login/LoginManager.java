// Stand-in for the Facebook SDK's LoginManager (com.facebook:facebook-android-sdk; there is no
// Facebook app or server here): logs in with the Facebook account of this device, which is none
// (the log-in is cancelled) unless a test signed one in with signInTestAccount.
package com.facebook.login;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {
    /** The request code the SDK's log-in result comes back with. */
    private static final int LOGIN_REQUEST_CODE = 64206;
    /** A log-in token lasts 60 days. */
    private static final long TOKEN_LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;

    private static LoginManager instance;
    private static String accountToken;
    private static String accountEmail;

    public static synchronized LoginManager getInstance() {
        if (instance == null)
            instance = new LoginManager();
        return instance;
    }

    /**
     * For tests: signs the device into a Facebook account with this token and e-mail, which the
     * next log-in grants; null signs it out.
     */
    public static void signInTestAccount(String token, String email) {
        accountToken = token;
        accountEmail = email;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(LOGIN_REQUEST_CODE, (resultCode, data) -> {
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            if (resultCode == Activity.RESULT_OK && accessToken != null)
                callback.onSuccess(new LoginResult(accessToken));
            else
                callback.onCancel();
        });
    }

    /**
     * Logs in asking for these permissions. With no Facebook app to ask, the answer comes at once
     * from the device's account and goes to the callback registered on callbackManager.
     */
    public void logInWithReadPermissions(CallbackManager callbackManager, Collection<String> permissions) {
        // Every permission asked for is granted, whereas a real log-in lets the user decline some.
        if (accountToken != null)
            AccessToken.setCurrentAccessToken(new AccessToken(accountToken, accountEmail, permissions,
                    System.currentTimeMillis() + TOKEN_LIFETIME_MS));
        callbackManager.onActivityResult(LOGIN_REQUEST_CODE,
                accountToken != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
    }

    public void logOut() {
        // Only clears the token; the SDK's logOut also clears the current Profile.
        AccessToken.setCurrentAccessToken(null);
    }
}
