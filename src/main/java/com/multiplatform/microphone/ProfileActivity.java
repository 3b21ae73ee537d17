/*
 * Reuses OtherProfileActivity's screen for the signed-in user by filling its intent extras from
 * the "init" preferences first.
 */
package com.multiplatform.microphone;

import android.os.Bundle;

/**
 * The signed-in user's own profile: OtherProfileActivity's screen, loaded (num 6) for the user id and
 * name that login saved in the "init" preferences.
 */
public class ProfileActivity extends OtherProfileActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The extras are put on the intent before super.onCreate runs. Without a login they are
        // "0" and "", and any user_id or name the caller passed is replaced.
        getIntent().putExtra("user_id", getSharedPreferences("init", MODE_PRIVATE).getString("user_id", "0"))
                .putExtra("name", getSharedPreferences("init", MODE_PRIVATE).getString("view_name", ""));
        super.onCreate(savedInstanceState);
    }
}
