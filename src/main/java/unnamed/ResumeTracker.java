package unnamed;

import android.os.Handler;
import android.os.Looper;

public final class ResumeTracker {
    public static final Handler handler = new Handler(Looper.getMainLooper());
    // Pause and stop are tracked only while session is set.
    public static ChannelResult session;
    public static String pending;
    public static boolean stopped;
    public static boolean paused;
    // Numbers pause/resume cycles, so only the latest cycle's follow-up finishes.
    public static int resumeCount;

    public static void finish() {
        ChannelResult result = session;
        String link = pending;
        session = null;
        pending = null;
        stopped = false;
        paused = false;
        if (result != null) result.success(link);
    }
}
