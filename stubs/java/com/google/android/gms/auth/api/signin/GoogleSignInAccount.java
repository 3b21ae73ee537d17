// A plain stand-in for Google Play services' GoogleSignInAccount (com.google.android.gms.auth.api.signin),
// written from the app's calls. Nothing here creates one; tests do, through the public constructor.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String email;

    /** For tests: an account to hand to GoogleSignIn.setTestAccount. */
    public GoogleSignInAccount(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }
}
