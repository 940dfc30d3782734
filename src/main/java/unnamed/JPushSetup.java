/*
 * Starts JPush and records in shared preferences that it is enabled. registrationId turns a null
 * or empty id into null, so callers need to test only for null.
 */
package unnamed;

import android.content.Context;

import cn.jpush.android.api.JPushInterface;

public final class JPushSetup {
    public static final JPushSetup INSTANCE = new JPushSetup();

    public void start(Context ctx) {
        JPushInterface.init(ctx);
        // SyfoApplication starts JPush in the next process by this key.
        PushNotifications.prefs(ctx).edit().putBoolean("ai.fendavex.next.push.jpush-enabled", true).apply();
    }

    public static String registrationId(Context ctx) {
        String id = JPushInterface.getRegistrationID(ctx);
        return id == null || id.isEmpty() ? null : id;
    }
}
