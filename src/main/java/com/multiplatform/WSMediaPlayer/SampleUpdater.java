/*
 * Posted to the UI thread to draw the waveform built after a fresh download.
 */
package com.multiplatform.WSMediaPlayer;

class SampleUpdater implements Runnable {
	final FileLoadCallback fileLoad;

	SampleUpdater(FileLoadCallback fileLoad) {
		this.fileLoad = fileLoad;
	}

	@Override
	public void run() {
		fileLoad.playerController.waveView.setSample(fileLoad.playerController.sample);
	}
}
