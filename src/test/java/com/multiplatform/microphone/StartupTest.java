/*
 * Drives the launcher screen and the rules screen against a local WebService that is started fresh
 * for each test and stopped after it, with preferences read from the app's "init" file. Each test
 * builds SplashActivity through Robolectric, then uses nextScreen or the latest dialog to see
 * where it leads. A first start goes to the rules screen, a start with "first" false goes to
 * login, and a start with "login" true and a logged-in user goes home. Other tests cover a refused
 * gate (message plus link), a stopped server (retry dialog), and storing and accepting the rules
 * text.
 */
package com.multiplatform.microphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import webservice.WebService;

/** The start (SplashActivity, 10030) and the rules screen (num 1). */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    /**
     * Reassigned in noServerShowsRetryAndRetryTriesAgain, so stopServer always stops whichever
     * server the test ended with.
     */
    WebService server;
    /**
     * Tests write "first" and "login" here to choose the splash route, and read "level" and
     * "rules" back.
     */
    SharedPreferences prefs;

    @Before
    public void startServer() throws Exception {
        server = Host.startServer();
        // Mode 0 is MODE_PRIVATE; the tests rely on this being the file the app itself reads, so
        // edits here steer the next SplashActivity.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("init", 0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Starts the launcher screen and returns the screen it goes on to once 10030 has answered. */
    static Intent nextScreen(SplashActivity splash) {
        // Peeking leaves the recorded start in place, so getNextStartedActivity below can still
        // take it. The finishing check shows that the splash closes itself once it has moved on.
        Host.runUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void startOpensRulesThenHomeOrLogin() {
        // Fresh preferences with no "first" key must lead to the rules screen.
        Intent first = nextScreen(Robolectric.buildActivity(SplashActivity.class).setup().get());
        assertEquals(RulesActivity.class.getName(), first.getComponent().getClassName());

        // commit, not apply, so the write is finished before the next splash reads it.
        prefs.edit().putBoolean("first", false).commit();
        Intent loggedOut = nextScreen(Robolectric.buildActivity(SplashActivity.class).setup().get());
        assertEquals(LoginActivity.class.getName(), loggedOut.getComponent().getClassName());

        // Three things are needed before the splash goes home: the server account, the client-side
        // login and the "login" flag.
        int id = server.addUser("sara@mail.com", "secret123", "Sara");
        HomeFixture.logIn(id, "Sara", "3");
        prefs.edit().putBoolean("login", true).commit();
        Intent home = nextScreen(Robolectric.buildActivity(SplashActivity.class).setup().get());
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // The extra must be present as Boolean.FALSE; a missing extra would give null and fail.
        assertEquals(Boolean.FALSE, home.getSerializableExtra("isHaveNewActivity"));
        assertEquals("0", prefs.getString("level", "")); // the server's music_type_price

        // the seeded welcome banner shows on the first start, and not again for the same counter
        HomeFixture.startHome(home).pause().stop().destroy();
        Dialog banner = ShadowDialog.getLatestDialog();
        assertEquals("خوش آمدید", ((TextView) banner.findViewById(R.id.lblTitle)).getText().toString());
        HomeFixture.startHome(nextScreen(Robolectric.buildActivity(SplashActivity.class).setup().get()))
                .pause().stop().destroy();
        // assertSame means no newer dialog was created on the second home start, so the banner was
        // not shown again.
        assertSame(banner, ShadowDialog.getLatestDialog());
    }

    @Test
    public void refusedLoginShowsTheSystemMessageAndItsLink() {
        // The refused gate carries this message and link, which the dialog and the started intent
        // are checked against.
        server.setGate(false, "Please update the app", "https://example.com/update");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please update the app", shadowOf(dialog).getMessage().toString());

        // The positive button opens the link. runUntil with an already true condition is relied on
        // to let pending work run before the started intent is read.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.runUntil(() -> true);
        Intent link = shadowOf(splash).getNextStartedActivity();
        // The link is opened as ACTION_VIEW with the URL as data, and the splash finishes rather
        // than staying behind it.
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://example.com/update", link.getDataString());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void noServerShowsRetryAndRetryTriesAgain() throws Exception {
        // Stopping before the splash starts makes its first request fail. That failure must give
        // the internet error dialog while the splash stays open.
        server.stop();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(splash.getString(R.string.error_internet), shadowOf(dialog).getMessage().toString());
        assertFalse(splash.isFinishing());

        // A new server must be up before the click, because the retry repeats the request; the
        // reassignment also lets stopServer stop this one.
        server = Host.startServer();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // nextScreen works on the same splash: after a successful retry it leads to the rules
        // screen, as a first start does.
        assertEquals(RulesActivity.class.getName(), nextScreen(splash).getComponent().getClassName());
    }

    @Test
    public void rulesShowTheServerTextAndAcceptingGoesToLogin() {
        RulesActivity rules = Robolectric.buildActivity(RulesActivity.class).setup().get();
        // The text is read only once isLoading has turned false.
        Host.runUntil(() -> !rules.isLoading);
        String text = ((TextView) rules.findViewById(R.id.rules_txt)).getText().toString();
        assertTrue(text, text.startsWith("قوانین استفاده\n۱. "));
        // The displayed text is also stored under "rules", exactly as shown.
        assertEquals(text, prefs.getString("rules", ""));

        // Accepting writes "first" as false, which is what sends later starts straight to login,
        // as startOpensRulesThenHomeOrLogin shows.
        rules.findViewById(R.id.agree_btn).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(rules).getNextStartedActivity().getComponent().getClassName());
        assertFalse(prefs.getBoolean("first", true));
    }
}
