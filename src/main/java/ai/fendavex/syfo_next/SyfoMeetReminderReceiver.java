/*
 * Handles three broadcasts. The package-prefixed ".meet.REMIND" action turns its "item" JSON into
 * a local notification with a meet_plan deeplink. Boot completed and package replaced reread the
 * saved reminder list from preferences and schedule it again through MeetReminders. Other actions
 * are ignored. Any throwable escapes the receiver unchanged through rethrow.
 */
package ai.fendavex.syfo_next;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONObject;

import unnamed.Equality;
import unnamed.LocalNotifications;
import unnamed.MeetReminders;

// Shows a meet reminder when its alarm fires, and reschedules the saved
// reminders after boot or an app update.
public final class SyfoMeetReminderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();
            if (!Equality.areEqual(action, Intent.ACTION_BOOT_COMPLETED)
                    && !Equality.areEqual(action, Intent.ACTION_MY_PACKAGE_REPLACED)) {
                // For package p the expected action is p + ".meet.REMIND"; any other action falls
                // through to the return below.
                if (Equality.areEqual(action, context.getPackageName() + ".meet.REMIND")) {
                    JSONObject payload;
                    try {
                        String rawPayload = intent.getStringExtra("item");
                        // A missing or unparseable item is dropped silently, with no notification.
                        if (rawPayload == null) {
                            return;
                        }
                        payload =
                                new JSONObject(rawPayload);
                    } catch (Exception ignored) {
                        return;
                    }

                    // optString yields "" for a missing id, which is mapped to null, so a reminder
                    // needs a non-empty id.
                    String id = payload.optString("id");
                    if (id != null) {
                        if (id.length() <= 0) {
                            id = null;
                        }
                    }

                    if (id == null) {
                        return;
                    }
                    // With id "42" this gives notificationId "meet-plan-42" and payload
                    // {"kind":"meet_plan","deeplink":{"route":"meet_plan","planId":"42"}}.
                    String notificationId = "meet-plan-" + id;
                    JSONObject deeplink =
                            new JSONObject().put("route", "meet_plan").put("planId", id);
                    JSONObject envelope =
                            new JSONObject()
                                    .put("notificationId", notificationId)
                                    .put(
                                            "payload",
                                            new JSONObject()
                                                    .put("kind", "meet_plan")
                                                    .put("deeplink", deeplink));
                    // A missing title or body is passed as an empty string, not null, because
                    // optString is used.
                    LocalNotifications.post(
                            context,
                            envelope,
                            payload.optString("title"),
                            payload.optString("body"),
                            null);
                }

                return;
            }
            Context appCtx = context.getApplicationContext();
            SharedPreferences prefs = appCtx.getSharedPreferences("ai.fendavex.next.meet-reminders", Context.MODE_PRIVATE);
            // When nothing has been saved, parse receives null.
            MeetReminders.schedule(appCtx, MeetReminders.parse(prefs.getString("items", null)));
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions (such as JSONException) unchanged.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Because of erasure the cast to T is never checked, so the original throwable, checked or
        // not, is thrown as-is. The RuntimeException return type only lets callers write "throw";
        // the method never returns.
        throw (T) thrown;
    }
}
