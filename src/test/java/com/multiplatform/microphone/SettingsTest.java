/*
 * Drives the settings screen under Robolectric and checks that each control writes the "init"
 * preferences and that other screens read the value back. Every test starts the webservice and
 * opens the same prefs file the app uses. tearDown puts the night mode back to follow-system
 * before stopping the server, because AppCompatDelegate keeps that mode in static state that would
 * otherwise carry into later tests. The wake switch is checked through the keep-screen-on flag of
 * freshly built activities, dark mode through SplashActivity's restore at start, the folder name
 * through its label and editor, and logout through the login flag and the restart intent.
 */
package com.multiplatform.microphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import webservice.WebService;

/** The settings screen: each choice is stored in "init" and read back where the app reads it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    WebService server;
    SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        server = Host.startServer();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("init", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        server.stop();
    }

    /**
     * True when the window's layout params carry FLAG_KEEP_SCREEN_ON; the AND isolates that one
     * bit from all the other window flags.
     */
    static boolean keepsScreenOn(android.app.Activity a) {
        return (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void wakeSwitchIsStoredAndReadByTheScreensOnResume() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        View wake = settings.findViewById(R.id.wake_sw);
        // With nothing stored under "wake", the switch starts checked and the window keeps the
        // screen on, so the default is on.
        assertTrue(((android.widget.CompoundButton) wake).isChecked());
        assertTrue(keepsScreenOn(settings));

        // One click turns the setting off: the stored value becomes false, a new
        // ContactActivity_new no longer sets the flag, and a new settings screen shows the switch
        // unchecked.
        wake.performClick();
        assertFalse(prefs.getBoolean("wake", true));
        assertFalse(keepsScreenOn(Robolectric.buildActivity(ContactActivity_new.class).setup().get()));
        assertFalse(((android.widget.CompoundButton) Robolectric.buildActivity(SettingActivity.class).setup().get()
                .findViewById(R.id.wake_sw)).isChecked());

        // A second click on the same switch turns it back on, and a HelpActivity built afterwards
        // sets the flag again, so the setting reaches screens other than settings.
        wake.performClick();
        assertTrue(keepsScreenOn(Robolectric.buildActivity(HelpActivity.class).setup().get()));
    }

    @Test
    public void darkModeChoiceIsAppliedBySplashAtTheNextStart() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.cnt_darkmode).performClick();
        // The latest dialog is the dark-mode chooser that the row click just opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_dark_mode_no).performClick();
        assertFalse(dialog.isShowing());
        // Choosing the "no" button stores 1 under "dark_mode" and shows the off label; the default
        // of 0 in getInt means a missing write would fail this check.
        assertEquals(1, prefs.getInt("dark_mode", 0));
        assertEquals("غیرفعال", ((TextView) settings.findViewById(R.id.txt_dark_mode_value)).getText().toString());

        // A new process starts with the default mode; the splash screen restores the stored one. (The
        // forced "off" matches the test device's light mode, so no screen is recreated.)
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        // setup() runs the splash through onCreate, onStart and onResume, which is where the
        // stored 1 is turned back into MODE_NIGHT_NO.
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());

        SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals("غیرفعال", ((TextView) again.findViewById(R.id.txt_dark_mode_value)).getText().toString());
        again.findViewById(R.id.cnt_darkmode).performClick();
        // Choosing the system button takes effect at once: it stores 0, changes the label and sets
        // follow-system without any restart.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dark_mode_system).performClick();
        // The default of -1 makes sure that 0 was really written rather than read as a missing
        // value.
        assertEquals(0, prefs.getInt("dark_mode", -1));
        assertEquals("مطابق سیستم", ((TextView) again.findViewById(R.id.txt_dark_mode_value)).getText().toString());
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void folderNameIsSavedAndShownAgain() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        TextView label = settings.findViewById(R.id.textView22);
        EditText edit = settings.findViewById(R.id.editText1);
        // The label ends with " : " and the folder name; when nothing is stored under "copy", the
        // name is MicrophoneMusic.
        assertTrue(label.getText().toString().endsWith(" : MicrophoneMusic"));

        // The first click on this row opens the editor holding the current name, and the second
        // click saves the text and hides the editor again.
        settings.findViewById(R.id.cnt2f).performClick();
        assertEquals(View.VISIBLE, edit.getVisibility());
        assertEquals("MicrophoneMusic", edit.getText().toString());
        edit.setText("MySongs");
        settings.findViewById(R.id.cnt2f).performClick();
        assertEquals(View.INVISIBLE, edit.getVisibility());
        assertEquals("MySongs", prefs.getString("copy", null));
        assertTrue(label.getText().toString().endsWith(" : MySongs"));

        // Back while editing saves too, and a blank name is not stored.
        settings.findViewById(R.id.cnt2f).performClick();
        // The text holds only spaces, so it counts as blank: pressing back saves, but "copy" keeps
        // its earlier value.
        edit.setText("  ");
        settings.onBackPressed();
        assertEquals("MySongs", prefs.getString("copy", null));

        // A newly built settings screen reads the saved name back from the prefs.
        TextView shown = Robolectric.buildActivity(SettingActivity.class).setup().get().findViewById(R.id.textView22);
        assertTrue(shown.getText().toString().endsWith(" : MySongs"));
    }

    @Test
    public void logoutClearsTheLoginAndRestartsAtTheSplash() {
        // commit() writes synchronously, so the login flag is already in place when the activity
        // reads it.
        prefs.edit().putBoolean("login", true).commit();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.exit).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work that the positive button posted, including the
        // restart.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(prefs.getBoolean("login", true));
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
    }
}
