/*
 * Only logs, at error level, with the title placed directly before the message and no separator.
 */
package unnamed;

import com.volcengine.VolcApiEngine.logger.VolcLogger;

public final class ErrorNotifier {

    public static void show(String message, String title) {
        VolcLogger.getInstance().error("%s%s", title, message);
    }
}
