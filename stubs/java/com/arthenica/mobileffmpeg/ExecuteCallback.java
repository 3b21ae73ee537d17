// A small replacement for mobile-ffmpeg's ExecuteCallback (com.arthenica.mobileffmpeg), written from the app's calls.
package com.arthenica.mobileffmpeg;

public interface ExecuteCallback {
    void apply(long executionId, int returnCode);
}
