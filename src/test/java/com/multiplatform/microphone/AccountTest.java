/*
 * Each test runs against a new local WebService from Host.startServer with one registered user.
 * The tests drive LoginActivity and ForgetPasswordActivity only through their views under
 * Robolectric. Host.runUntil polls until the screen finishes or shows its result, and the tests
 * then check the visible message, the started activity and the "init" preferences the app writes.
 */
package com.multiplatform.microphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import webservice.WebService;

/** Logging in (LoginActivity, num 2) and resetting a password (ForgetPasswordActivity, 10036 then 10037). */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    WebService server;
    SharedPreferences prefs;
    /**
     * Id the server gave the registered user; a successful login must store it as text in user_id.
     */
    int userId;

    @Before
    public void startServer() throws Exception {
        server = Host.startServer();
        // The same "init" preferences file the app reads and writes, opened in private mode.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("init", 0);
        userId = server.addUser("sara@mail2.example.info", "secret123", "سارا");
    }

    @After
    public void stopServer() {
        // Stopped after every test, so the next test starts a fresh server.
        server.stop();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        // Works for EditText fields too, since EditText is a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Types the credentials on the login screen, accepts the rules and taps log in. */
    static LoginActivity logIn(String email, String password) {
        // setup() runs the activity through create, start and resume, so its views and listeners
        // exist before typing.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.email_et, email);
        type(login, R.id.pass_et, password);
        ((CheckBox) login.findViewById(R.id.chk_laws)).setChecked(true);
        // The rules box is ticked first so only the fields' own checks can stop the login.
        login.findViewById(R.id.login_btn).performClick();
        return login;
    }

    /** Waits until the login screen has either opened the next screen or shown its error. */
    static void awaitLogin(LoginActivity login) {
        // Either outcome ends the wait; callers then tell success from failure by what they
        // assert.
        Host.runUntil(() -> login.isFinishing() || login.findViewById(R.id.error_cnt).getVisibility() == View.VISIBLE);
    }

    @Test
    public void emptyFieldIsRefusedBeforeAnyCall() {
        // No awaitLogin here: the empty password is refused during the click itself.
        LoginActivity login = logIn("sara@mail2.example.info", "");
        assertEquals(login.getString(R.string.error_pass_empty), text(login, R.id.error_msg));
        assertNull(ShadowDialog.getLatestDialog()); // no progress dialog: the login task never started
        assertEquals("", prefs.getString("user_id", ""));
    }

    @Test
    public void wrongPasswordShowsItsMessage() {
        LoginActivity login = logIn("sara@mail2.example.info", "wrongpass1");
        awaitLogin(login);
        assertEquals(login.getString(R.string.login_fail), text(login, R.id.error_msg));
        // A null next activity shows that a failed login opens nothing.
        assertEquals(null, shadowOf(login).getNextStartedActivity());
        assertEquals("", prefs.getString("user_id", ""));
    }

    @Test
    public void rightPasswordStoresTheProfileAndOpensHome() {
        // A stale level is seeded so the test can see the login replace it with the server's "0".
        prefs.edit().putString("level", "2").commit();
        LoginActivity login = logIn("sara@mail2.example.info", "secret123");
        awaitLogin(login);
        assertEquals(HomeActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals("" + userId, prefs.getString("user_id", ""));
        assertEquals("0", prefs.getString("level", ""));
        assertEquals("سارا", prefs.getString("view_name", ""));
        assertTrue(prefs.getBoolean("login", false));
        // Checks every stored value, so the password is stored under no key at all.
        assertFalse(prefs.getAll().containsValue("secret123"));
    }

    /** Asks for a reset code for the e-mail on the reset screen, which then shows its second step. */
    static ForgetPasswordActivity askCode(String email) {
        ForgetPasswordActivity reset = Robolectric.buildActivity(ForgetPasswordActivity.class).setup().get();
        type(reset, R.id.email_et, email);
        reset.findViewById(R.id.send_code_btn).performClick();
        // The reset-password block turning visible is the sign that the server accepted the
        // e-mail.
        Host.runUntil(() -> reset.findViewById(R.id.rl_reset_password).getVisibility() == View.VISIBLE);
        return reset;
    }

    static void confirm(ForgetPasswordActivity reset, String code, String password) {
        type(reset, R.id.verification_code_et, code);
        type(reset, R.id.pass_et, password);
        // The same password goes in both fields so the match check cannot be the cause of a
        // failure.
        type(reset, R.id.pass_conf_et, password);
        reset.findViewById(R.id.confirm_reset_btn).performClick();
    }

    @Test
    public void issuedCodeResetsThePasswordAndTheNewOneLogsIn() {
        ForgetPasswordActivity reset = askCode("sara@mail2.example.info");
        // Uses the code the server actually issued for that e-mail.
        confirm(reset, server.resetCode("sara@mail2.example.info"), "newsecret9");
        Host.runUntil(reset::isFinishing);
        assertEquals("رمز عبور شما باموفقیت تغییر کرد!", ShadowToast.getTextOfLatestToast());

        // Logging in with the new password shows that the server changed it.
        LoginActivity login = logIn("sara@mail2.example.info", "newsecret9");
        awaitLogin(login);
        assertEquals("" + userId, prefs.getString("user_id", ""));
    }

    @Test
    public void wrongCodeIsRefused() {
        ForgetPasswordActivity reset = askCode("sara@mail2.example.info");
        // Picks a six-digit code that cannot equal the issued one: 222222 when the issued code is
        // 111111, otherwise 111111.
        String wrong = server.resetCode("sara@mail2.example.info").equals("111111") ? "222222" : "111111";
        confirm(reset, wrong, "newsecret9");
        Host.runUntil(() -> !text(reset, R.id.error_msg).isEmpty());
        assertEquals("کد بازیابی درست نیست", text(reset, R.id.error_msg)); // the server's message
        assertFalse(reset.isFinishing());

        // The new password must still fail, showing that a refused code changed nothing.
        LoginActivity login = logIn("sara@mail2.example.info", "newsecret9");
        awaitLogin(login);
        assertEquals(login.getString(R.string.login_fail), text(login, R.id.error_msg));
    }
}
