/*
 * Posts an ongoing, silent, high-priority notification with a custom layout as soon as it is
 * constructed. It wires the layout's stop button to open WSMediaPlayerNotificationActivity, which
 * stops playback. Calling cancel removes every notification of the app, not only this one.
 */
package com.multiplatform.WSMediaPlayer;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.multiplatform.microphone.R;

public class PlayerNotification extends Notification {
	// Notifications
	private NotificationManager notificationManager;
	private String title = "Notification", channelId = "49614946";
	private Context context;

	@SuppressLint("NewApi")
	public PlayerNotification(Context context) {
		this.context = context;
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.ws_mediaplayer_notification_layout);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
		builder.setChannelId(channelId);
		builder.setTicker("Shortcuts");
		builder.setPriority(NotificationCompat.PRIORITY_HIGH);
		builder.setSmallIcon(R.drawable.ic_launcher_new);
		builder.setNotificationSilent();
		builder.setCustomContentView(views);
		builder.setOngoing(true);
		builder.setAutoCancel(true);
		builder.setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL);
		builder.setContentTitle("میکروفون");
		builder.setContentText("در حال پخش صدا...");

		// Channels exist only from Android O on, and creating an existing channel id again does
		// not change its importance.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			notificationManager.createNotificationChannel(new NotificationChannel(channelId, "WSMediaPlayer", NotificationManager.IMPORTANCE_HIGH));

		attachStopIntent(views);

		// A fixed id is used, so each new instance replaces the earlier notification instead of
		// adding a second one.
		notificationManager.notify(548853, builder.build());
	}

	public void cancel(){
		if (notificationManager != null)
			notificationManager.cancelAll();
	}

	public void attachStopIntent(RemoteViews view) {
		Intent intent = new Intent(context, WSMediaPlayerNotificationActivity.class);
		intent.putExtra("DO", "stop");
		// FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 4, intent, PendingIntent.FLAG_IMMUTABLE);
		view.setOnClickPendingIntent(R.id.btn_notification_stop, pendingIntent);
	}
}
