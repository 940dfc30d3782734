/*
 * Feeds JPush callbacks into the same PushNotifications code that FCM uses. Custom messages, and
 * notifications JPush did not show, are displayed with their own title and text. Notifications
 * JPush did show are passed with null title and body and the false flag, after their notification
 * id is recorded against the messageId. Opened notifications are routed by kind and
 * notificationId. Each message callback stops early when the parsed extras are empty or, for
 * opened ones, when no payload can be built. Registration ids are forwarded only when JPushSetup
 * already reports one.
 */
package ai.fendavex.syfo_next;

import android.content.Context;
import android.content.SharedPreferences;

import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageReceiver;

import java.util.Map;

import org.json.JSONObject;

import unnamed.EmptyMaps;
import unnamed.JPushPayloads;
import unnamed.JPushSetup;
import unnamed.PushNotifications;
import unnamed.StringFunctions;
import unnamed.StringRunnable;

// JPush message receiver, the counterpart of {@link SyfoFirebaseMessagingService}.
public final class SyfoJPushReceiver extends JPushMessageReceiver {

    @Override
    public void onMessage(Context context, CustomMessage message) {
        // A null message still goes through parseExtras with a null argument; empty extras mean
        // nothing is shown.
        Map extra = JPushPayloads.parseExtras(message != null ? message.extra : null);
        if (extra.isEmpty()) {
            return;
        }
        // Custom messages are shown through the same path as FCM messages.
        PushNotifications.handleMessage(
                context.getApplicationContext(),
                extra,
                message != null ? message.title : null,
                message != null ? message.message : null,
                true,
                null);
    }

    @Override
    public void onNotifyMessageArrived(Context context, NotificationMessage message) {
        Map extra =
                message != null
                        ? JPushPayloads.parseExtras(message.notificationExtras)
                        : EmptyMaps.EMPTY;
        if (extra.isEmpty()) {
            return;
        }
        // Only a non-blank messageId gets its notification id recorded; the message is handed on
        // either way.
        String messageId = (String) extra.get("messageId");
        if (message != null && messageId != null && !StringFunctions.isBlank(messageId)) {
            amendShownMap(
                    context.getApplicationContext(),
                    messageId,
                    message.notificationId);
        }
        // Title and body are null and the flag is false here, unlike the paths where the app shows
        // the notification itself.
        PushNotifications.handleMessage(context.getApplicationContext(), extra, null, null, false, null);
    }

    @Override
    public void onNotifyMessageOpened(Context context, NotificationMessage message) {
        Map extra =
                message != null
                        ? JPushPayloads.parseExtras(message.notificationExtras)
                        : EmptyMaps.EMPTY;
        JSONObject payload = JPushPayloads.toPayload(extra);
        if (payload == null) {
            return;
        }
        String kind = JPushPayloads.kindOf(payload);
        // optString returns an empty string when the key is absent, so openNotification never
        // receives null for the id.
        String notificationId = payload.optString("notificationId");
        PushNotifications.openNotification(kind, notificationId);
    }

    // Called when JPush did not show the notification itself; show it here.
    @Override
    public void onNotifyMessageUnShow(Context context, NotificationMessage message) {
        Map extra =
                message != null
                        ? JPushPayloads.parseExtras(message.notificationExtras)
                        : EmptyMaps.EMPTY;
        if (extra.isEmpty()) {
            return;
        }
        PushNotifications.handleMessage(context.getApplicationContext(), extra, message != null ? message.notificationTitle : null, message != null ? message.notificationContent : null, true, null);
    }

    @Override
    public void onRegister(Context context, String registrationId) {
        // The id is ignored when blank or when JPushSetup.registrationId(context) returns null.
        if (registrationId == null || StringFunctions.isBlank(registrationId) || JPushSetup.registrationId(context) == null) return;
        PushNotifications.mainHandler.post(new StringRunnable(registrationId, 2));
    }

    // Remembers which notification id was shown for a message id; keeps the newest 32.
    private static void amendShownMap(Context ctx, String messageId, Integer replacesId) {
        try {
            SharedPreferences prefs =
                    PushNotifications.prefs(ctx);
            // The map is a JSON object stored as a string; a missing preference starts from "{}".
            String rawShown = prefs.getString("ai.fendavex.next.push.jpush-shown", null);
            JSONObject shown =
                    new JSONObject(rawShown != null ? rawShown : "{}");
            shown.remove(messageId); // refile at the newest position for FIFO trim order
            shown.put(messageId, replacesId);
            // Android's org.json keeps keys in insertion order, so removing the first key drops
            // the oldest entry; with 33 entries, one pass leaves the newest 32.
            while (shown.length() > 32) {
                shown.remove(shown.keys().next());
            }
            prefs.edit().putString("ai.fendavex.next.push.jpush-shown", shown.toString()).apply();
        } catch (Exception ignored) {
            // best-effort
        }
    }

}
