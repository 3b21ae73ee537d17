// A small replacement for the WaveformSeekBar library's listener (com.masoudss.lib), written from the app's calls.
package com.masoudss.lib;

public interface SeekBarOnProgressChanged {
    void onProgressChanged(WaveformSeekBar waveformSeekBar, int progress, boolean fromUser);
}
