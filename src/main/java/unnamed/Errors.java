/*
 * Logs an exception's toString at error level through VolcLogger.
 */
package unnamed;

import com.volcengine.VolcApiEngine.logger.VolcLogger;

public final class Errors {

    public static void report(Exception e) {
        VolcLogger.getInstance().error(String.valueOf(e));
    }
}
