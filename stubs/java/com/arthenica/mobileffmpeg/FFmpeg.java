// A small replacement for mobile-ffmpeg's FFmpeg (com.arthenica.mobileffmpeg), written from the app's calls:
// executeAsync runs the system's `ffmpeg` (on PATH) with the same arguments on a background thread that is
// started after the calling main-thread message has finished, with stdin closed and output drained, then
// posts callback.apply(id, exit code) to the main thread.
package com.arthenica.mobileffmpeg;

import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpeg {
    private static long nextId = 1; // executeAsync is called on the main thread only

    public static long executeAsync(final String[] arguments, final ExecuteCallback callback) {
        final long id = nextId++;
        final Handler main = new Handler(Looper.getMainLooper());
        main.post(new Runnable() {
            @Override
            public void run() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final int rc = execute(arguments);
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.apply(id, rc);
                            }
                        });
                    }
                }, "ffmpeg-" + id).start();
            }
        });
        return id;
    }

    private static int execute(String[] args) {
        List<String> command = new ArrayList<>();
        command.add("ffmpeg");
        command.addAll(Arrays.asList(args));
        try {
            // Starts an external ffmpeg process, where mobile-ffmpeg runs its bundled library
            // in-process; a failure to start gives return code 1.
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            process.getOutputStream().close();
            byte[] buf = new byte[8192];
            try (InputStream out = process.getInputStream()) {
                while (out.read(buf) != -1) {
                    // drain
                }
            }
            return process.waitFor();
        } catch (Exception e) {
            return 1;
        }
    }
}
