/*
 * Robolectric tests of RecordSettingActivity, the screen for choosing recording options, against a
 * fresh WebService. open() stores the user's level in SingFiles' preferences before the activity
 * is built, sends the same extras DownloadActivity sends, and waits until the start button is
 * enabled, which marks the options as loaded. A levelled user follows the help guides, turns on a
 * paid option and starts recording; the checks are on the extras handed to RecordActivity. A user
 * without a level finds the paid option disabled and is shown the premium notice.
 */
package com.multiplatform.microphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import webservice.WebService;

@RunWith(RobolectricTestRunner.class)
public class RecordSettingTest {
    WebService server;

    @Before
    public void up() throws Exception {
        server = Host.startServer();
    }

    @After
    public void down() {
        server.stop();
    }

    /** As DownloadActivity's start button opens it. */
    static RecordSettingActivity open(String level) {
        // The level must be stored before the activity is built, because the paid switches are
        // enabled or disabled from it while the options load.
        SingFiles.prefs().edit().putString("level", level).commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecordSettingActivity.class).putExtra("id", "1")
                .putExtra("singer_name", "خواننده اول").putExtra("name", "آهنگ نمونه یک").putExtra("cat", "پاپ")
                .putExtra("image", "");
        RecordSettingActivity activity = Robolectric.buildActivity(RecordSettingActivity.class, intent).setup().get();
        // The start button stays disabled until the server's option list has been applied.
        Host.runUntil(() -> activity.startButton.isEnabled());
        return activity;
    }

    @Test
    public void levelledUserChoosesAPaidOptionAndStartsRecording() {
        RecordSettingActivity activity = open("2");
        // The stand-in's 41: opt3 paid, opt1 free; slots 8-10 are never shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cnt1f).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cnt3p).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.cnt9p).getVisibility());
        // Loading the options also leaves fxopt4 set to "1" in the preferences.
        assertEquals("1", SingFiles.prefs().getString("fxopt4", null));

        // The first guide points at slot 1's switch; tapping it (which turns the option on) saves help6
        // and moves on to the second guide.
        assertNotNull(activity.helpGuide);
        // The tap both turns free slot 1 on and completes the first guide.
        activity.freeSwitches.get(0).performClick();
        // 300 ms on the looper clock lets the guide switch over and save its flag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(SingFiles.prefs().getBoolean("help6", false));

        // Level "2" enables the third paid switch; with level "0" the same switch is disabled, as
        // the other test shows.
        assertTrue(activity.paidSwitches.get(2).isEnabled());
        activity.paidSwitches.get(2).setChecked(true);
        activity.startButton.performClick();
        // Starting asks for confirmation; only the positive button goes on to RecordActivity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main looper so the work posted by the confirmation, including the activity
        // start, happens before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(RecordActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1", next.getStringExtra("id"));
        assertTrue(next.getBooleanExtra("option_lyric", false));
        // opt0 is on from the guide's tap, opt1 was never touched, and opt2 is the paid slot
        // turned on by hand.
        assertTrue(next.getBooleanExtra("opt0", false));
        assertFalse(next.getBooleanExtra("opt1", true));
        assertTrue(next.getBooleanExtra("opt2", false));
        // The value extra is checked as one exact string of ten fields, each followed by a star.
        assertEquals("0*0*1*1*0*1*0*0*1*0*", next.getStringExtra("value"));
        // help7 is saved only once recording has been started.
        assertTrue(SingFiles.prefs().getBoolean("help7", false));
    }

    @Test
    public void paidOptionWithoutLevelShowsThePremiumNotice() {
        // Level "0": the paid option is still shown, but its switch is disabled.
        RecordSettingActivity activity = open("0");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cnt3p).getVisibility());
        assertFalse(activity.paidSwitches.get(2).isEnabled());
        // Taps go to the disable3 view laid over the switch, which answers with the
        // premium_user_allow toast.
        activity.findViewById(R.id.disable3).performClick();
        assertEquals(activity.getString(R.string.premium_user_allow), ShadowToast.getTextOfLatestToast());
    }
}
