// A plain stand-in for Google Play services' GoogleSignInOptions (com.google.android.gms.auth.api.signin),
// written from the app's calls. The stand-in has no account service to pass options to, so they hold nothing.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

    public static final class Builder {
        public Builder(GoogleSignInOptions options) {
        }

        public Builder requestEmail() {
            // Records nothing, unlike Play services, which adds the email scope.
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions();
        }
    }
}
