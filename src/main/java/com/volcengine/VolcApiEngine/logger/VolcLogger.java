/*
 * Writes to Android's log under one fixed tag, with one method per level, through a single shared
 * instance. Formatting is left to format().
 */
package com.volcengine.VolcApiEngine.logger;

import android.util.Log;

/** A message is formatted only when args are given, so a bare message may hold '%'. */
public final class VolcLogger {

    private static final String TAG = "VolcApiEngine";
    private static final VolcLogger INSTANCE = new VolcLogger();

    public static VolcLogger getInstance() {
        return INSTANCE;
    }

    public void debug(String format, Object... args) {
        Log.d(TAG, format(format, args));
    }

    public void info(String format, Object... args) {
        Log.i(TAG, format(format, args));
    }

    public void warn(String format, Object... args) {
        Log.w(TAG, format(format, args));
    }

    public void error(String format, Object... args) {
        Log.e(TAG, format(format, args));
    }

    private static String format(String format, Object[] args) {
        // When args are given, a literal '%' in the message must be written as '%%', or
        // String.format throws.
        return args.length == 0 ? format : String.format(format, args);
    }
}
