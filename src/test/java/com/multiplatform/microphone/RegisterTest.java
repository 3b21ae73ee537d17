/*
 * Robolectric tests of RegisterActivity against a fresh WebService, with ANDROID_ID fixed and a
 * RegisterActivity built before each test. fillForm() drives the form in order: a Google account's
 * e-mail, typed name and password, then the place, gender and age pickers. pickTurnedPhoto()
 * serves a generated JPEG through the Gallery provider, runs CropActivity with one turn, and feeds
 * its result back to the registration screen. One test registers and checks the preferences and
 * the photo kept on the server; the other shows the error for an e-mail already in use.
 */
package com.multiplatform.microphone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import webservice.WebService;

/** Registering (RegisterActivity, num 3) with a photo cropped in CropActivity and a place from DatabaseHelper. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
    WebService server;
    SharedPreferences prefs;
    /**
     * Kept alongside the activity because GoogleSignInTest.chooseEmail drives the activity through
     * its controller.
     */
    ActivityController<RegisterActivity> controller;
    RegisterActivity register;

    /** The gallery as the system's media provider answers it: the picked picture's file path. */
    public static class Gallery extends ContentProvider {
        /**
         * Set before the provider is registered; every query answers with this one path, whatever
         * URI it is given.
         */
        static String path;

        @Override public boolean onCreate() { return true; }
        /**
         * Returns one row with a single DATA column, which is where the activity reads the picked
         * picture's file path from.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{path});
            return cursor;
        }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        /**
         * Writes are never needed, so insert, delete and update do nothing.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void startServer() throws Exception {
        server = Host.startServer();
        // The "init" preferences, where the activity keeps the login flag, the user id and the
        // image link.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("init", 0);
        // A fixed device id, so every registration request carries the same value.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5a1e2b3c4d5e6f70");
        controller = Robolectric.buildActivity(RegisterActivity.class).setup();
        register = controller.get();
    }

    @After
    public void stopServer() {
        // Clears the account fillForm set, so it does not carry over into other tests.
        GoogleSignIn.setTestAccount(null);
        server.stop();
    }

    /** Fills the form as a user does: e-mail from Google, typed name and password, then the three pickers. */
    void fillForm(String email) {
        GoogleSignIn.setTestAccount(new GoogleSignInAccount(email));
        GoogleSignInTest.chooseEmail(controller);
        AccountTest.type(register, R.id.name_et, "Reza");
        AccountTest.type(register, R.id.pass_et, "secret123");

        register.findViewById(R.id.city).performClick();
        Dialog places = ShadowDialog.getLatestDialog();
        ((ListView) places.findViewById(R.id.listview_province)).performItemClick(null, 1, 1);
        ((ListView) places.findViewById(R.id.listview_city)).performItemClick(null, 0, 0);
        assertEquals("اصفهان - اصفهان", AccountTest.text(register, R.id.city));

        register.findViewById(R.id.male_female).performClick();
        // The first gender entry is chosen.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        register.findViewById(R.id.age).performClick();
        ((ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listview_province)).performItemClick(null, 15, 15);
        // Position 15 of the age list shows as 25 followed by the year word.
        assertEquals("25 " + register.getString(R.string.year), AccountTest.text(register, R.id.age));
    }

    /** Picks a 1600x900 picture from the gallery, turns it once in the crop screen and saves the crop. */
    void pickTurnedPhoto() throws Exception {
        File picture = new File(register.getCacheDir(), "holiday.jpg");
        // A plain 1600x900 JPEG, wider than it is tall, so a single turn changes which side bounds
        // the crop.
        ImageIO.write(new BufferedImage(1600, 900, BufferedImage.TYPE_INT_RGB), "jpg", picture);
        Gallery.path = picture.getPath();
        Robolectric.setupContentProvider(Gallery.class, "media");

        register.findViewById(R.id.pic).performClick();
        // Item 1 of the photo source dialog is the gallery.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // gallery
        ShadowActivity.IntentForResult pick = shadowOf(register).getNextStartedActivityForResult();
        // The started intent is a chooser that wraps the actual ACTION_PICK request in
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_PICK, pick.intent.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
        // The picked content URI goes through Gallery, which gives back the JPEG's file path.
        shadowOf(register).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));

        ShadowActivity.IntentForResult cropRequest = shadowOf(register).getNextStartedActivityForResult();
        // The crop screen is built from the exact intent the registration screen started for a
        // result.
        CropActivity crop = Robolectric.buildActivity(CropActivity.class, cropRequest.intent).setup().get();
        crop.findViewById(R.id.rotate).performClick();
        Host.runUntil(() -> true); // the turned picture is laid out before the user saves
        crop.findViewById(R.id.save_btn).performClick();
        Host.runUntil(crop::isFinishing);
        // Passes the crop screen's own result code and intent back, as the system would when it
        // finishes.
        shadowOf(register).receiveResult(cropRequest.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
    }

    @Test
    public void registerWithATurnedPhotoLogsInAndTheServerKeepsThePhoto() throws Exception {
        fillForm("reza@mail2.example.info");
        pickTurnedPhoto();
        File saved = new File(register.getExternalFilesDir(null), "Microphone/temp2.jpeg");
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only the width and height are read and no bitmap is made.
        BitmapFactory.decodeFile(saved.getPath(), size);
        // The turned picture is 900 wide, so its 16:9 crop is 900x506, saved halved; unturned it would be 400x225.
        assertEquals(450, size.outWidth);
        // 900 × 9 / 16 = 506.25, cut down to 506, and halved that gives 253.
        assertEquals(253, size.outHeight);

        register.findViewById(R.id.register_btn).performClick();
        Host.runUntil(register::isFinishing);
        assertEquals(HomeActivity.class.getName(), shadowOf(register).getNextStartedActivity().getComponent().getClassName());
        assertTrue(prefs.getBoolean("login", false));
        // The first user created on a fresh server gets id "1".
        assertEquals("1", prefs.getString("user_id", ""));
        // No stored preference value equals the typed password.
        assertFalse(prefs.getAll().containsValue("secret123"));
        String imageLink = prefs.getString("image", "");
        assertTrue(imageLink, imageLink.startsWith(server.baseUrl() + "/files/"));
        try (InputStream in = new URL(imageLink).openStream()) {
            // The file served at the image link is byte for byte the saved crop.
            assertArrayEquals(Files.readAllBytes(saved.toPath()), in.readAllBytes());
        }
    }

    @Test
    public void takenEmailShowsItsError() {
        // The e-mail is taken before the form is filled, so the server refuses the registration.
        server.addUser("reza@gmail.com", "other1234", "Other");
        fillForm("reza@gmail.com");
        register.findViewById(R.id.register_btn).performClick();
        // The refusal shows the error container instead of finishing the activity.
        Host.runUntil(() -> register.findViewById(R.id.error_cnt).getVisibility() == View.VISIBLE);
        assertEquals(register.getString(R.string.error_user_exist), AccountTest.text(register, R.id.error_msg));
        assertFalse(register.isFinishing());
        // A refused registration leaves the login flag unset.
        assertFalse(prefs.getBoolean("login", false));
    }
}
