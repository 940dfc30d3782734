package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

// What push (FCM and JPush) does with messages, opened notifications and tokens.
public final class PushNotifications {
    // Set while MainActivity is started.
    public static boolean inForeground;
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    // The push channel; null until MainActivity creates it.
    public static PlatformChannel channel;
    // The application context, kept by prefs(Context); SyfoApplication calls it first in every
    // process, so onToken has it.
    private static Context appContext;

    public static SharedPreferences prefs(Context ctx) {
        appContext = ctx.getApplicationContext();
        return appContext.getSharedPreferences("ai.fendavex.next.push", Context.MODE_PRIVATE);
    }

    // In the foreground the data goes to Dart and nothing is shown; otherwise a message to show
    // with a title or body becomes a notification.
    public static void handleMessage(
            Context ctx, Map<?, ?> data, String title, String body, boolean show, PushSender sender) {
        if (inForeground) {
            // Channel calls belong on the main thread; FCM calls in on its own.
            mainHandler.post(() -> send("message", data));
            return;
        }
        if (!show || (isEmpty(title) && isEmpty(body))) return;
        JSONObject envelope = JPushPayloads.toPayload(data);
        if (envelope == null) {
            try {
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

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
