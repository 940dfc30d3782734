// Stand-in for JPush's JPushInterface (no server): init gives the install a random registration id.
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class JPushInterface {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("jpush-stand-in", Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        if (getRegistrationID(context).isEmpty()) {
            prefs(context).edit().putString("registration-id", UUID.randomUUID().toString().replace("-", "")).apply();
        }
    }

    // "" until init has run.
    public static String getRegistrationID(Context context) {
        return prefs(context).getString("registration-id", "");
    }
}
