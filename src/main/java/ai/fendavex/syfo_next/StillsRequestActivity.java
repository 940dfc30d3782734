/*
 * Launched by the meet channel's "stills" call, it asks for screen-capture consent. If
 * SyfoMeetService is running, it builds the stills pipeline in StillsCapture's static fields: a
 * MediaProjection, a dedicated handler thread, an RGBA ImageReader, an auto-mirroring virtual
 * display feeding it, and a cache directory. The grant is parked in pendingGrant and then taken
 * and cleared before use. A refusal or a failed consent launch posts a "denied" task to the main
 * thread; a service that is not running gives "failed"; setup errors go through stopCapture.
 */
package ai.fendavex.syfo_next;

import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.Looper;

import unnamed.StillsCapture;
import unnamed.StillsProjectionCallback;
import unnamed.StringRunnable;
import unnamed.ValuePair;
import unnamed.ValueRunnable;

// Invisible activity that asks for MediaProjection consent and then starts
// the stills capture.
public final class StillsRequestActivity extends android.app.Activity {
    @Override
    public void onCreate(android.os.Bundle state) {
        super.onCreate(state);
        if (state != null) return; // recreated: the consent request was already made
        MediaProjectionManager manager =
                (MediaProjectionManager) getSystemService(android.content.Context.MEDIA_PROJECTION_SERVICE);
        try {
            // If the consent screen cannot be launched, no result will ever arrive, so the denial
            // is posted and the activity finishes right here.
            startActivityForResult(manager.createScreenCaptureIntent(), 1);
        } catch (Throwable t) {
            new Handler(Looper.getMainLooper()).post(new StringRunnable("denied", 3));
            finish();
        }
    }

    @Override
    public void onActivityResult(int req, int res, android.content.Intent data) {
        super.onActivityResult(req, res, data);
        if (res == android.app.Activity.RESULT_OK && data != null) {
            android.content.Context app = getApplicationContext();
            StillsCapture.pendingGrant =
                    new ValuePair<>(res, data);
            SyfoMeetService svc = SyfoMeetService.instance;
            // Capture is only set up inside a running meet service; the service is flagged and
            // woken before the pipeline is built.
            if (svc != null && svc.running) {
                SyfoMeetService.stillsRequested = true;
                svc.wake();
                // The grant is read back and cleared in one place so the consent Intent is turned
                // into a projection at most once.
                ValuePair<Integer, android.content.Intent> t = StillsCapture.pendingGrant;
                if (t != null) {
                    int code = t.first;
                    android.content.Intent granted = t.second;
                    StillsCapture.pendingGrant = null;
                    try {
                        android.media.projection.MediaProjection p =
                                ((MediaProjectionManager) app.getSystemService(
                                        android.content.Context.MEDIA_PROJECTION_SERVICE))
                                        .getMediaProjection(code, granted);
                        if (p == null) throw new IllegalStateException("no projection");
                        StillsCapture.projection = p;
                        // Projection callbacks, virtual display events and the delayed task below
                        // all run on this thread, not on the main thread.
                        android.os.HandlerThread ht = new android.os.HandlerThread("syfo-stills");
                        ht.start();
                        StillsCapture.thread = ht;
                        android.os.Handler h = new android.os.Handler(ht.getLooper());
                        StillsCapture.handler = h;
                        // The callback is registered before createVirtualDisplay; recent Android
                        // versions refuse a virtual display on a projection that has no registered
                        // callback.
                        p.registerCallback(new StillsProjectionCallback(app), h);
                        StillsCapture.appContext = app.getApplicationContext();
                        StillsCapture.densityDpi = app.getResources().getDisplayMetrics().densityDpi;
                        ValuePair<Integer, Integer> sz = StillsCapture.captureSize(app);
                        int width = sz.first;
                        int height = sz.second;
                        // RGBA_8888 uses 4 bytes per pixel with at most 2 buffered images; for a
                        // 720×1280 size that is 3,686,400 bytes per image.
                        android.media.ImageReader ir =
                                android.media.ImageReader.newInstance(
                                        width, height, PixelFormat.RGBA_8888, 2);
                        StillsCapture.imageReader = ir;
                        StillsCapture.width = width;
                        StillsCapture.height = height;
                        StillsCapture.virtualDisplay =
                                p.createVirtualDisplay(
                                        "syfo-stills",
                                        width,
                                        height,
                                        StillsCapture.densityDpi,
                                        DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                                        ir.getSurface(),
                                        null,
                                        h);
                        java.io.File dir = new java.io.File(app.getCacheDir(), "stills");
                        //noinspection ResultOfMethodCallIgnored
                        dir.mkdirs();
                        StillsCapture.outputDir = dir;
                        // Earlier frame data is cleared so "latestStill" answers null until this
                        // session produces a frame.
                        StillsCapture.lastFrame = null;
                        StillsCapture.lastFrameInfo = null;
                        h.postDelayed(new ValueRunnable(9, h), 1000L);
                        // "on" is reported only after every step above has succeeded; any
                        // throwable skips it and is reported as "failed" through stopCapture.
                        StillsCapture.notifyState("on");
                    } catch (Throwable t2) {
                        android.util.Log.w("SyfoStills", "start failed: " + t2);
                        StillsCapture.stopCapture(app, "failed", true);
                    }
                }
            } else {
                // With no running service the grant is discarded so a later start cannot pick up a
                // stale one.
                StillsCapture.pendingGrant = null;
                StillsCapture.notifyState("failed");
            }
        } else {
            new Handler(Looper.getMainLooper()).post(new StringRunnable("denied", 3));
        }
        finish();
    }
}
