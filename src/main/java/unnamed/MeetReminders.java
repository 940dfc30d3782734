package unnamed;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import ai.fendavex.syfo_next.SyfoMeetReminderReceiver;

// Items {id, title, body, at (epoch ms)}, each an alarm that fires SyfoMeetReminderReceiver's REMIND.
public final class MeetReminders {
    // Empty for null or malformed text.
    public static List<JSONObject> parse(String json) {
        ArrayList<JSONObject> items = new ArrayList<>();
        if (json == null) return items;
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) items.add(array.getJSONObject(i));
        } catch (Exception e) {
            items.clear();
        }
        return items;
    }

    // One alarm per future item; the id picks its PendingIntent, so a new time replaces the old.
    public static void schedule(Context context, List<JSONObject> items) {
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        long now = System.currentTimeMillis();
        for (JSONObject item : items) {
            long at = item.optLong("at");
            if (at <= now) continue;
            alarms.set(AlarmManager.RTC_WAKEUP, at, pendingFor(context, item.optString("id"), item.toString()));
        }
    }

    // Dart's list: the alarms of saved items no longer in it are cancelled.
    public static void save(Context context, String json) {
        SharedPreferences prefs = context.getSharedPreferences("ai.fendavex.next.meet-reminders", Context.MODE_PRIVATE);
        List<JSONObject> items = parse(json);
        HashSet<String> ids = new HashSet<>();
        for (JSONObject item : items) ids.add(item.optString("id"));
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        for (JSONObject old : parse(prefs.getString("items", null))) {
            String id = old.optString("id");
            if (!ids.contains(id)) alarms.cancel(pendingFor(context, id, null));
        }
        prefs.edit().putString("items", json).apply();
        schedule(context, items);
    }

    private static PendingIntent pendingFor(Context context, String id, String item) {
        Intent intent = new Intent(context, SyfoMeetReminderReceiver.class)
                .setAction(context.getPackageName() + ".meet.REMIND")
                .putExtra("item", item);
        return PendingIntent.getBroadcast(context, id.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
