/*
 * Collects a feedback message and a problem category, then hands them to an email app through a
 * share chooser. onCreate wires the views: the category label and its row open a popup menu whose
 * choice becomes the label text, another row opens the FAQ screen, and the send button checks the
 * message length before building the email. The chosen label becomes the email subject, and the
 * body joins device and app details, the stored user id and the typed message. onResume applies
 * the "wake" preference to keep the screen on, and the Up button goes back.
 */
package com.multiplatform.microphone;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;

import com.multiplatform.helper.ActivityHelper;

public class ContactActivity_new extends AppCompatActivity {

    TextView problemText;
    EditText messageField;
    Button sendButton;

    Context context;
    SharedPreferences preferences;
    SharedPreferences.Editor preferencesEditor;
    boolean sent = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_us_layout);


        ActivityHelper.setup(this);
        context = this;
        // Reads the same "init" preference file as onResume; here it supplies the user id for the
        // email body.
        preferences = getSharedPreferences("init", MODE_PRIVATE);
        preferencesEditor = preferences.edit();


        problemText = (TextView) this.findViewById(R.id.problem_tv);
        messageField = (EditText) this.findViewById(R.id.message_et);
        sendButton = (Button) this.findViewById(R.id.send_btn);

        Typeface font = Typeface.createFromAsset(getAssets(), "font1.ttf");
        sendButton.setTypeface(font);

        // The view with id msg opens FAQActivity instead of sending anything.
        findViewById(R.id.msg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i=new Intent(context,FAQActivity.class);
                startActivity(i);

            }
        });

        // Both the problem row and the label itself open the same category menu, anchored to
        // whichever view was tapped.
        findViewById(R.id.problem).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showProblemMenu(view);
            }
        });

        problemText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showProblemMenu(view);
            }
        });
        // The try is needed because the anonymous listener's field initializer calls
        // getPackageInfo, which can throw NameNotFoundException; if it does, the listener is never
        // attached and the send button does nothing.
        try {
            sendButton.setOnClickListener(new View.OnClickListener() {

                // Read once when the listener is created, not on each tap.
                String appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

                @SuppressLint("IntentReset")
                @Override
                public void onClick(View view) {

                    // feedback must be at least 30 characters long
                    if (messageField.getText().toString().trim().length() < 30) {
                        // Only the trimmed length counts, so 29 characters padded with spaces
                        // still show this error toast and nothing is sent.
                        Toast.makeText(context, context.getString(R.string.contact_error), Toast.LENGTH_SHORT).show();

                    } else {
                        String[] recipients = { "support@feedback.example" };

                        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND,
                                Uri.parse("mailto:"));

                        // setType clears the mailto data given to the constructor, so apps are
                        // matched on the message/rfc822 type alone; the IntentReset suppression on
                        // onClick covers this.
                        emailIntent.setType("message/rfc822");

                        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
                        // The subject is whatever the category label currently shows, either its
                        // layout text or the last menu choice.
                        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, problemText.getText().toString());
                        // The body puts Build release, app version, brand, model and manufacturer
                        // on labelled lines, then the stored user_id ("0" when none is saved), a
                        // divider and the untrimmed message.
                        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                                "\n" + " نوع سیستم عامل: اندروید " +
                                        "\n" + " نسخه اندروید دستگاه : "
                                        + Build.VERSION.RELEASE
                                        + "\n نسخه برنامه: "+appVersion+ "\n" + " نام دستگاه: "
                                        + Build.BRAND
                                        + "\n" + " مدل دستگاه : "
                                        + Build.MODEL
                                        + "\n شرکت سازنده: "
                                        + Build.MANUFACTURER
                                        + "\n"+"کاربر : "+preferences.getString("user_id","0")

                                        +"\n"
                                        + "\n----------------------------------"
                                        + "\nبازخورد شما : "
                                        + messageField.getText().toString());
                        try {
                            // The chooser has an empty title; when no app can take the intent,
                            // ActivityNotFoundException is caught and a long error toast is shown.
                            startActivity(Intent.createChooser(emailIntent, ""));
                        } catch (ActivityNotFoundException ex) {
                            Toast.makeText(ContactActivity_new.this, "خطایی رخ داده است", Toast.LENGTH_LONG).show();
                        }}
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the Up/Home item is handled, as a back press; other items go to the superclass.
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onResume() {

        preferences = getSharedPreferences("init", MODE_PRIVATE);
        // The "wake" flag defaults to true, so the screen stays on unless it was stored as false;
        // it is re-checked on every resume so a changed setting applies on return.
        if (preferences.getBoolean("wake", true))
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onResume();
    }


    /**
     * Builds a fresh menu on each call; the listener maps each of the four contact items to its
     * string and consumes every click, leaving the label unchanged for any other item.
     */
    public void showProblemMenu(View view){
        PopupMenu popupMenu = new PopupMenu(context, view);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                if (item.getItemId() == R.id.contact1) {
                    problemText.setText(getString(R.string.contact1));
                }
                else if (item.getItemId() == R.id.contact2) {
                    problemText.setText(getString(R.string.contact2));
                }
                else if (item.getItemId() == R.id.contact3) {
                    problemText.setText(getString(R.string.contact3));
                }
                else if (item.getItemId() == R.id.contact4) {
                    problemText.setText(getString(R.string.contact4));
                }
                return true;
            }
        });

        popupMenu.inflate(R.menu.contact_menu);
        popupMenu.show();
    }

}
