/*
 * Finish hook set when a cached file is prepared; when playback moves elsewhere, it resets that
 * row to idle.
 */
package com.multiplatform.WSMediaPlayer;

class PreparedCallback extends PlaybackCallback {
	final PreparedListener listener;

	PreparedCallback(PreparedListener listener) {
		this.listener = listener;
	}

	@Override
	public void onFinished() {
		listener.fileLoad.playerController.resetUi();
		listener.fileLoad.playerController.notifyAdapter(listener.fileLoad.playerController.position);
	}
}
