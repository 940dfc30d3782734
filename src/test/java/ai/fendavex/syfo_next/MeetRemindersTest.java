package ai.fendavex.syfo_next;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import unnamed.PlatformChannel;

@RunWith(RobolectricTestRunner.class)
public class MeetRemindersTest {
    Application app;
    ShadowAlarmManager alarms;
    ShadowNotificationManager shown;
    long now = System.currentTimeMillis();

    @Before public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(MainActivity.class).setup();
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
        shown = shadowOf(app.getSystemService(NotificationManager.class));
    }

    String item(String id, long at) {
        return "{\"id\":\"" + id + "\",\"title\":\"Standup\",\"body\":\"in 10 min\",\"at\":" + at + "}";
    }

    void reminders(String... items) {
        PlatformChannel.receive("ai.fendavex.next/meet", "reminders", Arrays.toString(items), r -> {});
    }

    List<String> ids() {
        List<String> ids = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms())
            ids.add(shadowOf(a.operation).getSavedIntent().getStringExtra("item").replaceAll(".*\"id\":\"(\\d+)\".*", "$1"));
        Collections.sort(ids);
        return ids;
    }

    void remind(String item) {
        new SyfoMeetReminderReceiver().onReceive(app, new Intent(app.getPackageName() + ".meet.REMIND").putExtra("item", item));
    }

    @Test public void remindersSetAlarmsThatNotify() {
        reminders(item("7", now + 600000), item("8", now + 900000));
        assertEquals(Arrays.asList("7", "8"), ids());
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        shadowOf(Looper.getMainLooper()).idle();
        StatusBarNotification n = shown.getActiveNotifications()[0];
        assertEquals("meet-plan-7", n.getTag());
        assertEquals("Standup", n.getNotification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("{\"kind\":\"meet_plan\",\"deeplink\":{\"route\":\"meet_plan\",\"planId\":\"7\"}}",
                n.getNotification().extras.getString("payload"));
    }

    @Test public void remindersRescheduleAndCancelAndSkipBadItems() {
        app.getSharedPreferences("ai.fendavex.next.meet-reminders", 0).edit()
                .putString("items", Arrays.toString(new String[] {item("7", now + 600000), item("8", now - 1000), item("9", now + 900000)})).commit();
        new SyfoMeetReminderReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(Arrays.asList("7", "9"), ids());
        reminders(item("9", now + 900000));
        assertEquals(Arrays.asList("9"), ids());
        remind(null);
        remind("{");
        remind(item("", now));
        assertEquals(0, shown.size());
    }
}
