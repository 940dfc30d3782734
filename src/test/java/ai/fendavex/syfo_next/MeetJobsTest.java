/*
 * Robolectric tests of the meeting service, screen sharing, stills capture and meet reminders, all
 * driven over the platform channels. Tests start components from the intents the app queued
 * (startMeet, consent), answer consent screens with a chosen result, and read outgoing channel
 * lines with sent. The Planes shadow supplies the image planes Robolectric lacks, so
 * ValueRunnable's frame step can run on a real ImageReader. Static fields of SyfoMeetService and
 * StillsCapture outlive a test, so setUp resets them.
 */
package ai.fendavex.syfo_next;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.graphics.*;
import android.media.*;
import android.os.*;
import android.service.notification.StatusBarNotification;
import android.view.Surface;
import com.ss.bytertc.engine.RTCEngine;
import com.ss.bytertc.engine.flutter.ByteRTCHelper;
import java.io.File;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;
import unnamed.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MeetJobsTest.Planes.class)
public class MeetJobsTest {
    Application app = RuntimeEnvironment.getApplication();
    /**
     * These shadows give the tests access to scheduled alarms and to posted notifications.
     */
    ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    ShadowNotificationManager shown = shadowOf(app.getSystemService(NotificationManager.class));
    long now = System.currentTimeMillis();
    MainActivity main;
    /**
     * Holds the last answer from dart; each call overwrites it.
     */
    Object answer;

