/*
 * Shows a two-step help screen: a first panel with an intro text and a next button, then a second
 * panel where the user answers yes or no. Yes stores only the help0 flag in the "init" preferences
 * and closes the screen. No stores all sixteen help flags, help0 through help15, and closes it.
 * The back key is ignored, so these two buttons are the only way out. Each resume reapplies the
 * keep-screen-on window flag from the "wake" preference, which counts as on when it is missing.
 */
package com.multiplatform.microphone;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class HelpActivity extends AppCompatActivity {

    Button noButton, yesButton, nextButton;
    TextView descText;
    View firstContent, secondContent;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    Context context;

    /**
     * Each put is committed on its own, so all sixteen flags are written before the caller reaches
     * finish().
     */
    public void markAllHelpShown() {
        prefsEditor.putBoolean("help0", true).commit();
        prefsEditor.putBoolean("help1", true).commit();
        prefsEditor.putBoolean("help2", true).commit();
        prefsEditor.putBoolean("help3", true).commit();
        prefsEditor.putBoolean("help4", true).commit();
        prefsEditor.putBoolean("help5", true).commit();
        prefsEditor.putBoolean("help6", true).commit();
        prefsEditor.putBoolean("help7", true).commit();
        prefsEditor.putBoolean("help8", true).commit();
        prefsEditor.putBoolean("help9", true).commit();
        prefsEditor.putBoolean("help10", true).commit();
        prefsEditor.putBoolean("help11", true).commit();
        prefsEditor.putBoolean("help12", true).commit();
        prefsEditor.putBoolean("help13", true).commit();
        prefsEditor.putBoolean("help14", true).commit();
        prefsEditor.putBoolean("help15", true).commit();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_layout);
        context = this;
        prefs = getSharedPreferences("init", MODE_PRIVATE);
        // One editor is created here and shared by both button handlers for the life of the
        // activity.
        prefsEditor = prefs.edit();
        firstContent = findViewById(R.id.cnt1);
        secondContent = findViewById(R.id.cnt2);
        descText = (TextView) findViewById(R.id.desc);
        yesButton = (Button) findViewById(R.id.yes_btn);
        noButton = (Button) findViewById(R.id.no_btn);
        nextButton = (Button) findViewById(R.id.next_btn);
        Typeface tf = Typeface.createFromAsset(getAssets(), "font1.ttf");
        yesButton.setTypeface(tf);
        noButton.setTypeface(tf);
        nextButton.setTypeface(tf);
        descText.setText(getString(R.string.help00));
        // The screen always opens on the first panel with the second one hidden; only the next
        // button swaps them.
        firstContent.setVisibility(View.VISIBLE);
        secondContent.setVisibility(View.GONE);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is a one-way step: nothing in the activity shows the first panel again.
                firstContent.setVisibility(View.GONE);
                secondContent.setVisibility(View.VISIBLE);
                descText.setText(getString(R.string.help01));
            }
        });
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only help0 is written, so every other help flag keeps whatever value it already
                // had.
                prefsEditor.putBoolean("help0", true).commit();
                finish();
            }
        });
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markAllHelpShown();
                finish();
            }
        });
    }

    /**
     * The empty body without a super call drops the back key entirely.
     */
    @Override
    public void onBackPressed() {
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passing 0 for both animations asks for no transition animation as the activity goes
        // away.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onResume() {
        // Preferences are read again on every resume, so a change to "wake" made on another screen
        // takes effect when the user returns here.
        prefs = getSharedPreferences("init", MODE_PRIVATE);
        if (prefs.getBoolean("wake", true)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        super.onResume();
    }


}
