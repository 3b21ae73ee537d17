// A plain stand-in for Google Play services' GoogleSignIn (com.google.android.gms.auth.api.signin), written from
// the app's calls. There is no Google account service here: it answers "not signed in" (no last account;
// the result task fails with status 12501, sign-in cancelled) unless a test has set an account.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {
    private static final int SIGN_IN_CANCELLED = 12501;

    private static GoogleSignInAccount account;

    /** For tests only: the account sign-in yields (null: signed out). */
    public static void setTestAccount(GoogleSignInAccount testAccount) {
        account = testAccount;
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return account;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        // Ignores data, unlike Play services, which reads the result from it; without a test
        // account it fails with 12501.
        return account != null ? new Task<>(account, null)
                : new Task<GoogleSignInAccount>(null, new ApiException(SIGN_IN_CANCELLED));
    }
}
