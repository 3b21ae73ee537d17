// A small replacement for a WAV trimming library's WaveFileWriter (audio.wave.trim), written from the app's
// calls: writes the WaveFile's kept seconds as a new WAV with the same format chunk.
package audio.wave.trim;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class WaveFileWriter {
    private final WaveFile wave;

    public WaveFileWriter(WaveFile wave) {
        this.wave = wave;
    }

    public void write(String outPath) throws IOException {
        long start = wave.startByte(), end = wave.endByte();
        long length = end - start;
        byte[] fmt = wave.fmtChunk;
        int fmtPad = fmt.length % 2;
        try (RandomAccessFile in = new RandomAccessFile(wave.file, "r");
             DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(outPath)))) {
            out.writeBytes("RIFF");
            out.writeInt(Integer.reverseBytes((int) (4 + 8 + fmt.length + fmtPad + 8 + length + length % 2)));
            out.writeBytes("WAVE");
            out.writeBytes("fmt ");
            out.writeInt(Integer.reverseBytes(fmt.length));
            out.write(fmt);
            if (fmtPad == 1) out.write(0);
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes((int) length));
            in.seek(wave.dataOffset + start);
            byte[] buf = new byte[64 * 1024];
            long left = length;
            while (left > 0) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, left));
                if (n < 0) throw new IOException("unexpected end of " + wave.file);
                out.write(buf, 0, n);
                left -= n;
            }
            if (length % 2 == 1) out.write(0);
        }
    }
}
