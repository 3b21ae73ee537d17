/*
 * Carries out the stages that fetchFile reports for one controller and url. It shows the spinner,
 * streams from the network when nothing is cached, plays the cached file when it exists, and
 * builds the waveform sample on a background thread. Both playback paths fire the previous owner's
 * finish hook, rebuild the shared player and prepare asynchronously. Failures delete the cache
 * file so the next attempt downloads it again.
 */
package com.multiplatform.WSMediaPlayer;

import android.media.AudioManager;
import android.net.Uri;
import android.view.View;

import com.masoudss.lib.utils.WaveformOptions;

import java.io.File;
import java.io.IOException;

import com.multiplatform.helper.Logger;

class FileLoadCallback implements PlayerController.FileListener {
	final PlayerController playerController;
	final String streamUrl;

	FileLoadCallback(PlayerController playerController, String streamUrl) {
		this.playerController = playerController;
		this.streamUrl = streamUrl;
	}

	@Override
	public void onCached(File file) {
		// The sample is read from the file on a new thread, and only the finished result is posted
		// back to the UI thread.
		if (file != null)
			new Thread(() -> buildSample(file)).start();
	}

	@Override
	public void onFileReady(File file) {
		if (file != null) {
			new Thread(() -> buildSampleFromCache(file)).start();
			try {
				// Tells the row that held the shared player before to go back to idle, before the
				// player is rebuilt for this row.
				MediaPlayerHolder.playbackCallback.onFinished();
				MediaPlayerHolder.resetPlayer();
				MediaPlayerHolder.player.setDataSource(file.getPath());
				MediaPlayerHolder.player.prepareAsync();
				MediaPlayerHolder.player.setOnPreparedListener(new PreparedListener(this));
				MediaPlayerHolder.player.setOnErrorListener(new ErrorListener(this));
				MediaPlayerHolder.player.setOnCompletionListener(new CompletionListener(this));
				MediaPlayerHolder.player.setScreenOnWhilePlaying(true);
			} catch (Exception ex) {
				// Any failure from setDataSource onward drops the cached file, so a damaged copy
				// is downloaded again on the next attempt.
				if (ex.getMessage() != null)
					Logger.logWithTag("setDataSource", ex.getMessage());
				else
					Logger.logWithTag("setDataSource", "unknown error");
				playerController.showPlaybackError();
				playerController.deleteCachedFile(streamUrl);
				playerController.progressBar.setVisibility(View.GONE);
				playerController.loading = false;
				MediaPlayerHolder.busy = false;
			}
		} else {
			playerController.deleteCachedFile(streamUrl);
			playerController.playUrl(streamUrl);
		}
	}

	@Override
	public void onStreamStart() {
		try {
			// This runs while fetchFile is still downloading the same url to the cache, so this
			// player reads from the network, not from the file.
			MediaPlayerHolder.playbackCallback.onFinished();
			MediaPlayerHolder.resetPlayer();
			MediaPlayerHolder.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			try {
				// An IOException here is only logged; the player then has no source, so
				// prepareAsync throws IllegalStateException into the outer catch.
				MediaPlayerHolder.player.setDataSource(playerController.activity, Uri.parse(streamUrl.trim()));
			} catch (IOException e) {
				Logger.logWithTag("mMediaPlayer IOException", e.getMessage());
			}
			MediaPlayerHolder.player.prepareAsync();
			MediaPlayerHolder.player.setOnPreparedListener(mp -> {
				// Once prepared, the finish hook points at this stream so the next playback resets
				// this row; then the play listener is installed and clicked to start.
				MediaPlayerHolder.playbackCallback = new ResetCallback(FileLoadCallback.this);
				playerController.waveView.setMax(mp.getDuration());
				playerController.waveView.setProgress(0);
				playerController.active = true;
				playerController.playButton.setOnClickListener(playerController.playClickListener);
				playerController.playButton.performClick();
				playerController.progressBar.setVisibility(View.GONE);
				playerController.loading = false;
				// Busy drops only here, so taps on other rows get the busy toast until the stream
				// is prepared.
				MediaPlayerHolder.busy = false;
			});
			MediaPlayerHolder.player.setOnErrorListener((mp, what, extra) -> {
				Logger.logWithTag("WSMediaPlayer Error", "Media Player setOnErrorListener");
				playerController.progressBar.setVisibility(View.GONE);
				playerController.loading = false;
				MediaPlayerHolder.busy = false;
				MediaPlayerHolder.resetPlayer();
				playerController.playUrl(streamUrl);
				return false;
			});
			MediaPlayerHolder.player.setOnCompletionListener(mp -> {
				playerController.resetUi();
				playerController.notifyAdapter(playerController.position);
			});
			MediaPlayerHolder.player.setScreenOnWhilePlaying(true);
		} catch (Exception ex) {
			if (ex.getMessage() != null)
				Logger.logWithTag("setDataSource", ex.getMessage());
			else
				Logger.logWithTag("setDataSource", "unknown error");
			playerController.showPlaybackError();
			playerController.deleteCachedFile(streamUrl);
			playerController.progressBar.setVisibility(View.GONE);
			playerController.loading = false;
			MediaPlayerHolder.busy = false;
		}
	}

	@Override
	public void onLoadingStart() {
		playerController.progressBar.setVisibility(View.VISIBLE);
	}

	/**
	 * Skips the decode when the controller already has a sample. It stores the sample in the
	 * shared state only if this url is the one recorded as playing, then posts it to the view on
	 * the UI thread; any failure leaves the waveform blank.
	 */
	private void buildSample(File file) {
		try {
			if (playerController.sample == null)
				playerController.sample = WaveformOptions.getSampleFrom(file, true);
			if (MediaPlayerHolder.isCurrentUrl(playerController.url))
				MediaPlayerHolder.state.sample = playerController.sample;
			playerController.activity.runOnUiThread(new SampleUpdater(this));
		} catch (Exception ignored) {
		}
	}

	private void buildSampleFromCache(File file) {
		try {
			if (playerController.sample == null)
				playerController.sample = WaveformOptions.getSampleFrom(file, true);
			if (MediaPlayerHolder.isCurrentUrl(playerController.url))
				MediaPlayerHolder.state.sample = playerController.sample;
			playerController.activity.runOnUiThread(new SampleRefresher(this));
		} catch (Exception ignored) {
		}
	}
}
