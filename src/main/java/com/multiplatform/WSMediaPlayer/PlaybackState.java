/*
 * Snapshot of the playing row kept in MediaPlayerHolder.state, so a row rebuilt later with the
 * same url can restore its progress, waveform and icons.
 */
package com.multiplatform.WSMediaPlayer;

import com.masoudss.lib.WaveformSeekBar;

public class PlaybackState {
	public int progress = 0;
	public int duration = 0;
	public int index = 0;
	public boolean active = false;
	public boolean loading = false;
	public WaveformSeekBar waveView = null;
	public String url = "";
	public int[] sample = null;

	public PlaybackState() {
		reset();
	}

	public void reset() {
		progress = 0;
		duration = 0;
		index = 0;
		active = false;
		loading = false;
		waveView = null;
		url = "";
		sample = null;
	}
}
