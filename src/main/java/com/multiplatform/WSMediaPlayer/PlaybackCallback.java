/*
 * Finish hook for the current owner of the shared player; the default does nothing.
 */
package com.multiplatform.WSMediaPlayer;

public abstract class PlaybackCallback {
	public void onFinished() {
	}
}
