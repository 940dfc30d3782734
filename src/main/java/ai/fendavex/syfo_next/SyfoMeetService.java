/*
 * Keeps a foreground service with an ongoing, low-importance notification running during a
 * meeting. The service publishes itself through the static instance field and the running flag so
 * that other code can reach it. Each start command calls wake(), which posts the notification
 * under one fixed id. When stillsRequested is set and the API level is 29 or higher, it also adds
 * the media projection type. onDestroy stops any active stills capture before it clears the static
 * state.
 */
package ai.fendavex.syfo_next;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import unnamed.LocalNotifications;
import unnamed.StillsCapture;

public final class SyfoMeetService extends Service {
    public static SyfoMeetService instance;
    // Set once stills consent is granted; wake() then adds the projection type.
    public static boolean stillsRequested;

    public boolean running;

    private static final int NOTIFICATION_ID = 1001;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        instance = this;
        running = true;
        wake();
        // START_NOT_STICKY means the system does not recreate the service after killing it; only a
        // new start brings it back.
        return START_NOT_STICKY;
    }

    // Android 14 wants the mediaProjection type in place before a projection is taken.
    public void wake() {
        Notification notification = LocalNotifications
                .builder(this, "meet", R.string.meet_channel, NotificationManager.IMPORTANCE_LOW)
                .setContentTitle(getString(R.string.meet_in_progress))
                .setSmallIcon(R.drawable.ic_stat_notification)
                .setOngoing(true)
                .build();
        if (stillsRequested && Build.VERSION.SDK_INT >= 29) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    @Override
    public void onDestroy() {
        if (StillsCapture.handler != null) StillsCapture.stopCapture(this, "off", true);
        running = false;
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
