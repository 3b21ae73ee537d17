/*
 * Robolectric tests of RecordActivity against a fresh WebService. up() downloads track 1 and its
 * lyric file as DownloadActivity would, gives the track a duration in ShadowMediaPlayer, grants
 * the microphone permission and installs a fake microphone that produces bytes in real time.
 * open() starts the activity with the extras RecordSettingActivity sends, with only slot 4 chosen.
 * One test records for about 1.5 s of wall-clock time and checks the WAV file and the extras
 * passed on to FxActivity. The other goes back and checks that RecordSettingActivity rebuilds the
 * options from the returned intent.
 */
package com.multiplatform.microphone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import webservice.WebService;

@RunWith(RobolectricTestRunner.class)
public class RecordTest {
    /**
     * 44100 samples per second, times 2 bytes per sample, times 2 channels, makes 176400 bytes per
     * second.
     */
    static final int BYTES_PER_SECOND = 44100 * 2 * 2;
    WebService server;

    @Before
    public void up() throws Exception {
        server = Host.startServer();
        // What DownloadActivity left for track 1.
        File track = SingFiles.download(server.baseUrl(), "song1.mp3", "1.mp3");
        // The .lmp file is the source of the lyric text the test later looks for.
        SingFiles.download(server.baseUrl(), "song1.lmp", "1.lmp");
        // A 6060 ms duration for the track's path, so the shadow player can prepare it and play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track.getPath()), new ShadowMediaPlayer.MediaInfo(6060, 0));
        // Granted in advance so the activity records without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The microphone: a signal delivered no faster than a real one (44.1 kHz, stereo, 16 bit).
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    // Sleeps as long as a real microphone would take to fill size bytes: 4096
                    // bytes gives 4096000 / 176400, which is 23 ms after integer division.
                    Thread.sleep(size * 1000L / BYTES_PER_SECOND);
                } catch (InterruptedException e) {
                    // An interrupted read delivers no bytes.
                    return 0;
                }
                // A varying byte pattern, so the recorded data is not all zeros.
                for (int i = offset; i < offset + size; i++) data[i] = (byte) (i * 31);
                return size;
            }
        });
    }

    @After
    public void down() {
        server.stop();
    }

    /** As RecordSettingActivity's start button opens it: slot 4 chosen (the first effect). */
    static RecordActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecordActivity.class).putExtra("id", "1")
                .putExtra("singer_name", "خواننده اول").putExtra("name", "آهنگ نمونه یک").putExtra("image", "")
                .putExtra("option_lyric", true).putExtra("value", "0*0*1*1*0*1*0*0*1*0*").putExtra("cat", "پاپ");
        // Only opt3, the fourth slot, is true; every other opt extra is false.
        for (int i = 0; i < 10; i++) intent.putExtra("opt" + i, i == 3);
        return Robolectric.buildActivity(RecordActivity.class, intent).setup().get();
    }

    @Test
    public void recordsOverTheTrackThenOpensEffects() throws Exception {
        RecordActivity activity = open();
        // The lyric view shows the first line of the downloaded .lmp file.
        assertTrue(activity.lyricView.getText().toString().contains("این خط اول است"));

        activity.recordButton.performClick();
        assertTrue("the track plays while recording", activity.mediaPlayer.isPlaying());
        // The fake microphone paces itself by the wall clock, so the wait is real time rather than
        // looper time.
        long end = System.currentTimeMillis() + 1500;
        Host.runUntil(() -> System.currentTimeMillis() > end);
        activity.recordButton.performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(FxActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("opt3", false));
        assertEquals("1", next.getStringExtra("id"));
        // Microphone/tempmic.wav: PCM 44.1 kHz stereo 16 bit, sizes filled in, about 1.5 s long.
        File take = new File(SingFiles.folder(), "tempmic.wav");
        // wavFormat gives channels, sample rate, bits per sample and the data size, in that order.
        int[] format = SingFiles.wavFormat(take);
        assertArrayEquals(new int[]{2, 44100, 16}, new int[]{format[0], format[1], format[2]});
        // The data size in the header equals the file length minus the 44-byte header, so the
        // sizes were written after recording.
        assertEquals(take.length() - 44, format[3]);
        // Between one and three seconds of sound: more than 176400 bytes and fewer than 529200.
        assertTrue("recorded " + format[3] + " bytes", format[3] > BYTES_PER_SECOND && format[3] < 3 * BYTES_PER_SECOND);
        int ms = next.getIntExtra("total_time", 0);
        // The total time is derived from the byte count: 264600 bytes gives 264600 × 1000 / 176400
        // = 1500 ms.
        assertEquals(format[3] * 1000L / BYTES_PER_SECOND, ms);
        // The trim is the duration in whole seconds rounded up: 1500 ms gives (1500 + 999) / 1000
        // = 2.
        assertEquals("whole seconds, rounded up", (ms + 999) / 1000, next.getIntExtra("trim", 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backReturnsToTheOptionsAsChosen() {
        RecordActivity activity = open();
        activity.onBackPressed();
        Intent back = shadowOf(activity).getNextStartedActivity();
        // mode 1 in the back intent marks the options as passed back, not freshly chosen.
        assertEquals(1, back.getIntExtra("mode", 0));

        // RecordSettingActivity restores the slots from the extras, without asking the stand-in again.
        RecordSettingActivity options = Robolectric.buildActivity(RecordSettingActivity.class, back).setup().get();
        // The start button is enabled at once, with no wait for a server reply, since the slots
        // come from the extras.
        assertTrue(options.startButton.isEnabled());
        assertEquals(View.VISIBLE, options.findViewById(R.id.cnt4p).getVisibility());
        // Paid switch index 3 is the opt3 that open() set; free slot 1 stays off.
        assertTrue(options.paidSwitches.get(3).isChecked());
        assertFalse(options.freeSwitches.get(0).isChecked());
    }
}
