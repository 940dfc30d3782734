/*
 * Logs a message with a throwable, or a throwable alone, at error level through VolcLogger. It
 * writes text only, with no stack trace.
 */
package unnamed;

import com.volcengine.VolcApiEngine.logger.VolcLogger;

public final class ErrorLog {

    public static void logError(String message, Throwable t) {
        VolcLogger.getInstance().error("%s: %s", message, t);
    }

    public static void logException(Throwable t) {
        VolcLogger.getInstance().error(String.valueOf(t));
    }
}
