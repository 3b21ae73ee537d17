// A small replacement for a WAV trimming library's WaveFile (audio.wave.trim), written from the app's calls:
// reads a PCM WAV's header and holds the [start, end) seconds that WaveFileWriter keeps.
package audio.wave.trim;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class WaveFile {
    final File file;
    byte[] fmtChunk;       // body of the "fmt " chunk, copied as is
    int sampleRate, blockAlign;
    long dataOffset, dataSize;
    private double startSecond, endSecond;

    public WaveFile(String path) throws IOException {
        file = new File(path);
        long length = file.length();
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            if (!"RIFF".equals(tag(in))) throw new IOException("not a RIFF file: " + path);
            readInt(in);
            if (!"WAVE".equals(tag(in))) throw new IOException("not a WAVE file: " + path);
            long pos = 12;
            while (true) {
                String id;
                long size;
                try {
                    id = tag(in);
                    size = readInt(in) & 0xFFFFFFFFL;
                } catch (EOFException e) {
                    throw new IOException("no data chunk: " + path);
                }
                pos += 8;
                if (id.equals("fmt ")) {
                    fmtChunk = new byte[(int) size];
                    in.readFully(fmtChunk);
                    sampleRate = le(fmtChunk, 4, 4);
                    blockAlign = le(fmtChunk, 12, 2);
                    if (size % 2 == 1) in.skipBytes(1);
                    pos += size + size % 2;
                } else if (id.equals("data")) {
                    if (fmtChunk == null || sampleRate <= 0 || blockAlign <= 0)
                        throw new IOException("no usable fmt chunk: " + path);
                    dataOffset = pos;
                    dataSize = Math.min(size, length - pos);
                    dataSize -= dataSize % blockAlign;
                    return;
                } else {
                    long skip = size + size % 2;
                    if (in.skip(skip) < skip) throw new IOException("truncated chunk: " + path);
                    pos += skip;
                }
            }
        }
    }

    public void setStartSecond(double second) {
        startSecond = second;
    }

    public void setEndSecond(double second) {
        endSecond = second;
    }

    /** Byte offset within the data chunk of the first kept frame. */
    long startByte() {
        long frame = (long) Math.floor(startSecond * sampleRate);
        return Math.min(frame * blockAlign, dataSize);
    }

    /** Byte offset within the data chunk after the last kept frame; an end at or before the start means the end of the file. */
    long endByte() {
        if (endSecond <= startSecond) return dataSize;
        long frame = (long) Math.floor(endSecond * sampleRate);
        return Math.max(startByte(), Math.min(frame * blockAlign, dataSize));
    }

    /** The app logs the WaveFile it trims. */
    @Override
    public String toString() {
        return "WaveFile[" + file + ", " + sampleRate + " Hz, " + dataSize / blockAlign + " frames, keep "
                + startSecond + ".." + endSecond + " s]";
    }

    private static String tag(DataInputStream in) throws IOException {
        byte[] b = new byte[4];
        in.readFully(b);
        return new String(b, "US-ASCII");
    }

    private static int readInt(DataInputStream in) throws IOException {
        return Integer.reverseBytes(in.readInt());
    }

    private static int le(byte[] b, int off, int n) {
        int v = 0;
        for (int i = 0; i < n; i++) v |= (b[off + i] & 0xFF) << (8 * i);
        return v;
    }
}
