// Stand-in for the data map of Firebase's RemoteMessage.
package unnamed;

import java.util.HashMap;

public final class DataMap extends HashMap<String, String> {
    public DataMap(int capacity) {
        super(capacity);
    }
}
