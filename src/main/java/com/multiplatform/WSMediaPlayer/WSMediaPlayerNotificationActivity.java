/*
 * Opened by the notification's stop button; it stops playback, clears the notifications and closes
 * itself right away.
 */
package com.multiplatform.WSMediaPlayer;

import android.app.Activity;
import android.os.Bundle;

public class WSMediaPlayerNotificationActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MediaPlayerHolder.stopPlayback(true);
		finish();
	}
}
