/*
 * Tracks permission requests that wait for an answer. request queues the permission list together
 * with the result to answer and asks the system under request code 24433. resultsFor builds the
 * answer from the current grant state, not from the dialog's own results.
 */
package unnamed;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class PermissionRequests {
    public static final ArrayList<ValuePair<List<String>, ChannelResult>> pending = new ArrayList<>();

    public static void request(Activity activity, List<String> permissions, ChannelResult result) {
        pending.add(new ValuePair<>(permissions, result));
        activity.requestPermissions(permissions.toArray(new String[0]), 24433);
    }

    public static Map<String, Boolean> resultsFor(Activity activity, List<String> permissions) {
        Map<String, Boolean> results = new HashMap<>();
        for (String p : permissions) {
            results.put(p, activity.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED);
        }
        return results;
    }
}
