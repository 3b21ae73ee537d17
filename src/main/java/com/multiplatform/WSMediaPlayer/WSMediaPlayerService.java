/*
 * Unbound service that removes all of the app's notifications and stops itself when the user
 * removes the app's task, so the playback notification does not outlive the task.
 */
package com.multiplatform.WSMediaPlayer;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class WSMediaPlayerService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        try {
            NotificationManager notificationManager =
                    (NotificationManager) this.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
            stopSelf();
        } catch (Exception ex) {

        }
        super.onTaskRemoved(rootIntent);
    }
}
