package ai.fendavex.syfo_next;

import android.app.job.JobParameters;
import android.app.job.JobService;

import unnamed.AppIconMood;

// Periodic job (every 8 hours) that re-applies the app icon mood.
// Scheduled from MainActivity.onResume on every open.
public final class IconMoodJob extends JobService {
    /**
     * Fixed job id; scheduling in MainActivity.onResume looks it up, so both must use the same
     * value.
     */
    static final int id = 7140317;

    @Override
    public boolean onStartJob(JobParameters params) {
        try {
            // Failures are swallowed and the job is reported done; the periodic schedule runs it
            // again later.
            AppIconMood.INSTANCE.update(getApplicationContext());
        } catch (Exception ignored) {
        }
        return false; // synchronous; nothing left running
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
