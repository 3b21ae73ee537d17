/*
 * Static helpers for the singing tests: the app's Microphone folder, the "init" prefs, file
 * downloads from the webservice, and a WAV writer with a matching reader. writeWav builds files
 * whose format wavFormat can read back, so a test can feed a screen audio with a known channel
 * count and length and then inspect what that screen wrote. folder() creates the directory on
 * every call, so helpers that write into it need no setup of their own.
 */
package com.multiplatform.microphone;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.robolectric.RuntimeEnvironment;

/** What the sing tests set up and read: the Microphone folder of the app's screens, its WAV files, the stand-in's files. */
final class SingFiles {
    private SingFiles() {}

    /** getExternalFilesDir(null)/Microphone, as DownloadActivity, RecordActivity and FxActivity build it. */
    static File folder() {
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Microphone");
        // mkdirs just returns false when the directory already exists, so repeated calls do no
        // harm.
        dir.mkdirs();
        return dir;
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("init", Context.MODE_PRIVATE);
    }

    static byte[] fetch(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            // The whole body is held in memory, and try-with-resources closes the stream even when
            // reading fails.
            return in.readAllBytes();
        }
    }

    /** Puts a seed file of the stand-in into the folder, as a finished download leaves it. */
    static File download(String base, String name, String as) throws IOException {
        // "name" is the file name on the server, while "as" is the name that the file gets in the
        // folder.
        File f = new File(folder(), as);
        Files.write(f.toPath(), fetch(base + "/files/" + name));
        return f;
    }

    /** A 16-bit PCM WAV of a 440 Hz tone with the 44-byte header. */
    static void writeWav(File f, int channels, double seconds) throws IOException {
        // Frames count samples per channel: for example, 2 channels for 1.5 s gives 66150 frames,
        // 264600 data bytes and a buffer of 264644 bytes.
        int frames = (int) (44100 * seconds);
        ByteBuffer b = ByteBuffer.allocate(44 + frames * channels * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file length minus 8, that is 36 plus the data size; the fmt chunk
        // has size 16, format 1 (PCM), a byte rate of rate × channels × 2 and a block align of
        // channels × 2.
        b.put("RIFF".getBytes()).putInt(36 + frames * channels * 2).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) channels).putInt(44100).putInt(44100 * channels * 2)
                .putShort((short) (channels * 2)).putShort((short) 16).put("data".getBytes()).putInt(frames * channels * 2);
        for (int i = 0; i < frames; i++)
            for (int c = 0; c < channels; c++) b.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / 44100)));
        Files.write(f.toPath(), b.array());
    }

    /** {channels, sample rate, bits, data chunk size} of a WAV whose data chunk follows "fmt " (and any other chunks). */
    static int[] wavFormat(File f) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
            // Only the first 4096 bytes are read, so the header of the data chunk has to start
            // within them.
            byte[] h = new byte[(int) Math.min(f.length(), 4096)];
            in.readFully(h);
            ByteBuffer b = ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN);
            // These fixed offsets assume that "fmt " is the first chunk, starting at byte 12.
            int channels = b.getShort(22), rate = b.getInt(24), bits = b.getShort(34);
            int pos = 12;
            while (!new String(h, pos, 4, "US-ASCII").equals("data")) pos += 8 + b.getInt(pos + 4);
            return new int[]{channels, rate, bits, b.getInt(pos + 4)};
        }
    }
}
