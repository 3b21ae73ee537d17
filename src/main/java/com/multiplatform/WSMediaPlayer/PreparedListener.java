/*
 * Runs when a cached file is prepared. It registers the row's finish hook and sets the waveform
 * maximum to the duration in milliseconds. It then installs the play listener, clicks it to start,
 * and clears loading and the shared busy flag.
 */
package com.multiplatform.WSMediaPlayer;

import android.media.MediaPlayer;
import android.view.View;

class PreparedListener implements MediaPlayer.OnPreparedListener {
	final FileLoadCallback fileLoad;

	PreparedListener(FileLoadCallback fileLoad) {
		this.fileLoad = fileLoad;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		MediaPlayerHolder.playbackCallback = new PreparedCallback(this);
		fileLoad.playerController.waveView.setMax(mp.getDuration());
		fileLoad.playerController.waveView.setProgress(0);
		fileLoad.playerController.active = true;
		fileLoad.playerController.playButton.setOnClickListener(fileLoad.playerController.playClickListener);
		fileLoad.playerController.playButton.performClick();
		fileLoad.playerController.progressBar.setVisibility(View.GONE);
		fileLoad.playerController.loading = false;
		MediaPlayerHolder.busy = false;
	}
}
