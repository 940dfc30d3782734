/*
 * Test bridge to the platform channels. call delivers a Dart call under its full channel name.
 * sent first runs pending main-thread work, then returns every message logged under the
 * PlatformChannel tag since the log was last cleared.
 */
package ai.fendavex.syfo_next;

import android.os.Looper;
import java.util.*;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;
import unnamed.*;

final class Dart {
    static void call(String channel, String method, Object arguments, ChannelResult result) {
        PlatformChannel.receive("ai.fendavex.next/" + channel, method, arguments, result);
    }

    static List<String> sent() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem i : ShadowLog.getLogsForTag("PlatformChannel")) out.add(i.msg);
        return out;
    }
}
