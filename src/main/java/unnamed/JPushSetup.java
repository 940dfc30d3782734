package unnamed;

import android.content.Context;

import cn.jpush.android.api.JPushInterface;

// Starts JPush and remembers that it was started, so the next process starts it again.
public final class JPushSetup {
    public static final JPushSetup INSTANCE = new JPushSetup();

    public void start(Context ctx) {
        JPushInterface.init(ctx);
        // The key SyfoApplication reads.
        PushNotifications.prefs(ctx).edit().putBoolean("ai.fendavex.next.push.jpush-enabled", true).apply();
    }

    // Null while JPush has given this install no id.
    public static String registrationId(Context ctx) {
        String id = JPushInterface.getRegistrationID(ctx);
        return id == null || id.isEmpty() ? null : id;
    }
}
