/*
 * Exercises FxActivity end to end against a local web service and Robolectric's media shadows: it
 * applies the effect, mixes the recorded voice with the downloaded track into final.wav, plays a
 * preview, re-syncs and re-mixes, and encodes the result as AAC before handing over to
 * ShareActivity. Each test lays down a 3 s voice take in the app's folder in up() before the
 * activity is opened with open(). previewPlaying is the wait condition that marks a finished mix,
 * because the media player only exists and plays once final.wav is written. The last test covers
 * the error path, where the track and level are missing.
 */
package com.multiplatform.microphone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.View;

import java.io.ByteArrayOutputStream;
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
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import webservice.WebService;

@RunWith(RobolectricTestRunner.class)
public class FxTest {
    WebService server;
    File dir;

    @Before
    public void up() throws Exception {
        // The server is started before the activity is built, so the download and every request
        // the screen makes have something to answer them; down() stops it so the next test can
        // start its own.
        server = Host.startServer();
        dir = SingFiles.folder();
        // What RecordActivity left: a 3 s take in Microphone/tempmic.wav.
        SingFiles.writeWav(new File(dir, "tempmic.wav"), 2, 3);
    }

    @After
    public void down() {
        server.stop();
    }

    static FxActivity open() {
        // These extras describe the song the screen works on; the total time of 3000 ms and a trim
        // of 3 match the 3 s take written in up().
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FxActivity.class).putExtra("id", "1")
                .putExtra("singer_name", "خواننده اول").putExtra("name", "آهنگ نمونه یک").putExtra("cat", "پاپ")
                .putExtra("image", "").putExtra("total_time", 3000).putExtra("trim", 3);
        // Exactly one of opt0 to opt9 is true, so only the third effect's switch (sb4f) starts
        // checked, which is what the first test asserts.
        for (int i = 0; i < 10; i++) intent.putExtra("opt" + i, i == 3);
        // setup() takes the activity through create, start and resume, so the mix has already been
        // started by the time it returns.
        return Robolectric.buildActivity(FxActivity.class, intent).setup().get();
    }

    /** The device's AAC encoder: Robolectric's codec shadow, in 1024-sample (mono) input buffers, passing data through. */
    static void deviceAacEncoder() {
        MediaFormat aac = new MediaFormat();
        aac.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
        // Listing an AAC encoder in the codec list lets a lookup by MIME type find it; the
        // capability builder needs a profile-level array, so an empty one is given.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("OMX.google.aac.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(aac).setIsEncoder(true)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0]).build()).build());
        // Input and output buffers are 2048 bytes, which is 1024 16-bit mono samples, and the
        // lambda copies input to output unchanged; that passthrough is why the ADTS payloads in
        // the first test must equal the WAV's PCM bytes.
        ShadowMediaCodec.addEncoder("OMX.google.aac.encoder", new ShadowMediaCodec.CodecConfig(2048, 2048, (in, out) -> out.put(in)));
    }

    static boolean previewPlaying(FxActivity activity) {
        // mediaPlayer stays null until a mix finishes, so the null check keeps this usable as a
        // wait condition from the very start.
        return activity.mediaPlayer != null && activity.mediaPlayer.isPlaying();
    }

    @Test
    public void mixesPreviewsSyncsAndEncodes() throws Exception {
        SingFiles.download(server.baseUrl(), "song1.mp3", "1.mp3");
        // A level is required for the effects and the mix to run; the third test removes the track
        // and sets no level, and then neither happens.
        SingFiles.prefs().edit().putString("level", "1").commit();
        File mix = new File(dir, "final.wav");
        // ShadowMediaPlayer only prepares data sources it has media info for; this gives final.wav
        // a 3000 ms duration so the preview can start.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mix.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        deviceAacEncoder();

        FxActivity activity = open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cnt4f).getVisibility());
        assertTrue("opt3 turns the first effect on", ((android.widget.CompoundButton) activity.findViewById(R.id.sb4f)).isChecked());
        // filter1 (the native stand-in), then ffmpeg mixes voice and track into final.wav and the preview plays it.
        Host.runUntil(() -> previewPlaying(activity));
        int[] format = SingFiles.wavFormat(mix);
        assertEquals(1, format[0]);
        assertEquals(44100, format[1]);
        // Index 3 is the data length in bytes: 3 s at 88200 bytes per second (44100 Hz times 2
        // bytes) is 264600, and a difference of up to 3000 bytes is accepted.
        assertEquals("as long as the 3 s voice", 3 * 88200, format[3], 3000);

        // A sync of -2.0 s cuts the voice's first two seconds (up to trim, its end) and mixes again.
        activity.sync_progress.setProgress(10);
        assertEquals("2.0", activity.sync_tv.getText().toString());
        activity.findViewById(R.id.reset_btn).performClick();
        Host.runUntil(() -> previewPlaying(activity));
        // After the sync, mic.wav holds exactly 176400 data bytes, and the new mix is about 88200
        // bytes, one second at the rate checked above.
        assertEquals(44100 * 4, SingFiles.wavFormat(new File(dir, "mic.wav"))[3]);
        assertEquals(88200, SingFiles.wavFormat(mix)[3], 3000);

        // The end button encodes final.wav into ADTS AAC frames, nothing lost at its end, and opens ShareActivity.
        byte[] wav = Files.readAllBytes(mix.toPath());
        activity.findViewById(R.id.end_btn).performClick();
        Host.runUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1", next.getStringExtra("id"));
        assertEquals("پاپ", next.getStringExtra("cat"));
        // final.wav is gone once encoding has finished, so it is read into wav before the click.
        assertFalse(mix.exists());
        byte[] aac = Files.readAllBytes(new File(dir, "final.mp4").toPath());
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        for (int at = 0; at < aac.length; ) {
            // Each frame has to start on a byte boundary with 0xFFF9: twelve sync bits, then the
            // MPEG-2 ID bit, layer 00 and protection-absent set, which means a 7-byte header with
            // no CRC.
            assertEquals("ADTS sync word at " + at, 0xFFF9, ((aac[at] & 0xFF) << 8) | (aac[at + 1] & 0xFF));
            // The 13-bit frame length, header included, is made of the low 2 bits of byte 3, all
            // of byte 4 and the top 3 bits of byte 5; a frame carrying one full 2048-byte buffer
            // reads as 2055.
            int length = ((aac[at + 3] & 3) << 11) | ((aac[at + 4] & 0xFF) << 3) | ((aac[at + 5] & 0xFF) >> 5);
            payload.write(aac, at + 7, length - 7);
            at += length;
        }
        // The concatenated payloads must equal the WAV data after its 44-byte header, byte for
        // byte, so no samples were dropped or padded at the end.
        assertArrayEquals(Arrays.copyOfRange(wav, 44, wav.length), payload.toByteArray());
    }

    @Test
    public void leavingWhileMixingStartsNoPreview() throws Exception {
        SingFiles.download(server.baseUrl(), "song1.mp3", "1.mp3");
        SingFiles.prefs().edit().putString("level", "1").commit();
        // Without the codec registration this test needs only the first mix's preview, then checks
        // that the second mix, interrupted by leaving, never starts one.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(dir, "final.wav").getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        FxActivity activity = open();
        Host.runUntil(() -> previewPlaying(activity));
        // A new sync starts a new mix, and the user confirms leaving before it is done.
        activity.findViewById(R.id.reset_btn).performClick();
        // The back press asks for confirmation, and the positive button leaves while the mix
        // started by reset_btn is still running.
        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The wait for the progress overlay to go away lets the abandoned mix finish first, so the
        // null player that follows shows it started no preview afterwards.
        Host.runUntil(() -> activity.alertLayout.getVisibility() == View.GONE);
        assertNull(activity.mediaPlayer);
    }

    @Test
    public void withoutTheDownloadedTrackOrALevelThereAreNoEffectsAndNoMix() {
        // up() downloads nothing and no level is set, so the activity finds neither the track nor
        // a level.
        new File(dir, "1.mp3").delete();
        FxActivity activity = open();
        assertEquals(View.GONE, activity.findViewById(R.id.cnt4f).getVisibility());
        assertEquals(activity.getString(R.string.programm_error), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        // The error flag left behind here is what HomeActivity reads on its next start to offer
        // recovery.
        assertTrue(SingFiles.prefs().getBoolean("error", false));
    }
}
