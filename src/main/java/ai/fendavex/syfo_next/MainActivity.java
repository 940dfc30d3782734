/*
 * Hosts the Flutter UI and binds named platform channels to native actions: deep-link delivery,
 * screen-share and stills capture, permission requests, push setup and meet reminders. Launch and
 * later intents both pass through onNewIntent and extractDeepLink. An accepted link is either
 * invoked on the open channel or parked in pendingLink until Dart calls "ready". Lifecycle
 * callbacks keep foreground flags for the icon and push code, record the open time, keep the
 * periodic icon job scheduled, and post delayed follow-up work through ResumeTracker while an
 * "awaitReturn" session is waiting. onCreate builds every channel before it calls onNewIntent, so
 * a launch link finds them in place.
 */
package ai.fendavex.syfo_next;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppIconMood;
import unnamed.CaseRunnable;
import unnamed.ChannelResult;
import unnamed.CollectionHelpers;
import unnamed.FlutterHostActivity;
import unnamed.IndexedRunnable;
import unnamed.JPushSetup;
import unnamed.MeetReminders;
import unnamed.PermissionRequests;
import unnamed.PlatformChannel;
import unnamed.PushNotifications;
import unnamed.ResumeTracker;
import unnamed.ServiceStarter;
import unnamed.StillsCapture;
import unnamed.StringFunctions;
import unnamed.ValuePair;

public final class MainActivity extends FlutterHostActivity {