    @Before public void setUp() {
        ShadowLog.clear();
        SyfoMeetService.instance = null;
        SyfoMeetService.stillsRequested = false;
        StillsCapture.handler = null;
        StillsCapture.lastFrameInfo = null;
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Calls a channel method with no arguments and keeps its answer.
     */
    void dart(String ch, String m) { Dart.call(ch, m, null, r -> answer = r); }

    /**
     * True when the channel lines sent so far include this line under the shared prefix.
     */
    boolean sent(String line) { return Dart.sent().contains("ai.fendavex.next/" + line); }

    ServiceController<SyfoMeetService> startMeet() {
        dart("meet", "start");
        // The meet start call queues a service intent; the service is built from that intent, then
        // given a create and one start command with startId 1.
        return Robolectric.buildService(SyfoMeetService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    <T extends Activity> T consent(Class<T> c, int res) {
        // The consent activity is the next one main started. Its own startActivityForResult
        // request is answered with res and an empty intent.
        T a = Robolectric.buildActivity(c, shadowOf(main).getNextStartedActivity()).create().get();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, res, new Intent());
        return a;
    }

    static void engine(RTCEngine e) {
        // Set by reflection in the helper's static engineInstance field, so a test chooses whether
        // an engine exists.
        ReflectionHelpers.setStaticField(ByteRTCHelper.class, "engineInstance", e);
    }

    @Test public void meetServiceStartsAndStops() {
        ServiceController<SyfoMeetService> c = startMeet();
        SyfoMeetService s = c.get();
        assertSame(s, SyfoMeetService.instance);
        assertTrue(s.running);
        // The foreground notification is on the meet channel and is marked ongoing.
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals("meet", n.getChannelId());
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        dart("meet", "stop");
        // meet stop stops the service through the context; destroy then clears instance and
        // running.
        assertEquals(SyfoMeetService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        c.destroy();
        assertNull(SyfoMeetService.instance);
        assertFalse(s.running);
    }

    @Test public void screenShareStartsCapture() {
        engine(new RTCEngine());
        dart("capture", "start");
        Activity a = consent(ScreenShareActivity.class, Activity.RESULT_OK);
        Intent svc = shadowOf(app).getNextStartedService();
        // The capture service's intent carries the icons and the text of its notification.
        assertEquals(R.drawable.app_logo, svc.getIntExtra("largei", 0));
        assertEquals(R.drawable.ic_stat_notification, svc.getIntExtra("smalli", 0));
        assertEquals(app.getString(R.string.screen_sharing), svc.getStringExtra("contentText"));
        // The first SyfoScreen log line records the value returned by starting screen capture.
        assertEquals("startScreenCapture=0", ShadowLog.getLogsForTag("SyfoScreen").get(0).msg);
        // The consent activity finishes itself after passing on the grant.
        assertTrue(a.isFinishing());
    }

    @Test public void screenShareFailsOrIsDenied() {
        engine(null);
        dart("capture", "start");
        consent(ScreenShareActivity.class, Activity.RESULT_OK);
        // Without an engine, a granted consent still fails and reports why.
        assertTrue(sent("capture failed no engine"));
        dart("capture", "start");
        consent(ScreenShareActivity.class, Activity.RESULT_CANCELED);
        assertTrue(sent("capture denied null"));
        // Neither the failed consent nor the denied one starts the capture service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test public void stillsCaptureWritesStills() {
        ServiceController<SyfoMeetService> c = startMeet();
        dart("meet", "stills");
        consent(StillsRequestActivity.class, Activity.RESULT_OK);
        // Robolectric has no MediaProjection: setup fails, so the frame step is fed directly.
        assertTrue(sent("meet stills failed"));
        assertTrue(ShadowLog.getLogsForTag("SyfoStills").get(0).msg.endsWith("no projection"));
        assertFalse(SyfoMeetService.stillsRequested);
        // A 4×2 RGBA reader; the Planes shadow reports 24-byte rows, which are 6 pixels, so each
        // frame is cropped to 4×2.
        ImageReader r = ImageReader.newInstance(4, 2, PixelFormat.RGBA_8888, 2);
        Surface sf = r.getSurface();
        // A main-looper handler takes the place of the capture thread, so idling the looper runs
        // the step that was posted again.
        Handler h = new Handler(Looper.getMainLooper());
        StillsCapture.imageReader = r;
        StillsCapture.handler = h;
        StillsCapture.outputDir = new File(app.getCacheDir(), "stills");
        StillsCapture.outputDir.mkdirs();
        // Locking and posting an empty canvas queues one frame.
        sf.unlockCanvasAndPost(sf.lockCanvas(null));
        new ValueRunnable(9, h).run();
        Object first = StillsCapture.lastFrameInfo;
        sf.unlockCanvasAndPost(sf.lockCanvas(null));
        // One second lets the step posted by the first run pick up the second frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotSame(first, StillsCapture.lastFrameInfo);
        File still = StillsCapture.lastFrame;
        // Only the newest still remains in the directory.
        assertArrayEquals(new String[] {still.getName()}, StillsCapture.outputDir.list());
        dart("meet", "latestStill");
        Map<?, ?> info = (Map<?, ?>) answer;
        // latestStill answers with the info map of that still.
        assertEquals(Arrays.asList(still.getAbsolutePath(), 4, 2), Arrays.asList(info.get("path"), info.get("width"), info.get("height")));
        assertNotNull(info.get("time"));
        c.destroy();
        // Destroying the meet service stops capture and reports off.
        assertTrue(sent("meet stills off"));
        assertNull(StillsCapture.handler);
    }

    @Test public void stillsFailOrAreDenied() {
        dart("meet", "stills");
        consent(StillsRequestActivity.class, Activity.RESULT_OK);
        assertTrue(sent("meet stills failed"));
        // A failed start leaves no grant waiting.
        assertNull(StillsCapture.pendingGrant);
        dart("meet", "stills");
        consent(StillsRequestActivity.class, Activity.RESULT_CANCELED);
        assertTrue(sent("meet stills denied"));
    }

    String item(String id, long at) {
        // Builds one reminder as JSON text with the given id and fire time.
        return "{\"id\":\"" + id + "\",\"title\":\"Standup\",\"body\":\"in 10 min\",\"at\":" + at + "}";
    }

    void reminders(String... items) {
        // Arrays.toString joins the items as "[a, b]", which is valid JSON array text.
        Dart.call("meet", "reminders", Arrays.toString(items), r -> {});
    }

    List<String> ids() {
        List<String> ids = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms())
            ids.add(shadowOf(a.operation).getSavedIntent().getStringExtra("item").replaceAll(".*\"id\":\"(\\d+)\".*", "$1"));
        Collections.sort(ids);
        return ids;
    }

    void remind(String item) {
        // Delivers a REMIND broadcast straight to the receiver, as a fired alarm would.
        new SyfoMeetReminderReceiver().onReceive(app, new Intent(app.getPackageName() + ".meet.REMIND").putExtra("item", item));
    }

    @Test public void remindersSetAlarmsThatNotify() {
        // Two items due in 10 and 15 minutes get one alarm each.
        reminders(item("7", now + 600000), item("8", now + 900000));
        assertEquals(Arrays.asList("7", "8"), ids());
        // Firing the first alarm, item 7, posts a notification tagged with the plan id, carrying
        // the item's title and a deep-link payload.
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
                .putString("items", List.of(item("7", now + 600000), item("8", now - 1000), item("9", now + 900000)).toString()).commit();
        // On boot the saved list is scheduled again, skipping the past item 8.
        new SyfoMeetReminderReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(Arrays.asList("7", "9"), ids());
        // A new list without 7 cancels its alarm and keeps 9.
        reminders(item("9", now + 900000));
        assertEquals(Arrays.asList("9"), ids());
        // A null item, malformed JSON and an empty id each post nothing.
        remind(null);
        remind("{");
        remind(item("", now));
        assertEquals(0, shown.size());
    }

    /**
     * Gives every image a single plane: 24-byte rows of 4-byte pixels and a zeroed 48-byte buffer,
     * exactly 6 × 2 × 4 bytes, which saveFrame copies and then crops.
     */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class Planes extends ShadowImageReader.ShadowSurfaceImage {
        @Implementation protected Image.Plane[] getPlanes() {
            return new Image.Plane[] {new Image.Plane() {
                public int getRowStride() { return 24; }
                public int getPixelStride() { return 4; }
                public ByteBuffer getBuffer() { return ByteBuffer.allocate(48); }
            }};
        }
    }
}
