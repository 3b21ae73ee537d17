/*
 * Posted to the UI thread to draw the waveform built from a cached file.
 */
package com.multiplatform.WSMediaPlayer;

class SampleRefresher implements Runnable {
	final FileLoadCallback fileLoad;

	SampleRefresher(FileLoadCallback fileLoad) {
		this.fileLoad = fileLoad;
	}

	@Override
	public void run() {
		fileLoad.playerController.waveView.setSample(fileLoad.playerController.sample);
	}
}
