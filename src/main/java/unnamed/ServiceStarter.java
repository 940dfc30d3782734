package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

// Starts a service that goes foreground itself once started.
public final class ServiceStarter {
    private ServiceStarter() {}

    // Android 8+ requires startForegroundService for a service started from the background.
    public static void startForeground(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
