// A small replacement for mobile-ffmpeg's Config (com.arthenica.mobileffmpeg), written from the app's calls:
// the return codes, and the version reported by the system's `ffmpeg` binary.
package com.arthenica.mobileffmpeg;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class Config {
    public static final int RETURN_CODE_SUCCESS = 0;
    public static final int RETURN_CODE_CANCEL = 255;

    /** The version word of `ffmpeg -version`'s first line ("ffmpeg version X ..."), or null if it cannot run. */
    public static String getFFmpegVersion() {
        try {
            Process process = new ProcessBuilder("ffmpeg", "-version").redirectErrorStream(true).start();
            process.getOutputStream().close();
            String first;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                first = reader.readLine();
                while (reader.readLine() != null) {
                    // drain
                }
            }
            process.waitFor();
            if (first == null) return null;
            String[] words = first.trim().split("\\s+");
            return words.length >= 3 && words[1].equals("version") ? words[2] : first.trim();
        } catch (Exception e) {
            return null;
        }
    }
}