    // Receives deep links once Dart reports it is ready.
    public PlatformChannel openChannel;
    // Told when a screen share reports a change.
    public PlatformChannel changedChannel;
    // Deep link held back until the open channel is ready.
    public String pendingLink;
    /**
     * Stays false until Dart sends "ready". Until then onNewIntent stores links in the single
     * pendingLink slot, so a later link overwrites an earlier one and only the newest is
     * delivered.
     */
    public boolean channelReady;

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        openChannel = new PlatformChannel("ai.fendavex.next/open");
        // "ready" flushes at most one stored link and clears the slot so it is not delivered
        // twice. "awaitReturn" keeps the result without answering it; holding it in
        // ResumeTracker.session is what switches on the pause, stop and resume tracking below.
        openChannel.setHandler((method, arguments, result) -> {
            if ("ready".equals(method)) {
                channelReady = true;
                if (pendingLink != null) {
                    openChannel.invoke("open", pendingLink, null);
                    pendingLink = null;
                }
                result.success(null);
            } else if ("awaitReturn".equals(method)) {
                ResumeTracker.session = result; // answered once the user is back
            }
        });
        changedChannel = new PlatformChannel("ai.fendavex.next/changed");
        // The capture channel is kept as a static on ScreenShareActivity because that activity
        // reports "failed" or "denied" back on it; it is null there until this onCreate has run.
        ScreenShareActivity.captureChannel = new PlatformChannel("ai.fendavex.next/capture");
        ScreenShareActivity.captureChannel.setHandler((method, arguments, result) -> {
            if ("start".equals(method)) {
                startActivity(new Intent(this, ScreenShareActivity.class));
                result.success(null);
            }
        });
        new PlatformChannel("ai.fendavex.next/permissions").setHandler((method, arguments, result) -> {
            if ("request".equals(method)) {
                // The arguments are cast unchecked to a list of permission names. Requests queued
                // in PermissionRequests.pending are answered in onRequestPermissionsResult.
                PermissionRequests.request(this, (List<String>) arguments, result);
            }
        });
        PushNotifications.channel = new PlatformChannel("ai.fendavex.next/push");
        PushNotifications.channel.setHandler((method, arguments, result) -> {
            if ("startJPush".equals(method)) {
                JPushSetup.INSTANCE.start(getApplicationContext());
                result.success(null);
            }
        });
        StillsCapture.channel = new PlatformChannel("ai.fendavex.next/meet");
        StillsCapture.channel.setHandler((method, arguments, result) -> {
            // Each handled case except "latestStill" breaks out of the switch and is answered once
            // with success(null). "latestStill" answers with the stored frame info and returns so
            // it is not answered twice. Unknown methods return with no answer at all.
            switch (method) {
                case "start":
                    ServiceStarter.startForeground(this, new Intent(this, SyfoMeetService.class));
                    break;
                case "stop":
                    stopService(new Intent(this, SyfoMeetService.class));
                    break;
                case "stills":
                    startActivity(new Intent(this, StillsRequestActivity.class));
                    break;
                case "latestStill":
                    result.success(StillsCapture.lastFrameInfo);
                    return;
                case "reminders":
                    MeetReminders.save(getApplicationContext(), (String) arguments);
                    break;
                default:
                    return;
            }
            result.success(null);
        });
        onNewIntent(getIntent()); // a link or share flag that starts the app takes the same path
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The shared flag only tells Dart that something changed; it does not end processing, so
        // one intent can carry both the flag and a link.
        if (intent.getBooleanExtra("ai.fendavex.next.shared", false) && changedChannel != null) {
            changedChannel.invoke("changed", null, null);
        }
        String link = MainActivity.extractDeepLink(intent);
        if (link == null) return;
        // While a return session waits, the link is also kept in ResumeTracker.pending, which
        // makes onResume post its stopped-case follow-up with no delay instead of after 400 ms.
        if (ResumeTracker.session != null) ResumeTracker.pending = link;
        if (channelReady) {
            if (openChannel != null) {
                openChannel.invoke("open", link, null);
            }
        } else {
            pendingLink = link;
        }
    }

    public static String extractDeepLink(Intent intent) {
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) {
            return null;
        }
        Uri data = intent.getData();
        if (data == null) return null;
        String path = data.getPath() != null ? data.getPath() : "";
        boolean invitePath =
                StringFunctions.startsWith(path, "/theme/", false)
                        || StringFunctions.startsWith(path, "/invite/", false)
                        || StringFunctions.startsWith(path, "/contact-link/", false);
        // Conversation links: /s/{segment}/channel/{id} and /s/{segment}/dm/{id}.
        Iterable<String> seg = StringFunctions.split(path, new char[] {'/'});
        ArrayList<String> segs = new ArrayList<>();
        // Empty segments are dropped so the leading slash and doubled slashes do not shift the
        // indices; "/s//abc/dm/1" and "/s/abc/dm/1" both give [s, abc, dm, 1].
        for (String s : seg) if (s.length() > 0) segs.add(s);
        boolean conversationPath =
                segs.size() >= 4
                        && "s".equals(segs.get(0))
                        && ("channel".equals(segs.get(2)) || "dm".equals(segs.get(2)));
        boolean recognized =
                ("syfonext".equals(data.getScheme()) && "theme".equals(data.getHost()))
                        || ("https".equals(data.getScheme()) && (invitePath || conversationPath));
        return recognized ? data.toString() : null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // These flags are set here and cleared in onStop, so they are true only while the activity
        // is started.
        AppIconMood.inForeground = true;
        PushNotifications.inForeground = true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 24433) {
            // Answer every waiting request; the list is cleared before answering.
            ArrayList<ValuePair<List<String>, ChannelResult>> pending = PermissionRequests.pending;
            // The loop works on a copy so that clearing the shared list cannot disturb the
            // iteration. Each waiting request gets results computed by resultsFor for its own
            // permission list, not taken from grantResults, so requests for different permissions
            // are each answered correctly.
            List<ValuePair<List<String>, ChannelResult>> snapshot = CollectionHelpers.toList(pending);
            pending.clear();
            for (ValuePair<List<String>, ChannelResult> request : snapshot) {
                request.second.success(PermissionRequests.resultsFor(this, request.first));
            }
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Record the open time for the app icon logic.
        Context ctx = getApplicationContext();
        // apply() writes asynchronously, so resuming does not block on disk.
        ctx.getSharedPreferences("syfo_app_icon", Context.MODE_PRIVATE)
                .edit()
                .putLong("last_open", System.currentTimeMillis())
                .apply();
        // (Re)schedule the periodic icon job on every open.
        try {
            JobScheduler js = ctx.getSystemService(JobScheduler.class);
            // The job is scheduled only when none is pending under IconMoodJob.id. An existing
            // schedule is left alone, so its 8-hour period (8 × 3,600,000 = 28,800,000 ms) is not
            // restarted on each resume. setPersisted keeps it across reboots.
            if (js != null && js.getPendingJob(IconMoodJob.id) == null) {
                js.schedule(new JobInfo
                        .Builder(IconMoodJob.id, new ComponentName(ctx, IconMoodJob.class))
                        .setPeriodic(8 * 3600000L)
                        .setPersisted(true)
                        .build());
            }
        } catch (Exception ignored) {
        }
        // Follow-up work when coming back from being stopped or paused.
        Handler handler = ResumeTracker.handler;
        // Follow-up work runs only while a return session is held. The stopped case is checked
        // first and wins over paused.
        if (ResumeTracker.session != null) {
            if (ResumeTracker.stopped) {
                handler.postDelayed(new CaseRunnable(10), ResumeTracker.pending != null ? 0L : 400L);
            } else if (ResumeTracker.paused) {
                ResumeTracker.paused = false;
                // The counter is incremented before posting, so each paused-then-resumed cycle
                // gets a new number; after two cycles the posted tasks carry 1 and then 2.
                int count = ++ResumeTracker.resumeCount;
                handler.postDelayed(new IndexedRunnable(count, 1), 1500L);
            }
        }
    }

    @Override
    public void onPause() {
        // The pause is recorded before super.onPause so onResume can tell a plain pause from a
        // stop.
        if (ResumeTracker.session != null) ResumeTracker.paused = true;
        super.onPause();
    }

    @Override
    public void onStop() {
        if (ResumeTracker.session != null) {
            // Only marked while a session is waiting; without a session, stops leave the flag
            // untouched.
            ResumeTracker.stopped = true;
        }
        AppIconMood.inForeground = false;
        PushNotifications.inForeground = false;
        super.onStop();
    }
}
