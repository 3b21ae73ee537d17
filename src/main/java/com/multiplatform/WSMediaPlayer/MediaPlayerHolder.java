package com.multiplatform.WSMediaPlayer;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;

/**
 * App-wide holder of one MediaPlayer and one PlaybackState shared by every controller. handler
 * posts to the looper of the thread that first loads this class.
 */
public class MediaPlayerHolder {
	public static MediaPlayer player = new MediaPlayer();
	public static boolean busy = false;
	public static PlaybackCallback playbackCallback = new PlaybackCallback() {
	};
	public static PlaybackState state = new PlaybackState();
	public static PlayerNotification notification;
	private static Handler handler = new Handler();
	public static Activity activity;

	public static boolean isCurrentUrl(String url){
		return state != null && state.url.trim().contentEquals(url.trim());
	}

	/**
	 * Replaces the player with a new idle one rather than reusing it. It also clears the shared
	 * state, url included, so no controller stays current.
	 */
	public static void resetPlayer() {
		try {
			if (player != null) {
				if (player.isPlaying())
			        player.pause();
				player.release();
				player = null;
				player = new MediaPlayer();
				state.reset();
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * If no notification has been built yet, the first reset still runs, but the exception skips
	 * the rest.
	 */
	public static void stopPlayback(Boolean activityKilled) {
		try {
			resetPlayer();
			notification.cancel();
			((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
			resetPlayer();
		} catch (Exception ignored) {
		}
	}

	/**
	 * Builds and posts a fresh notification each time playback starts.
	 */
	public static void startTicker(Runnable callback) {
		notification = new PlayerNotification(activity);
		// updates the progress every second while playing, then drops the notification
		Runnable tick = new Runnable() {
			@Override
			public void run() {
				try {
					// Progress is written only when the waveform has a max, that is, after the
					// track is prepared.
					if (player != null && state.waveView != null) {
						if (state.waveView.getMax() > 0)
							state.waveView.setProgress(player.getCurrentPosition());
						state.progress = player.getCurrentPosition();
					}
					// Re-posts every 1000 ms while playing. The first pause or stop ends the loop
					// and removes all notifications; after a stop (the player was reset) the
					// callback sets the row back to idle.
					if (player != null && player.isPlaying())
						handler.postDelayed(this, 1000);
					else {
						notification.cancel();
						if (state.url.isEmpty())
							callback.run();
					}
				} catch (Exception ex) {

				}
			}
		};
		tick.run();
	}
}
