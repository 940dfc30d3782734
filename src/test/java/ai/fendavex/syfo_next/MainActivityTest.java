package ai.fendavex.syfo_next;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
import static android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import unnamed.PermissionRequests;
import unnamed.PlatformChannel;
import unnamed.ResumeTracker;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String OPEN = "ai.fendavex.next/open", INVITE = "https://x.example/invite/abc";
    final List<Object> got = new ArrayList<>();
    ActivityController<MainActivity> c;

    @Before
    public void setUp() {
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

    static List<String> sent() {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem i : ShadowLog.getLogsForTag("PlatformChannel")) out.add(i.msg);
        return out;
    }

    static void idle(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void deepLinksHeldUntilReadyAndUnrecognisedOnesDropped() {
        c.newIntent(view(INVITE));
        assertEquals(List.of(), sent());
        PlatformChannel.receive(OPEN, "ready", null, got::add);
        for (String l : new String[] {"https://x.example/s/team/channel/42", "syfonext://theme/dark",
                "https://x.example/s/team/dm", "http://x.example/invite/a"}) c.newIntent(view(l));
        assertEquals(List.of(OPEN + " open " + INVITE, OPEN + " open https://x.example/s/team/channel/42",
                OPEN + " open syfonext://theme/dark"), sent());
        assertEquals(1, got.size());
    }

    @Test
    public void shareFlagSendsChangedAndStillTheLink() {
        PlatformChannel.receive(OPEN, "ready", null, got::add);
        c.newIntent(view(INVITE).putExtra("ai.fendavex.next.shared", true));
        assertEquals(List.of("ai.fendavex.next/changed changed null", OPEN + " open " + INVITE), sent());
    }

    @Test
    public void oneResultAnswersEveryWaitingPermissionRequest() {
        String ch = "ai.fendavex.next/permissions";
        MainActivity a = c.get();
        PlatformChannel.receive(ch, "request", List.of(CAMERA), got::add);
        assertEquals(24433, shadowOf(a).getLastRequestedPermission().requestCode);
        a.onRequestPermissionsResult(1, new String[] {CAMERA}, new int[] {0});
        assertEquals(List.of(), got);
        shadowOf(a.getApplication()).grantPermissions(CAMERA);
        // Android answers a request made while one is showing at once, with its code and no results.
        PlatformChannel.receive(ch, "request", List.of(RECORD_AUDIO, CAMERA), got::add);
        assertEquals(List.of(Map.of(CAMERA, true), Map.of(RECORD_AUDIO, false, CAMERA, true)), got);
    }

    @Test
    public void awaitReturnAnsweredWithTheLinkOrNullWhenTheUserIsBack() {
        PlatformChannel.receive(OPEN, "awaitReturn", null, got::add);
        c.pause().stop().newIntent(view(INVITE)).restart().resume();
        idle(0);
        assertEquals(List.of(INVITE), got);
        PlatformChannel.receive(OPEN, "awaitReturn", null, got::add);
        c.pause().stop().restart().resume();
        idle(399);
        assertEquals(1, got.size());
        idle(1);
        assertEquals(2, got.size());
        PlatformChannel.receive(OPEN, "awaitReturn", null, got::add);
        c.pause().resume();
        idle(1000);
        c.pause().resume();
        idle(1499);
        assertEquals(2, got.size());
        idle(1);
        assertEquals(java.util.Arrays.asList(INVITE, null, null), got);
    }

    @Test
    public void iconMoodFollowsTheLastOpen() {
        Context app = c.get().getApplicationContext();
        SharedPreferences p = app.getSharedPreferences("syfo_app_icon", 0);
        long now = System.currentTimeMillis();
        assertTrue(now - p.getLong("last_open", 0) < 60_000);
        JobScheduler js = app.getSystemService(JobScheduler.class);
        JobInfo job = js.getPendingJob(7140317);
        assertEquals(8 * 3600_000L, job.getIntervalMillis());
        c.pause().resume();
        assertSame(job, js.getPendingJob(7140317));
        c.pause().stop();
        IconMoodJob service = Robolectric.setupService(IconMoodJob.class);
        PackageManager pm = app.getPackageManager();
        ComponentName def = new ComponentName(app, "ai.fendavex.syfo_next.IconDefault");
        ComponentName miss = new ComponentName(app, "ai.fendavex.syfo_next.IconMissYou");
        p.edit().putLong("last_open", now - 5 * 86400_000L).commit();
        service.onStartJob(null);
        assertEquals(COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(miss));
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(def));
        p.edit().putLong("last_open", now).commit();
        service.onStartJob(null);
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(miss));
        assertEquals(COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(def));
        c.restart().resume();
        p.edit().putLong("last_open", now - 5 * 86400_000L).commit();
        service.onStartJob(null);
        assertEquals(COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(def));
    }
}
