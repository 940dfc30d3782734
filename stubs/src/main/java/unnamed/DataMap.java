// Stand-in for the data map of Firebase's RemoteMessage.
package unnamed;

import android.util.ArrayMap;

public final class DataMap extends ArrayMap<String, String> {
    public DataMap(int capacity) {
        super(capacity);
    }
}
