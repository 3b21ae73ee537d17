// A small replacement for mobile-ffmpeg's Config (com.arthenica.mobileffmpeg), written from the app's calls:
// the return codes, and the version reported by the system's `ffmpeg` binary.
package com.arthenica.mobileffmpeg;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class Config {
    public static final int RETURN_CODE_SUCCESS = 0;
    public static final int RETURN_CODE_CANCEL = 255;

    /** X from `ffmpeg -version`'s first line ("ffmpeg version X ..."), or null if ffmpeg cannot run. */
    public static String getFFmpegVersion() {
        // Asks the ffmpeg binary on PATH, unlike mobile-ffmpeg, which reports its bundled FFmpeg;
        // this gives null when none runs.
        try {
            Process process = new ProcessBuilder("ffmpeg", "-version").redirectErrorStream(true).start();
            String first;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                first = reader.readLine();
                while (reader.readLine() != null) {
                    // drain
                }
            }
            process.waitFor();
            if (first == null || !first.startsWith("ffmpeg version ")) return null;
            return first.split(" ")[2];
        } catch (Exception e) {
            return null;
        }
    }
}
