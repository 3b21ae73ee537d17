/*
 * When playback of a prepared cached file ends, resets the owning controller's row to idle and
 * asks its adapter to redraw.
 */
package com.multiplatform.WSMediaPlayer;

import android.media.MediaPlayer;

class CompletionListener implements MediaPlayer.OnCompletionListener {
	final FileLoadCallback fileLoad;

	CompletionListener(FileLoadCallback fileLoad) {
		this.fileLoad = fileLoad;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		fileLoad.playerController.resetUi();
		fileLoad.playerController.notifyAdapter(fileLoad.playerController.position);
	}
}
