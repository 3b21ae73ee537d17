/*
 * Tests DownloadActivity, which fetches a track and its lyric file into SingFiles.folder() and
 * then enables its start button. The first test leaves a partial track on disk, so the download
 * must resume and still yield the whole served file. It then checks the lyric file, the 100 %
 * label and the help guide, and that start opens RecordSettingActivity with the track's extras.
 * The second test serves the track from a separate HttpServer without a Content-Length and checks
 * that the full file still arrives.
 */
package com.multiplatform.microphone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import webservice.WebService;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    WebService server;

    @Before
    public void up() throws Exception {
        server = Host.startServer();
    }

    @After
    public void down() {
        server.stop();
    }

    @Test
    public void downloadsLyricResumesTrackAndOpensOptions() throws Exception {
        String base = server.baseUrl();
        // Fetches the served bytes directly; they are the expected content of the finished
        // download.
        byte[] track = SingFiles.fetch(base + "/files/song1.mp3");
        // A download cut off earlier: the first 10000 bytes are on disk already.
        File dir = SingFiles.folder();
        // The partial download uses the .mpl extension, separate from the finished .mp3 file.
        Files.write(new File(dir, "1.mpl").toPath(), Arrays.copyOf(track, 10000));

        // The extras HomeActivity's download button sends for track 1.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DownloadActivity.class).putExtra("id", "1")
                .putExtra("name", "آهنگ نمونه یک").putExtra("image", base + "/files/cover.png")
                .putExtra("link", base + "/files/song1.mp3").putExtra("lyric", base + "/files/song1.lmp")
                .putExtra("singer_name", "خواننده اول").putExtra("cat", "پاپ");
        DownloadActivity activity = Robolectric.buildActivity(DownloadActivity.class, intent).setup().get();
        // The start button gets its listener only after the downloads finish, so waiting on it
        // waits for completion.
        Host.runUntil(() -> activity.startButton.hasOnClickListeners());

        // The rest came with a Range request: resumed part + remainder = the served file.
        assertArrayEquals(track, Files.readAllBytes(new File(dir, "1.mp3").toPath()));
        assertArrayEquals(SingFiles.fetch(base + "/files/song1.lmp"), Files.readAllBytes(new File(dir, "1.lmp").toPath()));
        assertEquals("100 %", activity.downloadInfoView.getText().toString());
        assertNotNull("the start button's help guide", activity.tapTargetView);

        activity.startButton.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(RecordSettingActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1", next.getStringExtra("id"));
        assertEquals("خواننده اول", next.getStringExtra("singer_name"));
        assertEquals("پاپ", next.getStringExtra("cat"));
        // Tapping start stores help5 as true in the SingFiles preferences.
        assertTrue(SingFiles.prefs().getBoolean("help5", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void downloadsATrackServedWithoutItsLength() throws Exception {
        byte[] track = SingFiles.fetch(server.baseUrl() + "/files/song1.mp3");
        // A server that streams the file without a Content-Length.
        HttpServer chunked = Host.serve(0, false, track);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DownloadActivity.class).putExtra("id", "1")
                .putExtra("link", "http://127.0.0.1:" + chunked.getAddress().getPort() + "/song1.mp3")
                .putExtra("lyric", server.baseUrl() + "/files/song1.lmp");
        DownloadActivity activity = Robolectric.buildActivity(DownloadActivity.class, intent).setup().get();
        Host.runUntil(() -> activity.startButton.hasOnClickListeners());
        // stop(0) closes the extra server at once; the download has already finished, so the file
        // check follows.
        chunked.stop(0);
        assertArrayEquals(track, Files.readAllBytes(new File(SingFiles.folder(), "1.mp3").toPath()));
    }
}
