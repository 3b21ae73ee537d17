/*
 * Shows the Google account already signed in and lets the user either keep it or sign out. On
 * create it reads the last signed-in account, shows its email and builds a sign-in client with
 * email scope. The keep button writes that email under two keys in the private "init" preferences
 * and closes the screen. Sign-out clears both keys to empty strings and closes the screen once the
 * sign-out task completes.
 */
package com.multiplatform.microphone.googlesign;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.multiplatform.microphone.R;

public class GmailProfileActivity extends Activity {

    private GoogleSignInClient googleSignInClient;
    private Button signOutButton,regButton;
    TextView profileText;
    private TextView emailText;
    SharedPreferences prefs ;
    SharedPreferences.Editor editor;
    ImageView gmailImage;
    GoogleSignInAccount account=null;

    /**
     * The listener ignores the task's outcome, so the screen closes after any completion, success
     * or not.
     */
    private void signOut() {
        googleSignInClient.signOut()
                .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        Toast.makeText(GmailProfileActivity.this, "خروج از حساب گوگل موفقیت آمیز بود", Toast.LENGTH_LONG).show();
                        finish();
                    }
                });
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gmailprofile);
        Typeface typeface = Typeface.createFromAsset(getAssets(), "font1.ttf");
        profileText=(TextView)findViewById(R.id.profile_text); profileText.setTypeface(typeface);
        account = GoogleSignIn.getLastSignedInAccount(this);
        emailText = (TextView)findViewById(R.id.profile_email);
        final String email=account.getEmail();
        emailText.setText(email);
        gmailImage = (ImageView) findViewById(R.id.gmail_image);
        gmailImage.setBackgroundResource(R.drawable.gmail_icon_sign);
        // Built with the same options as in Gmail_sign; signOut uses this client to end the
        // session.
        googleSignInClient = GoogleSignIn.getClient(this,
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .build());
        regButton = (Button)findViewById(R.id.reg); regButton.setTypeface(typeface);
        regButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if ((account != null)) {

                    prefs = getSharedPreferences("init", Context.MODE_PRIVATE);
                    editor = prefs.edit();
                    // Both keys get the same email, and the sign-out handler clears these same two
                    // keys, so any key change must be made in both places.
                    editor.putString("email", email);
                    editor.putString("email1", email);
                    editor.apply();
                    finish();
                }
            }
        });
        signOutButton = (Button) findViewById(R.id.sign_out);
        signOutButton.setTypeface(typeface);
        signOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the sign_out id is handled, and this listener is attached to that one
                // button.
                switch (view.getId()) {
                    case R.id.sign_out:
                        // signOut only starts an asynchronous task, so the preferences below are
                        // cleared before that task completes and before finish runs.
                        signOut();
                        prefs = getSharedPreferences("init", Context.MODE_PRIVATE);
                        editor = prefs.edit();
                        editor.putString("email", "");
                        editor.putString("email1", "");
                        editor.apply();
                        break;
                }
            }
        });
    }
}
