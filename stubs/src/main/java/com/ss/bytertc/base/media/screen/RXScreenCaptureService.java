// Stand-in for ByteRTC's screen capture foreground service, its notification built from the extras.
package com.ss.bytertc.base.media.screen;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.IBinder;

public final class RXScreenCaptureService extends Service {
    public static Intent getServiceIntent(Context context, int type, Intent extras) {
        return new Intent(context, RXScreenCaptureService.class).putExtras(extras);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(
                new NotificationChannel("screen_capture", "Screen capture", NotificationManager.IMPORTANCE_LOW));
        Intent launch = new Intent().setClassName(this, intent.getStringExtra("activity"));
        Notification notification = new Notification.Builder(this, "screen_capture")
                .setContentText(intent.getStringExtra("contentText"))
                .setSmallIcon(intent.getIntExtra("smalli", 0))
                .setLargeIcon(Icon.createWithResource(this, intent.getIntExtra("largei", 0)))
                .setContentIntent(PendingIntent.getActivity(this, 0, launch, PendingIntent.FLAG_IMMUTABLE))
                .setOngoing(true)
                .build();
        startForeground(1, notification);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
