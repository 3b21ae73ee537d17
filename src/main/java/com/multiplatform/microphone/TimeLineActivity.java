/*
 * Hosts a TimelineFragment3 in the container view and shows a HelpDialog each time the activity is
 * created.
 */
package com.multiplatform.microphone;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.multiplatform.fragments.TimelineFragment3;
import com.multiplatform.microphone.dialog.HelpDialog;

public class TimeLineActivity extends AppCompatActivity {

    TimelineFragment3 fragment;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time_line);
        fragment = new TimelineFragment3();
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment)
                .commit();

        new HelpDialog(this).show();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Calls the fragment's onResume directly, in addition to the fragment manager's own
        // lifecycle calls.
        fragment.onResume();
    }
}
