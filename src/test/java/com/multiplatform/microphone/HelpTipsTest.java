/*
 * Checks the first-run help question and the tips HomeActivity lays over its own window. setUp
 * logs a fresh user in through the shared "init" prefs, and those prefs also hold the help0 to
 * help15 flags. help0 set means the question was answered, and each later flag means that tip was
 * already shown. started drains the activities started so far and looks for one screen, and
 * shownTip searches the whole decor view for a TextView with the tip's exact text. Because the
 * flags persist between screens, each test restarts HomeActivity to prove that answered questions
 * and seen tips stay away.
 */
package com.multiplatform.microphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import webservice.WebService;

/** The first-run help question (HelpActivity, started by HomeActivity) and the tips shown on the home screen. */
@RunWith(RobolectricTestRunner.class)
public class HelpTipsTest {
    WebService server;
    SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        server = Host.startServer();
        // HomeActivity keeps its pages in static fields; an earlier test's screen may still hold them.
        HomeActivity.timelineFragment = null;
        HomeActivity.explorerFragment = null;
        HomeActivity.remixFragment = null;
        HomeActivity.singFragment = null;
        HomeActivity.activityFragment = null;
        // This is the same prefs file the app reads at start-up; with "login" true and a real user
        // id, HomeActivity opens directly instead of asking for a login.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("init", Context.MODE_PRIVATE);
        int user = server.addUser("tips@example.com", "secret", "Tips");
        // The user id is stored as a string, so it is read back with Integer.parseInt when a post
        // is added for this user.
        prefs.edit().putBoolean("login", true).putString("user_id", "" + user).putString("view_name", "Tips").commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static boolean started(Activity a, Class<?> screen) {
        Intent i;
        // Every started intent up to the match is consumed, and intents without a component are
        // skipped; if no match is found, the queue is left empty.
        while ((i = shadowOf(a).getNextStartedActivity()) != null)
            if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) return true;
        return false;
    }

    /** The guide overlay's tip text, if one is shown over the activity. */
    static TextView shownTip(Activity a, String text) {
        return find(a.getWindow().getDecorView(), text);
    }

    static TextView find(View v, String text) {
        // The search is depth-first, and the first exact text match wins; text that only contains
        // the tip does not count.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        return null;
    }

    @Test
    public void homeAsksOnceAndYesKeepsTheTips() {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        // With help0 unset, the first home start opens the help question.
        assertTrue(started(controller.get(), HelpActivity.class));

        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        TextView desc = help.findViewById(R.id.desc);
        assertEquals(help.getString(R.string.help00), desc.getText().toString());
        help.onBackPressed();
        // Back is swallowed, so the question can only be closed with its buttons.
        assertFalse(help.isFinishing());
        help.findViewById(R.id.next_btn).performClick();
        assertEquals(View.VISIBLE, help.findViewById(R.id.cnt2).getVisibility());
        assertEquals(help.getString(R.string.help01), desc.getText().toString());
        help.findViewById(R.id.yes_btn).performClick();
        assertTrue(help.isFinishing());
        assertTrue(prefs.getBoolean("help0", false));
        // Yes records only that the question was answered and leaves help1 unset, so the first tip
        // will still be shown later.
        assertFalse(prefs.getBoolean("help1", false));

        controller.pause().stop().destroy();
        // With help0 now set, a second home start opens no question.
        assertFalse(started(Robolectric.buildActivity(HomeActivity.class).setup().get(), HelpActivity.class));
    }

    @Test
    public void noMarksEveryTipSeen() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        help.findViewById(R.id.next_btn).performClick();
        help.findViewById(R.id.no_btn).performClick();
        assertTrue(help.isFinishing());
        // No sets help0 through help15 all at once, so no tip is ever shown.
        for (int i = 0; i <= 15; i++) assertTrue("help" + i, prefs.getBoolean("help" + i, false));
    }

    @Test
    public void eachTipIsShownOverTheHomeScreenOnce() throws Exception {
        // One post by this user gives the feed a row to tap, and it is the single row the
        // restarted screen waits for.
        server.addPost(Integer.parseInt(prefs.getString("user_id", "0")), 1, "first song");
        prefs.edit().putBoolean("help0", true).commit();
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        String tip1 = home.getString(R.string.help1), tip2 = home.getString(R.string.help2);
        Host.runUntil(() -> shownTip(home, tip1) != null);
        // help1 is already set as soon as the tip shows, before the user closes it.
        assertTrue(prefs.getBoolean("help1", false));

        // A tap in the feed closes tip 1; six seconds later tip 2 points at the sing tab, whose tap marks it seen.
        ListView feed = HomeActivity.explorerFragment.postListView.getRefreshableView();
        feed.findViewById(R.id.thumbnail).performClick();
        assertNull(shownTip(home, tip1));
        // Tip 2 appears only after the 6 s delay has passed on the main looper; it is not there
        // right after tip 1 closes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNotNull(shownTip(home, tip2));
        home.findViewById(R.id.menu4).performClick();
        assertNull(shownTip(home, tip2));
        assertTrue(prefs.getBoolean("help2", false));

        controller.pause().stop().destroy();
        HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Waiting until the feed has loaded and then another 6 s covers the whole time in which
        // the tips appeared before, so their absence here is meaningful.
        Host.runUntil(() -> HomeActivity.explorerFragment.adapter.getCount() == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNull(shownTip(again, tip1));
        assertNull(shownTip(again, tip2));
    }
}
