/*
 * Robolectric tests of what MainActivity does as seen over the platform channels: deep links held
 * until Dart is ready, permission answers, waiting for the user to come back, and the icon job.
 * Each test drives the activity lifecycle through an ActivityController, calls the channels with
 * Dart.call, and checks outgoing lines with Dart.sent and answers collected in got.
 */
package ai.fendavex.syfo_next;

import static android.Manifest.permission.*;
import static android.content.pm.PackageManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.*;
import android.content.*;
import android.net.Uri;
import android.os.Looper;
import java.time.Duration;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import unnamed.*;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Outgoing messages are logged as channel, method and argument joined by spaces, so the
     * expected lines are built from these constants.
     */
    static final String OPEN = "ai.fendavex.next/open", INVITE = "https://x.example/invite/abc",
            COLD = "https://x.example/invite/cold";
    final List<Object> got = new ArrayList<>();
    ActivityController<MainActivity> c;

    @Before
    public void setUp() {
        // Static state carries over from one test to the next, so the log, the return tracker and
        // the pending permission list are reset before a fresh activity is set up.
        ShadowLog.clear();
        ResumeTracker.session = null;
        ResumeTracker.pending = null;
        ResumeTracker.stopped = ResumeTracker.paused = false;
        PermissionRequests.pending.clear();
        c = Robolectric.buildActivity(MainActivity.class).setup();
    }

    static Intent view(String link) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void deepLinksHeldUntilReadyAndUnrecognisedOnesDropped() {
        c.newIntent(view(INVITE));
        // Before ready, the link is held, so nothing has been sent yet.
        assertEquals(List.of(), Dart.sent());
        Dart.call("open", "ready", null, got::add);
        // Of these four, the channel link and the app-scheme link are forwarded; the /dm path and
        // the plain-http invite are dropped.
        for (String l : List.of("https://x.example/s/team/channel/42", "syfonext://theme/dark",
                "https://x.example/s/team/dm", "http://x.example/invite/a")) c.newIntent(view(l));
        assertEquals(List.of(OPEN + " open " + INVITE, OPEN + " open https://x.example/s/team/channel/42",
                OPEN + " open syfonext://theme/dark"), Dart.sent());
        // ready itself is answered exactly once.
        assertEquals(1, got.size());
        // A link that starts the app is held the same way; the launcher's MAIN intent above sent nothing.
        ShadowLog.clear();
        Robolectric.buildActivity(MainActivity.class, view(COLD).putExtra("ai.fendavex.next.shared", true)).setup();
        assertEquals(List.of("ai.fendavex.next/changed changed null"), Dart.sent());
        Dart.call("open", "ready", null, got::add);
        // A second ready does not send the held link again; it goes out only once.
        Dart.call("open", "ready", null, got::add);
        assertEquals(List.of("ai.fendavex.next/changed changed null", OPEN + " open " + COLD), Dart.sent());
    }

    @Test
    public void shareFlagSendsChangedAndStillTheLink() {
        Dart.call("open", "ready", null, got::add);
        c.newIntent(view(INVITE).putExtra("ai.fendavex.next.shared", true));
        assertEquals(List.of("ai.fendavex.next/changed changed null", OPEN + " open " + INVITE), Dart.sent());
    }

    @Test
    public void oneResultAnswersEveryWaitingPermissionRequest() {
        MainActivity a = c.get();
        Dart.call("permissions", "request", List.of(CAMERA), got::add);
        // The request went out under the code PermissionRequests uses.
        assertEquals(24433, shadowOf(a).getLastRequestedPermission().requestCode);
        // A result under a different request code answers nothing.
        a.onRequestPermissionsResult(1, new String[] {CAMERA}, new int[] {0});
        assertEquals(List.of(), got);
        shadowOf(a.getApplication()).grantPermissions(CAMERA);
        // Android answers a request made while one is showing at once, with its code and no results.
        Dart.call("permissions", "request", List.of(RECORD_AUDIO, CAMERA), got::add);
        // Both waiting requests are answered, the first with CAMERA alone and the second with both
        // permissions; each map reflects the grant state at answer time.
        assertEquals(List.of(Map.of(CAMERA, true), Map.of(RECORD_AUDIO, false, CAMERA, true)), got);
    }

    @Test
    public void awaitReturnAnsweredWithTheLinkOrNullWhenTheUserIsBack() {
        Dart.call("open", "awaitReturn", null, got::add);
        // When the activity was stopped and a link arrives on return, the wait is answered with
        // that link as soon as the main looper runs.
        c.pause().stop().newIntent(view(INVITE)).restart().resume();
        idle(0);
        assertEquals(List.of(INVITE), got);
        Dart.call("open", "awaitReturn", null, got::add);
        c.pause().stop().restart().resume();
        // After a stop with no link, the answer is null 400 ms after resume: 399 ms is not enough,
        // 400 ms is.
        idle(399);
        assertEquals(1, got.size());
        idle(1);
        assertEquals(2, got.size());
        Dart.call("open", "awaitReturn", null, got::add);
        // A pause without a stop waits longer. A second pause and resume at 1000 ms restarts the
        // wait, so the answer lands 1500 ms after the last resume.
        c.pause().resume();
        idle(1000);
        c.pause().resume();
        idle(1499);
        assertEquals(2, got.size());
        idle(1);
        assertEquals(Arrays.asList(INVITE, null, null), got);
    }

    // The states of [IconDefault, IconMissYou] once the icon job ran with this last open.
    static List<Integer> mood(long lastOpen) {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("syfo_app_icon", 0).edit().putLong("last_open", lastOpen).commit();
        // The job runs synchronously with null parameters, so the component states can be read
        // right after it.
        Robolectric.setupService(IconMoodJob.class).onStartJob(null);
        List<Integer> states = new ArrayList<>();
        for (String alias : List.of("IconDefault", "IconMissYou"))
            states.add(app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, "ai.fendavex.syfo_next." + alias)));
        return states;
    }

    @Test
    public void iconMoodFollowsTheLastOpen() {
        // old is five days back: 5 × 86,400,000 = 432,000,000 ms.
        long now = System.currentTimeMillis(), old = now - 5 * 86400_000L;
        // Launching the activity recorded last_open within the last minute.
        assertTrue(now - c.get().getSharedPreferences("syfo_app_icon", 0).getLong("last_open", 0) < 60_000);
        JobScheduler js = c.get().getSystemService(JobScheduler.class);
        JobInfo job = js.getPendingJob(7140317);
        // Job 7140317 repeats every 8 hours, that is 28,800,000 ms.
        assertEquals(8 * 3600_000L, job.getIntervalMillis());
        c.pause().resume();
        // Resuming does not reschedule the job: the same pending job object is still there.
        assertSame(job, js.getPendingJob(7140317));
        c.pause().stop();
        // After five days without an open, the miss-you alias is enabled and the default alias
        // disabled; a fresh last_open flips them back.
        assertEquals(List.of(COMPONENT_ENABLED_STATE_DISABLED, COMPONENT_ENABLED_STATE_ENABLED), mood(old));
        assertEquals(List.of(COMPONENT_ENABLED_STATE_ENABLED, COMPONENT_ENABLED_STATE_DISABLED), mood(now));
        c.restart().resume();
        // While the activity is resumed, an old last_open still leaves IconDefault enabled.
        assertEquals(COMPONENT_ENABLED_STATE_ENABLED, (int) mood(old).get(0));
    }
}
