// Stand-in for Google Play services' GoogleSignInClient (play-services-auth; Play services can't
// be had here): signs the app out, and makes the sign-in intent. With no Play services to show a
// sign-in screen, the intent carries the answer at once: the device's Google account (none unless
// a test signed one in with GoogleSignIn.signInTestAccount), with what the options ask for. The
// host hands it back to onActivityResult as the result data (a test: receiveResult).
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {
    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    /**
     * Returns nothing and clears the account at once, unlike Play services, whose signOut returns
     * a Task<Void> to wait on.
     */
    public void signOut() {
        GoogleSignIn.lastSignedInAccount = null;
    }

    public Intent getSignInIntent() {
        Intent intent = new Intent(GoogleSignIn.ACTION_SIGN_IN);
        GoogleSignInAccount account = GoogleSignIn.deviceAccount;
        if (account != null) {
            intent.putExtra(GoogleSignIn.EXTRA_SIGNED_IN, true);
            if (options.requestIdToken)
                intent.putExtra(GoogleSignIn.EXTRA_ID_TOKEN, account.getIdToken());
            if (options.requestEmail)
                intent.putExtra(GoogleSignIn.EXTRA_EMAIL, account.getEmail());
        }
        return intent;
    }
}
