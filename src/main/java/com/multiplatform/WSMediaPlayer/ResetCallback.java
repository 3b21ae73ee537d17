/*
 * Finish hook for a streamed url; when another playback takes the player, it resets this row to
 * idle.
 */
package com.multiplatform.WSMediaPlayer;

class ResetCallback extends PlaybackCallback {
	final FileLoadCallback fileLoad;

	ResetCallback(FileLoadCallback fileLoad) {
		this.fileLoad = fileLoad;
	}

	@Override
	public void onFinished() {
		fileLoad.playerController.resetUi();
		fileLoad.playerController.notifyAdapter(fileLoad.playerController.position);
	}
}
