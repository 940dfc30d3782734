/*
 * Forwards a message to the engine runtime's logger singleton at error level.
 */
package unnamed;

import com.volcengine.VolcApiEngine.logger.VolcLogger;

public final class Reporter {

    public static void report(String message) {
        VolcLogger.getInstance().error(message);
    }
}
