/*
 * On a player error, hides the progress bar and clears the loading and shared busy flags, so the
 * retry is not refused as busy. It then rebuilds the shared player and replays the same stream
 * url.
 */
package com.multiplatform.WSMediaPlayer;

import android.media.MediaPlayer;
import android.view.View;

import com.multiplatform.helper.Logger;

class ErrorListener implements MediaPlayer.OnErrorListener {
	final FileLoadCallback fileLoad;

	ErrorListener(FileLoadCallback fileLoad) {
		this.fileLoad = fileLoad;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Logger.logWithTag("WSMediaPlayer Error", "Media Player setOnErrorListener");
		fileLoad.playerController.progressBar.setVisibility(View.GONE);
		fileLoad.playerController.loading = false;
		MediaPlayerHolder.busy = false;
		MediaPlayerHolder.resetPlayer();
		fileLoad.playerController.playUrl(fileLoad.streamUrl);
		return false;
	}
}
