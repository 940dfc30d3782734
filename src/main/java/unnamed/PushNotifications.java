/*
 * Routes push events either to Dart or to the notification shade. While the app is in the
 * foreground, handleMessage forwards the raw data over channel as "message"; otherwise it posts a
 * local notification from a JPushPayloads envelope, or from the message id when no envelope can be
 * made. openNotification and onToken also report through channel, and every report is dropped
 * while channel is null. onToken stores the token through prefs and relies on an earlier prefs
 * call having set appContext.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class PushNotifications {
    public static boolean inForeground;
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static PlatformChannel channel;
    // Set by prefs(Context), which SyfoApplication calls first in every process.
    private static Context appContext;

    public static SharedPreferences prefs(Context ctx) {
        appContext = ctx.getApplicationContext();
        return appContext.getSharedPreferences("ai.fendavex.next.push", Context.MODE_PRIVATE);
    }

    public static void handleMessage(
            Context ctx, Map<?, ?> data, String title, String body, boolean show, PushSender sender) {
        if (inForeground) {
            // Channel calls belong on the main thread; FCM calls in on its own.
            mainHandler.post(() -> send("message", data));
            return;
        }
        if (!show || (TextUtils.isEmpty(title) && TextUtils.isEmpty(body))) return;
        JSONObject envelope = JPushPayloads.toPayload(data);
        if (envelope == null) {
            try {
                // The fallback envelope holds only notificationId, taken from the data's messageId
                // entry, so the notification carries no payload extra.
                envelope = new JSONObject().put("notificationId", data.get("messageId"));
            } catch (JSONException e) {
                return;
            }
        }
        LocalNotifications.post(ctx, envelope, title, body, sender);
    }

    public static void openNotification(String kind, String notificationId) {
        HashMap<String, String> opened = new HashMap<>();
        opened.put("kind", kind);
        opened.put("notificationId", notificationId);
        send("opened", opened);
    }

    public static void onToken(String token) {
        prefs(appContext).edit().putString("token", token).apply();
        send("token", token);
    }

    private static void send(String method, Object arguments) {
        if (channel != null) channel.invoke(method, arguments, null);
    }
}
