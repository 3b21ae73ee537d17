/*
 * Robolectric tests of PlayerActivity against a fresh local WebService, started in up() and
 * stopped in down(). The first test downloads an mp3 into the cache directory and registers a
 * duration for it with ShadowMediaPlayer. It checks that a view intent for that file resolves to
 * PlayerActivity, then drives play, pause and stop while advancing the main looper's clock. The
 * second test gives the activity a file URI with an empty path and checks that it gives up without
 * creating a player.
 */
package com.multiplatform.microphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.net.URL;
import java.time.Duration;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import webservice.WebService;

/** PlayerActivity: the app's player for an audio file another app asks to view. */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    WebService ws;
    Context app = RuntimeEnvironment.getApplication();

    @Before
    public void up() throws Exception {
        ws = Host.startServer();
    }

    @After
    public void down() {
        ws.stop();
    }

    @Test
    public void playsTheAudioFileItIsGiven() throws Exception {
        File song = new File(app.getCacheDir(), "song2.mp3");
        FileUtils.copyURLToFile(new URL(ws.baseUrl() + "/files/song2.mp3"), song);
        // Gives the shadow player a 10000 ms duration and no preparation delay for this exact
        // path, so progress depends only on how far the looper clock is advanced.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getPath()), new MediaInfo(10000, 0));
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(song), "audio/mpeg");
        // Resolution goes through the app's manifest intent filters, so this checks that
        // PlayerActivity is declared as the handler for an audio/mpeg file URI.
        ResolveInfo handler = app.getPackageManager().resolveActivity(view, 0);
        assertEquals(PlayerActivity.class.getName(), handler.activityInfo.name);

        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, view).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals("song2.mp3", ((TextView) player.findViewById(R.id.player_name)).getText().toString());
        assertTrue(player.mediaPlayer.isPlaying());
        // After 3000 ms of play out of 10000 ms the bar reads 30, so the bar counts in hundredths
        // of the duration.
        assertEquals(30, ((ProgressBar) player.findViewById(R.id.player_progress)).getProgress());
        player.findViewById(R.id.player_play).performClick();
        assertTrue(!player.mediaPlayer.isPlaying());
        // Played again after a pause, the bar moves on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        player.findViewById(R.id.player_play).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // Only playing time counts: 3000 ms before the pause plus 2000 ms after it make 5000 of
        // 10000, which is 50; the 1500 ms spent paused adds nothing.
        assertEquals(50, ((ProgressBar) player.findViewById(R.id.player_progress)).getProgress());
        player.findViewById(R.id.player_stop).performClick();
        assertTrue(player.isFinishing());
        // Stop both finishes the activity and drops its player, leaving the field null.
        assertNull(player.mediaPlayer);
    }

    @Test
    public void emptyPathFinishesWithItsMessage() {
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("file://"))).setup().get();
        assertTrue(player.isFinishing());
        assertEquals(app.getString(R.string.programm_error), ShadowToast.getTextOfLatestToast());
        assertNull(player.mediaPlayer);
    }
}
