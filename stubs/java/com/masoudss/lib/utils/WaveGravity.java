// A small replacement for the WaveformSeekBar library's WaveGravity (com.masoudss.lib), written from the app's calls.
package com.masoudss.lib.utils;

public enum WaveGravity {
    CENTER
}
