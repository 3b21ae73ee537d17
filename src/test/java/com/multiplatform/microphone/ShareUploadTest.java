/*
 * Runs the share flow from end to end. ShareActivity opens as it does after a recording, a
 * description is typed and the share button is pressed. The UploadActivity that it starts for a
 * result is then run until it finishes, and its result is fed back. setUp starts the webservice,
 * gives the device an ANDROID_ID and writes a real song file as Microphone/final.mp4, which is the
 * file that gets uploaded. One test signs in an account made with addUser and finds the post, with
 * identical bytes, on that singer's timeline; the other signs in a user id never created and
 * expects the error toast and a usable share button.
 */
package com.multiplatform.microphone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import app.model.Post;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import webservice.WebService;

@RunWith(RobolectricTestRunner.class)
public class ShareUploadTest {
    WebService server;
    /**
     * The bytes written as final.mp4, kept so that the first test can compare them with what the
     * post's URL serves.
     */
    byte[] recording;

    @Before
    public void up() throws Exception {
        server = Host.startServer();
        // A device always has an ANDROID_ID (UploadActivity sends it as device_id); Robolectric's is unset.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5f2c9a71d03e8b46");
        // What FxActivity's end button left: Microphone/final.mp4.
        recording = SingFiles.fetch(server.baseUrl() + "/files/song2.mp3");
        Files.write(new File(SingFiles.folder(), "final.mp4").toPath(), recording);
    }

    @After
    public void down() {
        server.stop();
    }

    /** ShareActivity as FxActivity opens it; the description typed and sent; UploadActivity run to its end. */
    static ShareActivity share(String description) {
        // The extras carry the song's id, singer, length, image, trim, name and category; the
        // "name" is the title that the first test later finds on the post.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class).putExtra("id", "1")
                .putExtra("singer_name", "خواننده اول").putExtra("total_time", 3000).putExtra("image", "")
                .putExtra("trim", 3).putExtra("name", "آهنگ نمونه یک").putExtra("cat", "پاپ");
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        share.descField.setText(description);
        share.shareButton.performClick();
        // The button is disabled at once on the click; the refused-upload test checks that the
        // result enables it again.
        assertFalse(share.shareButton.isEnabled());

        // Robolectric only records the startActivityForResult call, so the upload screen is built
        // here from the very intent that ShareActivity sent.
        ShadowActivity.IntentForResult upload = shadowOf(share).getNextStartedActivityForResult();
        assertEquals(UploadActivity.class.getName(), upload.intent.getComponent().getClassName());
        UploadActivity uploader = Robolectric.buildActivity(UploadActivity.class, upload.intent).setup().get();
        Host.runUntil(uploader::isFinishing);
        // The progress text reads "100 %" only once the upload has run to its end.
        assertEquals("100 %", uploader.downloadText.getText().toString());
        // Hands UploadActivity's result code and intent to ShareActivity's onActivityResult, which
        // decides on the toast and on whether to finish or re-enable.
        shadowOf(share).receiveResult(upload.intent, shadowOf(uploader).getResultCode(), shadowOf(uploader).getResultIntent());
        return share;
    }

    @Test
    public void uploadedRecordingIsOnTheSingersPageAndServedFromItsUrl() throws Exception {
        // addUser returns the new account's id, which is stored as "user_id" so that the upload is
        // made as this user.
        int me = server.addUser("singer@example.com", "secret1", "خواننده تازه");
        SingFiles.prefs().edit().putString("user_id", "" + me).putString("view_name", "خواننده تازه").commit();

        ShareActivity share = share("اولین اجرای من");
        assertEquals(share.getString(R.string.share_complete), ShadowToast.getTextOfLatestToast());
        assertTrue(share.isFinishing());

        TimeLineOtherActivity page = Robolectric.buildActivity(TimeLineOtherActivity.class,
                new Intent().putExtra("user_id", "" + me).putExtra("name", "خواننده تازه")).setup().get();
        // Waits until loading is done and at least one post has arrived; the newest upload is
        // expected at index 0.
        Host.runUntil(() -> !page.isLoading && page.timelineItems != null && page.timelineItems.size() > 0);
        Post post = page.timelineItems.get(0);
        assertEquals("اولین اجرای من", post.content);
        assertEquals("آهنگ نمونه یک", post.title);
        // The URL named in the post serves byte for byte what was uploaded.
        assertArrayEquals(recording, SingFiles.fetch(post.url));
    }

    @Test
    public void refusedUploadReportsItsCodeAndLetsTheUserTryAgain() {
        // User id 77 was never created through addUser, so the server refuses the upload.
        SingFiles.prefs().edit().putString("user_id", "77").putString("view_name", "ناشناس").commit();
        ShareActivity share = share("رد می‌شود");
        assertEquals(share.getString(R.string.programm_error), ShadowToast.getTextOfLatestToast());
        assertFalse(share.isFinishing());
        // The screen stays open and the button is enabled again so that the user can retry.
        assertTrue(share.shareButton.isEnabled());
    }
}
