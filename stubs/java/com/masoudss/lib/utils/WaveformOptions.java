// A small replacement for the WaveformSeekBar library's WaveformOptions (com.masoudss.lib), written from the
// app's calls: has the system's `ffmpeg` (on PATH) decode an audio file (the app passes the MP3/AAC/WAV files
// it plays) to mono 16-bit PCM, and reduces that to bar amplitudes.
package com.masoudss.lib.utils;

import java.io.File;
import java.io.InputStream;

public final class WaveformOptions {
    private static final int BARS = 150;

    /**
     * Peak amplitude (0..32767) of each of about 150 equal slices of the file's audio, its channels mixed to
     * one (the app always asks for mono). Returns null if ffmpeg cannot decode the file.
     */
    public static int[] getSampleFrom(File file, boolean mono) {
        byte[] pcm;
        try {
            // 8000 Hz is plenty for 150 peaks and keeps a whole song's PCM small.
            Process process = new ProcessBuilder("ffmpeg", "-nostdin", "-v", "error", "-i", file.getPath(),
                    "-ac", "1", "-ar", "8000", "-f", "s16le", "-")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            try (InputStream in = process.getInputStream()) {
                pcm = in.readAllBytes();
            }
            if (process.waitFor() != 0) return null;
        } catch (Exception e) {
            return null;
        }
        int samples = pcm.length / 2;
        int bars = Math.min(BARS, samples);
        int[] result = new int[bars];
        for (int i = 0; i < samples; i++) {
            int value = Math.abs((short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8)));
            int bar = (int) ((long) i * bars / samples);
            result[bar] = Math.max(result[bar], Math.min(value, 32767));
        }
        return result;
    }
}
