// A plain stand-in for Google Play services' GoogleSignInClient (com.google.android.gms.auth.api.signin),
// written from the app's calls.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    /** Action of the sign-in Intent; no app on a plain device or under Robolectric answers it. */
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN);
    }

    /** Forgets the signed-in account; always succeeds. */
    public Task<Void> signOut() {
        // Finishes at once, whereas Play services' sign-out completes asynchronously.
        GoogleSignIn.setTestAccount(null);
        return new Task<Void>(null, null);
    }
}
