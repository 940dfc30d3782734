package ai.fendavex.syfo_next;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import unnamed.StillsCapture;

// Keeps the app in the foreground during a meet; stills capture runs only while it does.
public final class SyfoMeetService extends Service {
    public static SyfoMeetService instance;
    // Set once stills consent is granted; wake() then adds the projection type.
    public static boolean stillsRequested;

    public boolean running;

    // Apart from the screen capture service's notification id 1.
    private static final int NOTIFICATION_ID = 1001;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        instance = this;
        running = true;
        wake();
        return START_NOT_STICKY;
    }

    // Android 14 wants the mediaProjection type in place before a projection is taken.
    public void wake() {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    "meet", getString(R.string.meet_channel), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, "meet");
        } else {
            builder = new Notification.Builder(this);
        }
        Notification notification = builder.setContentTitle(getString(R.string.meet_in_progress))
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
