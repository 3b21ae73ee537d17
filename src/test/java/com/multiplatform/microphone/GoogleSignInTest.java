/*
 * Drives the Google sign-in flow from the register screen. Tapping its e-mail field opens
 * Gmail_sign, whose button sends the sign-in intent; signIn feeds back a chosen result code. On
 * success, Gmail_sign finishes and opens GmailProfileActivity, whose reg button sends the e-mail
 * back to the register screen. The test account set through GoogleSignIn decides what a successful
 * sign-in returns, and stopServer clears it so each test starts without one.
 */
package com.multiplatform.microphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.multiplatform.microphone.googlesign.GmailProfileActivity;
import com.multiplatform.microphone.googlesign.Gmail_sign;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import webservice.WebService;

/** Google sign-in (Gmail_sign, GmailProfileActivity), started from RegisterActivity's e-mail field. */
@RunWith(RobolectricTestRunner.class)
public class GoogleSignInTest {
    WebService server;

    @Before
    public void startServer() throws Exception {
        server = Host.startServer();
    }

    @After
    public void stopServer() {
        // Clearing the account here keeps the account one test signs in with from leaking into the
        // next test's sign-in.
        GoogleSignIn.setTestAccount(null);
        server.stop();
    }

    /** Taps the register screen's e-mail field, signs in on the screen it opens and returns that screen. */
    static Gmail_sign signIn(RegisterActivity register, int resultCode) {
        register.findViewById(R.id.email_et).performClick();
        // getNextStartedActivity consumes the intent, so each screen's start can be checked only
        // once.
        Intent next = shadowOf(register).getNextStartedActivity();
        assertEquals(Gmail_sign.class.getName(), next.getComponent().getClassName());
        Gmail_sign sign = Robolectric.buildActivity(Gmail_sign.class, next).setup().get();
        sign.findViewById(R.id.sign_in_button).performClick();
        Intent request = shadowOf(sign).getNextStartedActivity();
        assertEquals(GoogleSignInClient.ACTION_SIGN_IN, request.getAction());
        // The result comes back with an empty intent; which account it yields, if any, depends
        // only on the test account and the result code.
        shadowOf(sign).receiveResult(request, resultCode, new Intent());
        return sign;
    }

    /** Signs in as the test account and takes its e-mail back to the register screen, as a user would. */
    static GmailProfileActivity chooseEmail(ActivityController<RegisterActivity> register) {
        Gmail_sign sign = signIn(register.get(), Activity.RESULT_OK);
        // On RESULT_OK, Gmail_sign closes itself and queues the profile screen, whose intent is
        // read next.
        assertTrue(sign.isFinishing());
        Intent next = shadowOf(sign).getNextStartedActivity();
        GmailProfileActivity profile = Robolectric.buildActivity(GmailProfileActivity.class, next).setup().get();
        profile.findViewById(R.id.reg).performClick();
        assertTrue(profile.isFinishing());
        // Pausing and resuming the register screen mimics coming back to it after the profile
        // screen closes; the e-mail field is only checked after this round trip.
        register.pause().resume();
        return profile;
    }

    @Test
    public void withoutAnAccountSignInStaysOnItsScreen() {
        Gmail_sign sign = signIn(Robolectric.buildActivity(RegisterActivity.class).setup().get(), Activity.RESULT_CANCELED);
        assertFalse(sign.isFinishing());
        // null here means a cancelled sign-in opened nothing, not even the profile screen.
        assertNull(shadowOf(sign).getNextStartedActivity());
    }

    @Test
    public void signedInAccountIsShownAndItsEmailFillsTheRegisterForm() {
        // This account is what a successful sign-in returns, so its address is expected on both
        // the profile and the register screens.
        GoogleSignIn.setTestAccount(new GoogleSignInAccount("reza@gmail.com"));
        ActivityController<RegisterActivity> register = Robolectric.buildActivity(RegisterActivity.class).setup();
        GmailProfileActivity profile = chooseEmail(register);
        assertEquals("reza@gmail.com", ((TextView) profile.findViewById(R.id.profile_email)).getText().toString());
        assertEquals("reza@gmail.com", ((TextView) register.get().findViewById(R.id.email_et)).getText().toString());
    }
}
