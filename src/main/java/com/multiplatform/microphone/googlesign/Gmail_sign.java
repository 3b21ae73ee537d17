/*
 * Starts Google sign-in with email scope from a button and, when the sign-in activity returns a
 * successful account, opens GmailProfileActivity and closes itself. The request code ties the
 * returned result to this request. A failed or cancelled sign-in is only logged, so this screen
 * stays open for another try.
 */
package com.multiplatform.microphone.googlesign;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.multiplatform.microphone.R;

public class Gmail_sign extends Activity {

    TextView titleText;
    /**
     * Passed to startActivityForResult and compared in onActivityResult; results carrying any
     * other request code are ignored.
     */
    int signInRequestCode = 0;
    private SignInButton signInButton;
    ImageView gmailImage;
    private GoogleSignInClient googleSignInClient;

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult throws ApiException when sign-in failed or was cancelled. The account
            // itself is not passed on, since GmailProfileActivity reads the last signed-in account
            // by itself.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            Intent intent = new Intent(this, GmailProfileActivity.class);
            startActivity(intent);
            finish();
        } catch (ApiException e) {
            Log.w("AndroidClarified", "signInResult:failed code=" + e.getStatusCode());
        }
    }

    private void signIn() {
        startActivityForResult(googleSignInClient.getSignInIntent(), signInRequestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == signInRequestCode) {
            // The result code is not checked; the task built from the returned intent carries
            // success or failure, and handleSignInResult sorts that out.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gmail_sign);
        Typeface typeface = Typeface.createFromAsset(getAssets(), "font1.ttf");
        titleText=(TextView) findViewById(R.id.title_sign);titleText.setTypeface(typeface);
        gmailImage = (ImageView) findViewById(R.id.img_gmail);
        gmailImage.setBackgroundResource(R.drawable.gmail_icon_sign);
        signInButton = (SignInButton) findViewById(R.id.sign_in_button);
        googleSignInClient = GoogleSignIn.getClient(this,
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .build());
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.sign_in_button:
                        signIn();
                        break;
                }
            }
        });
    }
}
