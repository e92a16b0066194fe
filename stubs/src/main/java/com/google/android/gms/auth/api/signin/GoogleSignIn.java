// Stand-in for Google Play services' GoogleSignIn (play-services-auth; Play services can't be had
// here): the sign-in client, the last signed-in account, and the account a sign-in result holds
// (an ApiException when it holds none: signed out, or cancelled). The device has no Google account
// unless a test signs one in with signInTestAccount.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    static final String EXTRA_SIGNED_IN = "signedIn";
    static final String EXTRA_ID_TOKEN = "idToken";
    static final String EXTRA_EMAIL = "email";
    /** GoogleSignInStatusCodes.SIGN_IN_CANCELLED */
    private static final int SIGN_IN_CANCELLED = 12501;

    static GoogleSignInAccount deviceAccount;
    static GoogleSignInAccount lastSignedInAccount;

    private GoogleSignIn() {
    }

    /** For tests: signs the device into a Google account with this ID token and e-mail; null signs it out. */
    public static void signInTestAccount(String idToken, String email) {
        deviceAccount = idToken == null ? null : new GoogleSignInAccount(idToken, email);
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        // Only remembers a sign-in made in this process; Play services keeps it across app
        // restarts.
        return lastSignedInAccount;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || !data.getBooleanExtra(EXTRA_SIGNED_IN, false))
            return Tasks.forException(new ApiException(SIGN_IN_CANCELLED, "Sign in cancelled"));
        lastSignedInAccount = new GoogleSignInAccount(data.getStringExtra(EXTRA_ID_TOKEN), data.getStringExtra(EXTRA_EMAIL));
        return Tasks.forResult(lastSignedInAccount);
    }
}
