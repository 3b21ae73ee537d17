package com.multiplatform.microphone;

import android.os.Bundle;

/**
 * The signed-in user's own profile: OtherProfileActivity's screen, loaded (num 6) for the user id and
 * name that login saved in the "init" preferences.
 */
public class ProfileActivity extends OtherProfileActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("user_id", getSharedPreferences("init", 0).getString("user_id", "0"))
                .putExtra("name", getSharedPreferences("init", 0).getString("view_name", ""));
        super.onCreate(savedInstanceState);
    }
}
