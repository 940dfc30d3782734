package ai.fendavex.syfo_next;

import android.app.Application;

import unnamed.JPushSetup;
import unnamed.PushNotifications;

public final class SyfoApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // JPush is started only when it was enabled before.
        if (PushNotifications.prefs(this).getBoolean("ai.fendavex.next.push.jpush-enabled", false)) {
            JPushSetup.INSTANCE.start(this);
        }
    }
}
