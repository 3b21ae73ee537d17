// A small replacement for the WaveformSeekBar library's WaveformOptions (com.masoudss.lib), written from the
// app's calls: reads the PCM samples of a WAV file and reduces them to bar amplitudes.
package com.masoudss.lib.utils;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.BufferedInputStream;
import java.io.IOException;

public final class WaveformOptions {
    private static final int BARS = 150;

    private WaveformOptions() {
    }

    /**
     * Peak amplitude (0..32767 scale) of each of about 150 equal slices of a 8/16/24/32-bit PCM WAV.
     * With mono true the channels of a frame are averaged, otherwise the first channel is used.
     * Returns null if the file is not a readable PCM WAV.
     */
    public static int[] getSampleFrom(File file, boolean mono) {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            byte[] id = new byte[4];
            in.readFully(id);
            if (!"RIFF".equals(new String(id, "US-ASCII"))) return null;
            readLE(in, 4);
            in.readFully(id);
            if (!"WAVE".equals(new String(id, "US-ASCII"))) return null;
            int format = 0, channels = 0, bits = 0;
            while (true) {
                in.readFully(id);
                String chunk = new String(id, "US-ASCII");
                long size = readLE(in, 4);
                if (chunk.equals("fmt ")) {
                    format = (int) readLE(in, 2);
                    channels = (int) readLE(in, 2);
                    readLE(in, 4); // sample rate
                    readLE(in, 4); // byte rate
                    readLE(in, 2); // block align
                    bits = (int) readLE(in, 2);
                    skip(in, size - 16 + (size & 1));
                } else if (chunk.equals("data")) {
                    if ((format != 1 && format != 0xFFFE) || channels <= 0 || bits % 8 != 0 || bits < 8 || bits > 32)
                        return null;
                    return readBars(in, size, channels, bits / 8, mono);
                } else {
                    skip(in, size + (size & 1));
                }
            }
        } catch (IOException e) {
            return null;
        }
    }

    private static int[] readBars(DataInputStream in, long dataSize, int channels, int bytes, boolean mono)
            throws IOException {
        long frames = dataSize / ((long) channels * bytes);
        if (frames <= 0) return new int[0];
        int bars = (int) Math.min(BARS, frames);
        int[] result = new int[bars];
        long frame = 0;
        try {
            for (int bar = 0; bar < bars; bar++) {
                long end = (bar + 1) * frames / bars;
                int peak = 0;
                for (; frame < end; frame++) {
                    long sum = 0;
                    int first = 0;
                    for (int c = 0; c < channels; c++) {
                        int v = readSample(in, bytes);
                        if (c == 0) first = v;
                        sum += v;
                    }
                    int v = mono ? (int) (sum / channels) : first;
                    peak = Math.max(peak, Math.abs(v));
                }
                result[bar] = Math.min(peak, 32767);
            }
        } catch (EOFException truncated) {
            // A data chunk longer than the file: keep the bars read so far.
        }
        return result;
    }

    /** One sample scaled to 16-bit range. */
    private static int readSample(DataInputStream in, int bytes) throws IOException {
        long raw = readLE(in, bytes);
        if (bytes == 1) return (int) ((raw - 128) << 8);
        long signed = (raw << (64 - 8 * bytes)) >> (64 - 8 * bytes);
        return (int) (signed >> (8 * bytes - 16));
    }

    private static long readLE(DataInputStream in, int bytes) throws IOException {
        long v = 0;
        for (int i = 0; i < bytes; i++) v |= (long) in.readUnsignedByte() << (8 * i);
        return v;
    }

    private static void skip(DataInputStream in, long n) throws IOException {
        while (n > 0) {
            int skipped = in.skipBytes((int) Math.min(n, Integer.MAX_VALUE));
            if (skipped <= 0) throw new EOFException();
            n -= skipped;
        }
    }
}
