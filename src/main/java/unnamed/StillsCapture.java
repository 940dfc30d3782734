package unnamed;

import android.content.Context;
import android.content.Intent;
import android.hardware.display.VirtualDisplay;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.DisplayMetrics;

import java.io.File;
import java.util.Map;

import ai.fendavex.syfo_next.SyfoMeetService;

public final class StillsCapture {
    public static PlatformChannel channel;
    public static ValuePair<Integer, Intent> pendingGrant;
    public static MediaProjection projection;
    public static StillsProjectionCallback callback;
    public static HandlerThread thread;
    public static Handler handler;
    public static Context appContext;
    public static int densityDpi;
    public static ImageReader imageReader;
    public static int width;
    public static int height;
    public static VirtualDisplay virtualDisplay;
    public static File outputDir;
    public static File lastFrame;
    // path, width, height, time of the newest still; null when none.
    public static Map<String, Object> lastFrameInfo;

    public static ValuePair<Integer, Integer> captureSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new ValuePair<>(metrics.widthPixels, metrics.heightPixels);
    }

    // Sent to Dart on the main thread, and only when the channel exists.
    public static void notifyState(String state) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new StringRunnable(state, 3));
        } else if (channel != null) {
            channel.invoke("stills", state, null);
        }
    }

    // Releases whatever is running and reports the state, also when nothing was running.
    public static void stopCapture(Context context, String state, boolean stopProjection) {
        if (virtualDisplay != null) virtualDisplay.release();
        if (imageReader != null) imageReader.close();
        if (projection != null) {
            // Unregistered first, so a stop asked for here is not reported again by onStop.
            if (callback != null) projection.unregisterCallback(callback);
            if (stopProjection) projection.stop();
        }
        if (thread != null) thread.quitSafely();
        virtualDisplay = null;
        imageReader = null;
        projection = null;
        callback = null;
        thread = null;
        handler = null;
        SyfoMeetService.stillsRequested = false;
        notifyState(state);
    }
}
